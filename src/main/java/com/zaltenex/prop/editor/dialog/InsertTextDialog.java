/*
 * Runs a modal dialog with two labelled text fields and writes their text back into the caller's
 * array on OK. open builds the shell, adds the OK and Cancel pair through buttons, and blocks in
 * run's event loop until the shell is disposed. The package helpers field, buttons and run are
 * shared with the hyperlink dialog, which builds its own rows between them.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.ApplicationUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Modal entry of a text to insert (values[0]) and its title (values[1]) in the rich text editor; the values are
 * edited in place. {@link #open()} returns 1 on OK, 0 when cancelled.
 */
public class InsertTextDialog extends Dialog
{
    private final String[] values;
    /**
     * Stays 0 unless the OK callback sets it, so Cancel or closing the window gives 0.
     */
    private int result;

    public InsertTextDialog(Shell parent, String[] values)
    {
        super(parent, SWT.NONE);
        setText("Insert text");
        this.values = values;
    }

    public int open()
    {
        Shell shell = new Shell(getParent(), SWT.PRIMARY_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
        shell.setText(getText());
        shell.setLayout(new GridLayout(2, false));
        Text text = field(shell, "&Text:", values[0]);
        Text title = field(shell, "T&itle:", values[1]);
        Button ok = buttons(shell, () -> {
            values[0] = text.getText();
            values[1] = title.getText();
            result = 1;
        });
        // OK needs a non-empty text; the title may stay empty and whitespace counts as text.
        Runnable check = () -> ok.setEnabled(!text.getText().isEmpty());
        text.addListener(SWT.Modify, e -> check.run());
        check.run();
        return run(shell, 400);
    }

    int run(Shell shell, int width)
    {
        // Width is scaled with cx, and the height is what the layout needs at that width; the
        // class name is passed to center as a key.
        ApplicationUI.getInstance().center(shell, getClass().getName(), width, shell.computeSize(ApplicationUI.getInstance().cx(width), SWT.DEFAULT).y);
        shell.open();
        Display display = shell.getDisplay();
        // Nested event loop: open does not return until OK, Cancel or closing the window disposes
        // the shell.
        while (!shell.isDisposed())
            if (!display.readAndDispatch())
                display.sleep();
        return result;
    }

    static Text field(Composite parent, String label, String value)
    {
        new Label(parent, SWT.NONE).setText(label);
        Text t = new Text(parent, SWT.BORDER);
        t.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // A null value shows as empty text.
        t.setText(value != null ? value : "");
        return t;
    }

    /** Create OK and Cancel; OK runs onOK and closes. @return the OK button */
    static Button buttons(Shell shell, Runnable onOK)
    {
        Composite c = new Composite(shell, SWT.NONE);
        c.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1));
        c.setLayout(new GridLayout(2, true));
        Button ok = new Button(c, SWT.PUSH);
        ok.setText("OK");
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd.widthHint = ApplicationUI.getInstance().cx(80);
        ok.setLayoutData(gd);
        // onOK runs before dispose, because SWT widgets cannot be read once disposed.
        ok.addListener(SWT.Selection, e -> {
            onOK.run();
            shell.dispose();
        });
        Button cancel = new Button(c, SWT.PUSH);
        cancel.setText("Cancel");
        cancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        cancel.addListener(SWT.Selection, e -> shell.dispose());
        // Pressing Enter in the dialog activates OK.
        shell.setDefaultButton(ok);
        return ok;
    }
}
