/*
 * Opens a modal dialog for editing a CSS text-shadow value and returns the edited value. It splits
 * the initial value into horizontal offset, vertical offset, blur and colour, shows these in three
 * text fields and a colour chooser, and previews the result in an embedded browser page. Each text
 * edit runs validateInputs, and so do colour changes and page readiness while a live browser
 * exists. validateInputs parses the fields into the shared units array and shows the first parse
 * error. It enables OK only when all three fields are non-empty and parse, and it pushes the
 * composed value to the page once the page has reported ready. open blocks in an event loop until
 * the shell is disposed, then returns result, which only the OK button sets.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.editor.TextShadowValidator;
import com.zaltenex.prop.editor.color.swt.ColorChooserComposite;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.swt.UpDownArrowSpinner;
import com.galvedor.js.JSFiles;
import com.galvedor.prop.GColor;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.GUnitException;
import com.galvedor.swt.BrowserBoot;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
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
 * Dialog for text-shadow style. Shows sample text with the shadow applied.
 */
public class TextShadowDialog extends Dialog implements ModifyListener {
	private final Display display;
	/**
	 * Stays null unless OK is pressed, so Cancel or closing the window makes open return null.
	 */
	private String result;
	private String initialValue;
	private Shell shell;
	private Browser browser;
	private Button okButton;

	private Text horizontalOffsetText, verticalOffsetText, blurSizeText;
	private ColorChooserComposite colorChooser;
	private CLabel errorLabel;
	/**
	 * Holds the parsed fields in field order. buildCssValue reads whatever is here, so it runs
	 * only after a validation pass that found no empty or failing field.
	 */
	private final GUnit[] units = new GUnit[3];
	/**
	 * Stays false until the page's ready callback fires, so validateInputs sends no preview script
	 * before the page can accept it.
	 */
	private boolean browserReady;

	/**
	 * Indexed in the same order as units and the field array in validateInputs, to prefix each
	 * error message with its field.
	 */
	private static final String[] fieldLabels = {"Horizontal offset", "Vertical offset", "Blur size"};

	public TextShadowDialog(Shell shell, String initialValue) {
		super(shell, 0);

		setText("Text shadow designer");
		this.initialValue = initialValue;
		this.display = shell.getDisplay();
	}

	public String open() {
		createContents();

		shell.open();
		shell.layout();

		// Pumps events until OK or Cancel disposes the shell, or the window is closed, so open
		// returns only after the dialog has ended.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		return result;
	}

	private void createContents() {
		ApplicationUI ui = ApplicationUI.getInstance();
		int GAP = ui.s10();

		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);

		shell.setText(this.getText());
		GridLayout layout = new GridLayout(1, true);
		layout.marginTop = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 10;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		shell.setLayout(layout);

		// Sample text panel
		GridData gd1 = new GridData(SWT.FILL, SWT.FILL, false, true);
		gd1.heightHint = ui.cy(225);

		// The callback marks the page ready and calls refresh, so the first preview uses the
		// current field values.
		BrowserBoot bc = BrowserBoot.create(shell, ui.widgetBackground, null, _browser -> {
			browserReady = true;
			refresh();
		});
		bc.getComponent().setLayoutData(gd1);
		Browser b;

		// The instanceof test also rejects null, so browser stays null when no browser was
		// created, and refresh then does nothing.
		if ((b = bc.getBrowser()) instanceof Browser) {
			browser = b;
			bc.readyFunction("onJSInitialized");
		}

		GridLayout gl = new GridLayout(2, false);
		gl.marginHeight = 0;
		gl.marginTop = 0;
		gl.marginWidth = GAP;
		gl.verticalSpacing = GAP;
		gl.horizontalSpacing = GAP;

		Composite panel = new Composite(shell, SWT.NONE);
		GridData gd7 = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd7.minimumHeight = -1;
		panel.setLayoutData(gd7);
		panel.setLayout(gl);

		LineWidget line3 = new LineWidget(panel, true, SWT.NONE, 1);
		line3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// Each part the validator leaves null falls back to "0" in its field, or to the fixed
		// default colour in the chooser.
		TextShadowValidator ctxt = new TextShadowValidator(initialValue);

		int spinnerWidth = ui.cx(80);
		GridData fixedSpinner = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		fixedSpinner.widthHint = spinnerWidth;
		Label params = new Label(panel, SWT.NONE);
		params.setText("&Horizontal offset:");

		horizontalOffsetText = new Text(panel, SWT.BORDER);
		horizontalOffsetText.setLayoutData(fixedSpinner);
		horizontalOffsetText.setText(ctxt.horz != null ? ctxt.horz.getString() : "0");
		horizontalOffsetText.addModifyListener(this);
		UpDownArrowSpinner.enable(horizontalOffsetText, true);

		GridData fixedSpinner2 = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		fixedSpinner2.widthHint = spinnerWidth;
		Label params2 = new Label(panel, SWT.NONE);
		params2.setText("&Vertical offset:");

