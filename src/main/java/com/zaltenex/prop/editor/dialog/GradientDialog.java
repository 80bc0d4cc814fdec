/*
 * Hosts a browser page that edits a gradient, and converts between that page's comma-separated
 * reply and a GGradient. The izCallback function is registered first; then a progress listener,
 * once the page loads, enables OK and sends the current gradient to the page through izInit. OK
 * asks the page with izGetGradient, and the reply arrives through izCallback and overwrites
 * gradient. Only if that reply parsed does the dialog keep it as result and close.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.ApplicationUI;
import com.zaltenex.swt.LineWidget;
import com.galvedor.ILog;
import com.galvedor.js.JSFiles;
import com.galvedor.prop.GGradient;
import com.galvedor.swt.BrowserBoot;
import com.galvedor.swt.SWTHelper;

import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class GradientDialog extends Dialog {

	private final ApplicationUI app = ApplicationUI.getInstance();

	/**
	 * Shared by all instances; it is updated on each parsed page reply and used as the starting
	 * gradient when the constructor receives null.
	 */
	private static GGradient lastGradient;

	private GGradient gradient, result;
	private Shell shell;
	private Browser browser;
	private Button okButton;

	/**
	 * Cleared by OK just before asking the page and set by the callback after a successful parse,
	 * so OK can tell whether this request produced a gradient.
	 */
	private volatile boolean replyReceived;

	public GradientDialog(Shell parent, GGradient gradient) {
		super(parent, SWT.NONE);
		setText("Gradient designer");
		if (gradient == null)
			gradient = lastGradient;

		this.gradient = gradient;
	}

	public GGradient open() {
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
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
		shell.setText(getText());
		
		app.center(shell, 954, 649);

		int margin = app.s10();
		GridLayout gridLayout = new GridLayout(1, true);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = margin;
		gridLayout.marginTop = margin;
		shell.setLayout(gridLayout);

		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		data.horizontalIndent = margin;

		// If no browser can be made, a plain composite is returned instead. browser and boot then
		// stay null, both queued tasks return early, and OK is never enabled.
		Composite composite = SWTHelper.createBrowserOrCompositeForFailure(shell, app.widgetBackground);
		composite.setLayoutData(data);
		this.browser = composite instanceof Browser b ? b : null;
		final BrowserBoot boot = browser != null ? BrowserBoot.attach(browser) : null;

		// The two tasks are queued in this order so izCallback is registered before the second
		// task loads the page.
		Display.getDefault().asyncExec(() -> {
			if (browser == null || browser.isDisposed())
				return;

			new BrowserFunction(browser, "izCallback") {

				@Override
				public Object function(Object[] parameters) {
					String string = "n/a";
					try {
						string = (String) parameters[0];
						StringTokenizer st = new StringTokenizer(string, ",");
						int type = Integer.parseInt(st.nextToken());
						int start = Integer.parseInt(st.nextToken());
						// Reply layout is type,start[,size],count, followed by count pairs of
						// color,stop; size is present only when type is not 0.
						int size = type == 0 ? 0 : Integer.parseInt(st.nextToken());
						int stops = Integer.parseInt(st.nextToken());

						GGradient.Swatch[] swatches = new GGradient.Swatch[stops];
						for (int i = 0; i < stops; i++) {
							int colorSwatch = Integer.parseInt(st.nextToken());
							double stop = Double.parseDouble(st.nextToken());
							// Page stops are fractions turned into rounded percentages; for
							// example, 0.25 becomes 25 and 0.333 becomes 33.
							swatches[i] = new GGradient.Swatch(colorSwatch, (int) Math.round(stop * 100));
						}

						gradient = new GGradient(type, start, size, swatches);
						lastGradient = gradient;
						replyReceived = true;
					} catch (Exception e) {
						ILog.SEVERE(getClass(), "Error parsing gradient JS callback '" + string + "': " + e);
					}
					return null;
				}
			};
		});

		Display.getDefault().asyncExec(() -> {
			if (browser == null || browser.isDisposed())
				return;

			browser.addProgressListener(new ProgressAdapter() {

				private String toHex(int value) {
					// Pads to at least six uppercase hex digits and keeps the last six, so 0xABC
					// gives "000ABC" and any bits above the lowest 24 are dropped.
					String hex = "00000" + Integer.toHexString(value).toUpperCase();
					return hex.substring(hex.length() - 6);
				}

				@Override
				public void completed(ProgressEvent event) {
					if (browser.isDisposed())
						return;

					GradientDialog.this.okButton.setEnabled(true);
					boot.markBridgeFired();

					if (gradient == null)
						return;

					int stops = gradient.getSwatchCount();
					if (stops <= 0)
						return;

					// Builds a call such as izInit(1,90,50,'0000FF',0,'FF0000',100); with the size
					// only for type 1 and one quoted color and stop per swatch.
					String js = "izInit(" + gradient.getType() + "," + gradient.getStart();
					// Type 1 also passes the gradient size
					if (gradient.getType() == 1)
						js += "," + gradient.getSize();

					for (int i = 0; i < stops; i++) {
						GGradient.Swatch swatch = gradient.getSwatch(i);
						js += ",'" + toHex(swatch.color) + "'," + swatch.stop;
					}
					js += ");";

					try {
						browser.evaluate(js);
					} catch (Exception e) {
						ILog.SEVERE(getClass(), "Error executing JS '" + js + "': " + e);
					}
				}
			});

			boot.load(JSFiles.getFileUrl("gradient/gradient.html"));
		});

		LineWidget lwc = new LineWidget(shell, true, 0, 1);
		lwc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		GridLayout layout = new GridLayout(2, true);
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginTop = 0;
		layout.marginRight = margin / 2;
		layout.marginBottom = margin;

		composite = new Composite(shell, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
		composite.setLayout(layout);

		data = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		data.widthHint = app.cx(80);
		okButton = new Button(composite, SWT.PUSH);
		okButton.setEnabled(false);
		okButton.setLayoutData(data);
		okButton.setText("OK");
		okButton.addListener(SWT.Selection, e -> {
			try {
				replyReceived = false;
				// The check right after evaluate relies on izCallback having run during this call;
				// without a parsed reply the dialog stays open.
				browser.evaluate("izGetGradient();");
				if (replyReceived) {
					result = gradient;
					shell.dispose();
				}
			} catch (Exception e1) {
				ILog.SEVERE(getClass(), "Error parsing gradient JS reply: " + e1);
			}
		});
		shell.setDefaultButton(okButton);

		Button cancelButton = new Button(composite, SWT.PUSH);
		cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		cancelButton.setText("Cancel");
		cancelButton.addListener(SWT.Selection, e -> {
			shell.dispose();
		});
	}
}
