/*
 * Shows a modal dialog where the user picks a color and types a positive width, and returns them
 * as a new solid fill. open builds the shell and then runs the event loop until OK or Cancel
 * disposes it. result is set only in the OK handler, so Cancel or closing the window returns null.
 * validateWidth runs on every edit of the width field and stores the parsed number for the OK
 * handler. It also enables OK only while that number is positive.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.editor.color.swt.ColorChooserComposite;
import com.zaltenex.swt.LineWidget;
import com.galvedor.prop.GColor;
import com.galvedor.prop.GFill;
import com.galvedor.prop.GFillSolid;
import com.galvedor.swt.widget.IZ_Text;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class FillDialog extends Dialog {
	private Shell shell;
	/**
	 * fill is only read for its starting color; result stays null unless OK is pressed.
	 */
	private GFill fill, result;
	private ColorChooserComposite colorChooser;
	private IZ_Text widthText;
	private Combo selectionCombo;
	private Button okButton;

	/**
	 * Last value parsed by validateWidth; it is only used by OK, which is enabled only while this
	 * value is positive.
	 */
	private double width;

	public FillDialog(Shell parent, GFill fill) {
		super(parent, SWT.NONE);
		this.fill = fill;
		setText("Fill chooser");
	}

	/**
	 * Blocks the caller in a nested event loop until the shell is disposed, then returns the fill
	 * built by OK, or null.
	 */
	public GFill open() {
		buildShell();

		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}

		return result;
	}

	private void buildShell() {
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL | SWT.RESIZE);
		shell.setText(getText());

		ApplicationUI ai = ApplicationUI.getInstance();

		GridLayout gridLayout = new GridLayout(1, true);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		shell.setLayout(gridLayout);

		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout gridLayout2 = new GridLayout(2, false);
		gridLayout2.verticalSpacing = 10;
		gridLayout2.marginWidth = 10;
		gridLayout2.marginHeight = 10;
		gridLayout2.horizontalSpacing = 10;
		composite.setLayout(gridLayout2);

		// A solid starting fill seeds the chooser with its color; any other fill, or null, starts
		// from a fixed default color.
		colorChooser = ColorChooserComposite.create(composite, //
				fill instanceof GFillSolid ? ((GFillSolid) fill).getColor().getColor() : 0xFFFFFFFF, true, null, null);
		colorChooser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		Label lbl = new Label(composite, SWT.NONE);
		lbl.setText("Width:");

		GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		data.widthHint = ai.cx(200);

		widthText = new IZ_Text(composite, SWT.SINGLE);
		// validateWidth touches okButton, which does not exist yet, so it is also called
		// explicitly at the end of buildShell once the button is built.
		widthText.addModifyListener(e -> validateWidth());
		widthText.setTextLimit(12);
		widthText.setLayoutData(data);

		new LineWidget(shell, true, 0, 1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		composite = new Composite(shell, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		GridLayout gridLayout3 = new GridLayout(2, true);
		gridLayout3.marginTop = 10;
		gridLayout3.marginBottom = 10;
		gridLayout3.marginHeight = 0;
		gridLayout3.verticalSpacing = 0;
		gridLayout3.marginRight = 5;
		composite.setLayout(gridLayout3);

		okButton = new Button(composite, SWT.PUSH);
		shell.setDefaultButton(okButton);
		data = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		data.widthHint = ai.cx(80);
		okButton.setLayoutData(data);
		okButton.setText("OK");
		okButton.addListener(SWT.Selection, e -> {
			// Pairs the chooser's current color with the width kept by the last validation.
			result = new GFillSolid(new GColor(colorChooser.getColor(), true), width);
			shell.dispose();
		});

		Button cancelButton = new Button(composite, SWT.PUSH);
		cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		cancelButton.setText("Cancel");
		cancelButton.addListener(SWT.Selection, e -> {
			shell.dispose();
		});

		shell.pack();
		Point size = shell.getSize();

		ai.center(shell, -size.x, -size.y);
		// The width field starts empty, so parsing throws and OK begins disabled until a positive
		// number is typed.
		validateWidth();
	}

	private void validateWidth() {
		ApplicationUI ai = ApplicationUI.getInstance();

		boolean valid = false;
		String string = widthText.getText();

		try {
			// Empty or non-numeric text throws and leaves valid false. A parsed zero or negative
			// value also fails: for example, "-2" sets width to -2 and disables OK.
			width = Float.parseFloat(string);
			valid = width > 0;
		} catch (Exception e) {
		}

		// A null background restores the default, so the error color shows only while the text is
		// invalid.
		widthText.setBackground(valid ? null : ai.errorBackground);
		okButton.setEnabled(valid);
	}

}