		verticalOffsetText = new Text(panel, SWT.BORDER);
		verticalOffsetText.setLayoutData(fixedSpinner2);
		verticalOffsetText.setText(ctxt.vert != null ? ctxt.vert.getString() : "0");
		verticalOffsetText.addModifyListener(this);
		UpDownArrowSpinner.enable(verticalOffsetText, true);

		GridData fixedSpinner3 = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		fixedSpinner3.widthHint = spinnerWidth;
		Label params33 = new Label(panel, SWT.NONE);
		params33.setText("&Blur size:");

		blurSizeText = new Text(panel, SWT.BORDER);
		blurSizeText.setLayoutData(fixedSpinner3);
		blurSizeText.setText(ctxt.blur != null ? ctxt.blur.getString() : "0");
		blurSizeText.addModifyListener(this);
		// Only the blur field passes false here; both offset fields pass true.
		UpDownArrowSpinner.enable(blurSizeText, false);

		colorChooser = ColorChooserComposite.create(panel, ctxt.color != null ? ctxt.color.getColor() : 0xff000000,
				true, null,
				null);

		GridData clrD = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		// Keeps the chooser from being squeezed below its preferred height when the shell is
		// packed.
		clrD.minimumHeight = colorChooser.getPreferredSizeInPoints().y;
		colorChooser.setLayoutData(clrD);

		colorChooser.addColorListener((source, colorOld, colorNew) -> refresh());

		errorLabel = new CLabel(panel, SWT.NONE);
		errorLabel.setImage(ApplicationUI.getInstance().imageError);
		errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		LineWidget line1 = new LineWidget(shell, true, SWT.NONE, 1);
		line1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		GridLayout gl3 = new GridLayout(2, true);
		gl3.verticalSpacing = 0;
		gl3.marginHeight = 0;
		gl3.marginTop = 0;
		gl3.marginRight = GAP / 2;
		gl3.marginBottom = GAP;

		Composite composite2 = new Composite(shell, SWT.NONE);
		composite2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		composite2.setLayout(gl3);

		okButton = new Button(composite2, SWT.PUSH);
		// Stays disabled until the validation at the end of this method confirms that all three
		// fields parse.
		okButton.setEnabled(false);
		shell.setDefaultButton(okButton);
		GridData gd5 = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd5.widthHint = spinnerWidth;
		okButton.setLayoutData(gd5);
		okButton.setText("OK");
		okButton.addListener(SWT.Selection, e -> {
			result = buildCssValue();
			shell.dispose();
		});

		Button btnCancel = new Button(composite2, SWT.PUSH);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		btnCancel.setText("Cancel");
		btnCancel.addListener(SWT.Selection, e -> shell.dispose());

		shell.pack();

		Point nSize = shell.getSize();
		ui.center(shell, this.getClass(), -nSize.x, -nSize.y);

		// Loads the preview page only when a real browser exists, so the ready callback can fire
		// only in that case.
		if (bc.isBrowser()) {
			bc.load(JSFiles.getFileUrl("shadow/textShadow.html"));
		}
		// Each listener is added after its field's text is set, so this call is the first
		// validation of the initial values.
		validateInputs();
		horizontalOffsetText.setFocus();
	}

	private void validateInputs() {
		String error = null;
		boolean isOk = true, c = true;

		String[] dims = {
				horizontalOffsetText.getText(),
				verticalOffsetText.getText(),
				blurSizeText.getText()};

		int k = 0;

		// An empty field shows no message but keeps OK disabled. A parse failure records a message
		// for that field and stops, so only the first bad field is reported. For example, with
		// "5px", "" and an unparsable blur, isOk becomes false and the error names "Blur size".
		for (String d : dims) {
			if (d.isEmpty()) {
				isOk = false;
			} else {
				try {
					units[k] = GUnit.createGUnit(d);
				} catch (GUnitException e) {
					error = fieldLabels[k] + ": " + e.getMessage();
					break;
				}
			}
			k++;
		}
		// A null error empties and hides the label.
		errorLabel.setText(error);
		errorLabel.setVisible(error != null);

		c = error == null && isOk;
		okButton.setEnabled(c);

		// Produces a call such as applyStyle(['textShadow','<x> <y> <blur> <colour>']); using the
		// value buildCssValue composes.
		if (browserReady && c) {
			// update sample
			String v = "applyStyle(['textShadow','" + buildCssValue() + "']);";
			browser.evaluate(v);
		}
	}

	private String buildCssValue() {
		GColor color = new GColor(colorChooser.getColor(), true);

		// Joins the CSS values with single spaces in the order horizontal offset, vertical offset,
		// blur, colour.
		return units[0].getCSSValue() + ' '
				+ units[1].getCSSValue() + ' ' + units[2].getCSSValue() + ' ' + color.getCSSValue();
	}

	@Override
	public void modifyText(ModifyEvent e) {
		validateInputs();
	}

	/**
	 * Called by the page-ready callback and the colour listener. It does nothing when browser is
	 * null or disposed, so without a browser a colour change does not revalidate.
	 */
	private void refresh() {
		if (browser != null && !browser.isDisposed()) {
			validateInputs();
		}
	}
}
