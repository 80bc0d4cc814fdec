/*
 * Runs a modal dialog that edits a CSS box-shadow value and returns the composed string.
 * buildShell parses the initial value with BoxShadowValidator to seed an inset checkbox, four
 * length fields and a color chooser. Every text edit, checkbox toggle and color change leads to
 * updateState, which parses the fields into the shared units array, shows an error or enables OK,
 * and pushes the composed value into the preview page once the embedded browser has reported
 * readiness. buildShadowValue reads units, so it depends on updateState having run for the current
 * field texts. open blocks in its own event loop until the shell is disposed, then returns result,
 * which only the OK button sets.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.editor.BoxShadowValidator;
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
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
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
 * Serves as modify listener for the four size fields and as selection listener for the inset
 * checkbox, so both callbacks just revalidate.
 */
public class BoxShadowDialog extends Dialog implements ModifyListener, SelectionListener
{

	/**
	 * Parsed lengths in the order horizontal, vertical, blur, spread, matching fieldLabels;
	 * written by updateState, read by buildShadowValue, and null marks an empty field.
	 */
	private final GUnit[] units = new GUnit[4];

	private CLabel errorLabel;

	private String initialShadow;

	/**
	 * Stays null unless OK is pressed, so Cancel or closing the window makes open return null.
	 */
	private String result;

	private Shell shell;

	private Browser browser;

	private Button insetButton, okButton;

	private Text horzText, vertText, blurText, spreadText;

	private ColorChooserComposite colorChooser;

	/**
	 * Set by the browser boot callback; until then updateState sends no preview script.
	 */
	private boolean browserReady;

	/**
	 * Labels of the four size fields in field order, used in error messages.
	 */
	private static final String[] fieldLabels = {"Horizontal offset", "Vertical offset", "Blur radius",
		"Spread radius"};

	public BoxShadowDialog(Shell parent, String initialShadow)
	{
		super(parent, 0);

		setText("Box shadow designer");
		this.initialShadow = initialShadow;
	}

	public String open()
	{
		buildShell();
		shell.open();
		shell.layout();

		Display display = getParent().getDisplay();
		// The local event loop means open returns only after OK, Cancel or the window close has
		// disposed the shell.
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}

