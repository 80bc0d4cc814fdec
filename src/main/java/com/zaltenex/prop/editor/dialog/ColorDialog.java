package com.zaltenex.prop.editor.dialog;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.editor.color.swt.ColorChooserComposite;
import com.zaltenex.swt.LineWidget;
import com.galvedor.prop.GColor;
import com.galvedor.prop.GProp;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Simple color chooser dialog box.
 * The chooser is modal to the parent shell.
 */
public class ColorDialog extends Dialog
{
    /**
     * Shared by every ColorDialog. -1 means no plain color has been confirmed yet, and only open()
     * changes it.
     */
    private static int lastColor = -1;
    private final ApplicationUI appUi=ApplicationUI.getInstance();
    private Shell shell;
    private ColorChooserComposite chooser;
    private GColor color;
    private boolean allowInherited;
    private int initialColor;
    private GProp<?> property;
    private String propertyName;

    /**
     * Constructor
     * @param parent: parent shell
     * @param initialColor: initial color - use -1 to try to use the last selected color
     */
    public ColorDialog(Shell parent, int initialColor)
    {
        this(parent, initialColor,true);
    }

    /**
     * Constructor
     * @param parent: parent shell
     * @param initialColor: initial color - use -1 to try to use the last selected color
     * @param allowInherited if true, you are allowed to select "inherit"
     */
    public ColorDialog(Shell parent, int initialColor, boolean allowInherited)
    {
        this(parent,initialColor, allowInherited, null, null);
    }

    /**
     * Constructor
     * @param parent: parent shell
     * @param initialColor: initial color - use -1 to try to use the last selected color
     * (only when "inherit" is not allowed)
     * @param allowInherited if true, you are allowed to select "inherit"
     * @param prop - the property being edited
     * @param propertyName - the name of the property being edited
     */
    public ColorDialog(Shell parent, int initialColor, boolean allowInherited, GProp<?> prop, String propertyName)
    {
        super(parent, SWT.NONE);
        this.property=prop;
        this.propertyName=propertyName;
        setText("Color chooser");
        // The last confirmed color replaces -1 only when "inherit" can't be chosen. Before any
        // confirmed choice lastColor is still -1, so -1 is passed on to the chooser.
        if (initialColor==-1 && !allowInherited) {
            initialColor=lastColor;
        }
        this.initialColor=initialColor;
        this.allowInherited=allowInherited;
    }

    /**
     * Display the chooser, and return the selected value.
     * @return the selected color
     */
    public GColor open()
    {
        createContents();
        shell.open();
        shell.layout();
        Display display = getParent().getDisplay();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        // color stays null when the shell is closed by Cancel or by the window trim. That case, an
        // inherited choice and a palette reference (which holds no colour value) leave lastColor untouched.
        if (color!=null && !color.isInherited() && !color.isReference()) {
            lastColor = this.color.getColor();
        }
        // Null when the user canceled.
        return this.color;
    }

    private void createContents()
    {
        shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL | SWT.RESIZE);
        shell.setText(getText());
        GridLayout gridLayout = new GridLayout(1, true);
        gridLayout.verticalSpacing = 0;
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.horizontalSpacing = 0;
        shell.setLayout(gridLayout);

        Composite compositeTop = new Composite(shell, SWT.NONE);
        compositeTop.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout gl_compositeTop = new GridLayout(1, true);
        gl_compositeTop.verticalSpacing = 0;
        gl_compositeTop.marginWidth = 10;
        gl_compositeTop.marginHeight = 10;
        gl_compositeTop.horizontalSpacing = 0;
        compositeTop.setLayout(gl_compositeTop);

        // initialColor may still be -1 here; the chooser receives it as is.
        chooser = ColorChooserComposite.create(compositeTop, initialColor,this.allowInherited, this.property, this.propertyName);
        chooser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        LineWidget lineWidget = new LineWidget(shell, true, SWT.NONE, 1);
        lineWidget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Composite compositeButtons = new Composite(shell, SWT.NONE);
        compositeButtons.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        GridLayout gl_compositeButtons = new GridLayout(2, true);
        gl_compositeButtons.marginTop = 10;
        gl_compositeButtons.marginBottom = 10;
        gl_compositeButtons.marginHeight = 0;
        gl_compositeButtons.verticalSpacing = 0;
        gl_compositeButtons.marginRight = 5;
        compositeButtons.setLayout(gl_compositeButtons);

        Button btnOK = new Button(compositeButtons, SWT.PUSH);
        // Enter in the dialog triggers OK.
        shell.setDefaultButton(btnOK);
        GridData gd_btnOK = new GridData(SWT.FILL, SWT.CENTER, false, false);
        gd_btnOK.widthHint = appUi.cx(80);
        btnOK.setLayoutData(gd_btnOK);
        btnOK.setText("OK");
        btnOK.addListener(SWT.Selection, event->
        {
            int rgb = chooser.getColor();
            String ref=chooser.getSelectedReference();
            // A selected reference takes precedence, and the RGB value is then ignored.
            this.color = ref!=null ? GColor.ofRef(ref) : new GColor(rgb,true);
            // Disposing the shell ends the event loop in open(), so color must be set before this.
            shell.dispose();
        });

        Button btnCancel = new Button(compositeButtons, SWT.PUSH);
        btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        btnCancel.setText("Cancel");
        btnCancel.addListener(SWT.Selection, event->shell.dispose());

        shell.pack();

        Point size = shell.getSize();
        appUi.center(shell,"colors.png",-size.x, -size.y);
    }
}
