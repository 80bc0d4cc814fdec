/*
 * Extends the insert-text dialog with an address field and a target choice, built with the same
 * field and buttons helpers. A browse button fills the address with a module file chosen in
 * SelectPropDialog. OK writes text, trimmed address and target back into the caller's array, and
 * is enabled only while the address is not blank.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.FilePropCnr;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Modal edit of a hyperlink of the rich text editor: its text (values[0]), address (values[1], typed or a module
 * file chosen with "...") and target window (values[2]: "" the same, "_blank" a new one); the values are edited in
 * place. {@link #open()} returns 1 on OK, 0 when cancelled.
 */
public class HyperlinkDialog extends InsertTextDialog
{
    private static final String[] TARGETS = { "", "_blank" };
    private final ModuleModel module;
    private final String[] values;
    /**
     * Shadows the superclass's private result, which nothing sets here; open returns this field
     * rather than run's value.
     */
    private int result;

    public HyperlinkDialog(Shell parent, ModuleModel module, String[] values)
    {
        super(parent, values);
        setText("Hyperlink");
        this.module = module;
        this.values = values;
    }

    @Override
    public int open()
    {
        Shell shell = new Shell(getParent(), SWT.PRIMARY_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
        shell.setText(getText());
        shell.setLayout(new org.eclipse.swt.layout.GridLayout(2, false));
        Text text = field(shell, "&Text:", values[0]);
        Text address = field(shell, "&Address:", values[1]);
        Button browse = new Button(shell, SWT.PUSH);
        browse.setText("&Module file...");
        browse.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1));
        // Without a module there is nothing to browse.
        browse.setEnabled(module != null);
        browse.addListener(SWT.Selection, e -> {
            String r = new SelectPropDialog(shell, "Select the linked file", null, module, null, null,
                new Class<?>[] { FilePropCnr.class }, address.getText(), -1).open();
            if (r != null)
                address.setText(r);
        });
        new Label(shell, SWT.NONE).setText("&Open in:");
        Combo target = new Combo(shell, SWT.READ_ONLY);
        target.setItems("the same window", "a new window");
        // Any stored target other than "_blank" selects the same window.
        target.select("_blank".equals(values[2]) ? 1 : 0);
        Button ok = buttons(shell, () -> {
            values[0] = text.getText();
            values[1] = address.getText().trim();
            // An index of -1, meaning no selection, is mapped to "".
            values[2] = TARGETS[Math.max(0, target.getSelectionIndex())];
            result = 1;
        });
        // The first run sets the state for the starting address; later runs follow each edit.
        Runnable check = () -> ok.setEnabled(!address.getText().isBlank());
        address.addListener(SWT.Modify, e -> check.run());
        check.run();
        run(shell, 450);
        return result;
    }
}