		return result;
	}

	private void buildShell()
	{
		ApplicationUI applicationUI = ApplicationUI.getInstance();
		int s5 = applicationUI.s5();
		int s10 = applicationUI.s10();
		GridData gridData;

		// Build up dialog
		shell = new Shell(getParent(), SWT.PRIMARY_MODAL | SWT.CLOSE | SWT.BORDER | SWT.TITLE | SWT.RESIZE);
		shell.setText(getText());

		GridLayout gridLayout = new GridLayout(1, true);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginTop = 0;
		gridLayout.verticalSpacing = s10;
		shell.setLayout(gridLayout);

		gridData = new GridData(SWT.FILL, SWT.FILL, false, true);
		gridData.heightHint = applicationUI.cx(170);

		// The callback marks the browser ready and pushes the current value, so edits made before
		// the page was ready still reach the preview.
		BrowserBoot browserBoot = BrowserBoot.create(shell, applicationUI.widgetBackground, null, v -> {
			browserReady = true;
			refreshPreview();
		});
		browserBoot.getComponent().setLayoutData(gridData);
		Browser browserComposite = browserBoot.getBrowser();
		// When no Browser is returned, browser stays null and refreshPreview does nothing.
		if (browserComposite instanceof Browser)
		{
			browser = (Browser) browserComposite;
			browserBoot.readyFunction("onJSInitialized");
		}

		gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginTop = 0;
		gridLayout.marginWidth = s10;
		gridLayout.verticalSpacing = s10;
		gridLayout.horizontalSpacing = s10;

		Composite treeeork;
		treeeork = new Composite(shell, 0);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.minimumHeight = -1;
		treeeork.setLayoutData(gridData);
		treeeork.setLayout(gridLayout);

		// --- top divider ---

		LineWidget lineWidget;
		lineWidget = new LineWidget(treeeork, true, 0, 1);
		lineWidget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// Parsed once; each null component falls back to "0" in its field below.
		final BoxShadowValidator validator = new BoxShadowValidator(initialShadow);

		// --- inset (one property, full row) ---

		insetButton = new Button(treeeork, SWT.CHECK);
		insetButton.setText("&Inset box shadow");
		insetButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		insetButton.setSelection(validator.inset);
		insetButton.addSelectionListener(this);

		// --- the four size fields ---

		int fieldWidthHint = applicationUI.cx(80);

		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.widthHint = fieldWidthHint;

		new Label(treeeork, 0).setText("&Horizontal offset:");
		horzText = new Text(treeeork, SWT.BORDER);
		horzText.setLayoutData(gridData);
		// missing values fall back to "0"
		horzText.setText(validator.horz != null ? validator.horz.getString() : "0");
		horzText.addModifyListener(this);
		UpDownArrowSpinner.enable(horzText, true);

		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.widthHint = fieldWidthHint;

		new Label(treeeork, 0).setText("&Vertical offset:");
		vertText = new Text(treeeork, SWT.BORDER);
		vertText.setLayoutData(gridData);
		vertText.setText(validator.vert != null ? validator.vert.getString() : "0");
		vertText.addModifyListener(this);
		UpDownArrowSpinner.enable(vertText, true);

		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.widthHint = fieldWidthHint;

		new Label(treeeork, 0).setText("&Blur radius:");
		blurText = new Text(treeeork, SWT.BORDER);
		blurText.setLayoutData(gridData);
		blurText.setText(validator.blur != null ? validator.blur.getString() : "0");
		blurText.addModifyListener(this);
		UpDownArrowSpinner.enable(blurText, false);

		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.widthHint = fieldWidthHint;

		new Label(treeeork, 0).setText("&Spread radius:");
		spreadText = new Text(treeeork, SWT.BORDER);
		spreadText.setLayoutData(gridData);
		spreadText.setText(validator.spread != null ? validator.spread.getString() : "0");
		spreadText.addModifyListener(this);
		UpDownArrowSpinner.enable(spreadText, false);

		// --- color ---

		// opaque black when no color was given
		colorChooser = ColorChooserComposite.create(treeeork,
			validator.color != null ? validator.color.getColor() : 0xff000000, true, null, null);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gridData.minimumHeight = colorChooser.getPreferredSizeInPoints().y;
		colorChooser.setLayoutData(gridData);
		colorChooser.addColorListener((a_source, a_type, a_rgb) -> refreshPreview());

		errorLabel = new CLabel(treeeork, SWT.NONE);
		errorLabel.setImage(ApplicationUI.getInstance().imageError);
		errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// --- bottom divider ---

		lineWidget = new LineWidget(shell, true, 0, 1);
		lineWidget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// --- OK/Cancel ---

		gridLayout = new GridLayout(2, true);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginTop = 0;
		gridLayout.marginRight = s5;
		gridLayout.marginBottom = s10;

		Composite buttonsComposite = new Composite(shell, 0);
		buttonsComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		buttonsComposite.setLayout(gridLayout);

		gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gridData.widthHint = fieldWidthHint;

		okButton = new Button(buttonsComposite, SWT.PUSH);
		// Stays disabled until updateState finds the fields valid; the updateState call at the end
		// of buildShell enables it for a valid initial value.
		okButton.setEnabled(false);
		okButton.setLayoutData(gridData);
		okButton.setText("OK");
		okButton.addListener(SWT.Selection, v -> {
			// units already match the field texts, because OK is only enabled by a successful
			// updateState run for the current texts.
			result = buildShadowValue();
			shell.dispose();
		});
		shell.setDefaultButton(okButton);

		Button cancelButton = new Button(buttonsComposite, SWT.PUSH);
		cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		cancelButton.setText("Cancel");
		cancelButton.addListener(SWT.Selection, v -> shell.dispose());

		// Packing first gives the shell the size that the centering call below uses.
		shell.pack();

		Point size = shell.getSize();
		applicationUI.center(shell, -size.x, -size.y);

		// load the preview page
		if (browserBoot.isBrowser())
		{
			browserBoot.load(JSFiles.getFileUrl("shadow/boxShadow.html"));
		}

		// Sets the error label and OK state for the seeded values; without it OK would stay
		// disabled until the first edit.
		updateState();
		horzText.setFocus();

	}

	/**
	 * Revalidates all fields and toggles OK/preview between the valid and
	 * error state.
	 */
	private void updateState()
	{
		String[] texts = {horzText.getText(), vertText.getText(), blurText.getText(), spreadText.getText()};
		boolean required = true;
		String error = null;

		// Index into units and fieldLabels, advanced at the end of each pass.
		int l_case = 0;
		for (String text : texts)
		{
			if (text.isEmpty())
			{
				// an emptied field must not keep its previous value
				units[l_case] = null;
				// Only the horizontal and vertical offsets are required; an empty blur (index 2)
				// or spread (index 3) leaves a null entry and no error.
				if (l_case == 0)
				{
					error = "Horizontal offset is required";
					required = false;
				}
				else if (l_case == 1)
				{
					error = "Vertical offset is required";
					required = false;
				}
				// blur and spread radius are optional and skipped when empty
			}
			else
			{
				try
				{
					units[l_case] = GUnit.createGUnit(text);
				}
				catch (GUnitException exception)
				{
					// error holds the last message written, so an empty horizontal offset followed
					// by an unparsable blur shows the blur message; fields after the failing one
					// are not parsed and keep their earlier units entries.
					error = fieldLabels[l_case] + ": " + exception.getMessage();
					break;
				}
			}
			l_case++;
		}

		// A null error clears the text and the label is hidden.
		errorLabel.setText(error);
		errorLabel.setVisible(error != null);

		boolean valid = error == null && required;
		okButton.setEnabled(valid);

		// live preview (only when all fields are valid)
		if (browserReady && valid)
		{
			// Composed here on the UI thread, so the deferred task only evaluates a finished
			// string.
			final String shadow = buildShadowValue();
			String call = "applyStyle(['boxShadow','" + shadow + "']);";
			// The script runs later; the disposed check covers the dialog being closed before it
			// runs.
			browser.getDisplay().asyncExec(() -> {
				if (browser.isDisposed())
				{
					return;
				}
				browser.evaluate(call);
			});
		}
	}

	/**
	 * Composes the box shadow value from the validated fields
	 * (inset? horizontal vertical blur spread color).
	 */
	private String buildShadowValue()
	{
		// Read from the chooser on each call, so the preview follows color changes as they happen.
		GColor l_color = new GColor(colorChooser.getColor(), true);

		StringBuilder l_sb = new StringBuilder();
		if (insetButton.getSelection())
		{
			l_sb.append("inset");
		}
		// Empty blur or spread fields are left out of the value; a spread without blur gets blur 0,
		// since CSS reads the third length as the blur.
		for (int i = 0; i < units.length; i++)
		{
			GUnit l_unit = units[i];
			// Example: offsets H and V, blur empty, spread S give "H V 0 S" before the color,
			// while blur and spread both empty give just "H V".
			if (l_unit != null || i == 2 && units[3] != null)
			{
				// A separator goes only between tokens, so without inset the value starts with the
				// horizontal offset.
				if (l_sb.length() > 0)
				{
					l_sb.append(' ');
				}
				l_sb.append(l_unit != null ? l_unit.getCSSValue() : "0");
			}
		}
		// The color always ends the value, after a single space.
		l_sb.append(' ').append(l_color.getCSSValue());
		return l_sb.toString();
	}

	@Override
	public void modifyText(ModifyEvent v)
	{
		// Modify events come only from the four size fields.
		updateState();
	}

	private void refreshPreview()
	{
		// Also reached from the color listener and the browser ready callback; color does not
		// affect validity, so skipping updateState without a browser leaves the OK state correct.
		if (browser == null || browser.isDisposed())
		{
			return;
		}

		updateState();
	}

	/**
	 * Only the inset checkbox registers this listener; its state changes the composed value, so
	 * the preview must be refreshed.
	 */
	@Override
	public void widgetSelected(SelectionEvent v)
	{
		// inset checkbox toggled
		updateState();
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent v)
	{
		// no default-selection semantics for this dialog
	}
}
