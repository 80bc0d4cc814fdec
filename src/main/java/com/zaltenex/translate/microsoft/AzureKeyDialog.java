/*
 * Shows a modal SWT dialog where the user types an Azure Translator subscription key and checks it
 * before accepting. Validate hands the key to a background thread, which builds an
 * AzureCognitiveServices with it and asks for its languages. The outcome comes back through the
 * dialog's fields and a Runnable posted with asyncExec. On success the key and a tab-joined
 * language list go into the shared settings container and OK is enabled. Any edit of the key
 * disables OK again, so OK only confirms the key that last passed. showDialog blocks in its own
 * event loop and returns whether OK closed the dialog.
 */
package com.zaltenex.translate.microsoft;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.translate.TranslatorKeySettings;
import com.galvedor.ILog;
import com.galvedor.prop.PropCnr;
import com.galvedor.swt.widget.IZ_CLabel;
import com.galvedor.virtual.VirtualThreads;

import java.net.URI;
import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Class AzureKeyDialog adds a simple editing mask for an Azure Cognitive services access key (Authentication Key), with
 * validation and links.
 */
class AzureKeyDialog extends Dialog {
	private Shell dialogShell;
	private Display display;
	/**
	 * Same container AzureCognitiveServices reads from; the validation result is written here as
	 * soon as a check succeeds, before OK is pressed.
	 */
	private final PropCnr settings;
	private Text keyText;
	private Button okButton;
	private Button cancelButton;
	private Button validateButton;
	/**
	 * Set only by the OK handler; stays false when Cancel or the window close disposes the shell.
	 */
	private boolean confirmed;
	/**
	 * Written by the validation thread and read by the UI runnable after asyncExec; reset to null
	 * before each run and after a failure is shown.
	 */
	private Exception verificationError;
	private String[] languages;

	/**
	 * Creates a dialog instance.
	 *
	 * @param parent
	 *            a shell which will be the parent of the new instance
	 */
	AzureKeyDialog(Shell parent) {
		super(parent, SWT.NONE);
		setText("Azure Cognitive Services Settings");
		settings = AzureCognitiveServices.getSettings();
	}

	boolean showDialog() {
		createControls();
		dialogShell.open();
		dialogShell.layout();
		Display display = getParent().getDisplay();
		// Nested event loop: the caller blocks here until a button or the window close disposes
		// the shell.
		while (!dialogShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return confirmed;
	}

	private void createControls() {
		ApplicationUI appUi = ApplicationUI.getInstance();
		final int s10 = appUi.s10();
		dialogShell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
		dialogShell.setImage(appUi.imageTranslate);
		dialogShell.setText(getText());
		appUi.center(dialogShell, 532, 325);
		display = dialogShell.getDisplay();
		GridLayout shellLayout = new GridLayout(1, true);
		shellLayout.marginHeight = 0;
		shellLayout.marginWidth = 0;
		shellLayout.verticalSpacing = 0;
		shellLayout.horizontalSpacing = 0;
		shellLayout.marginTop = 0;
		dialogShell.setLayout(shellLayout);

		final Color background = ApplicationUI.getInstance().background;
		GridLayout banderLayout = new GridLayout(1, true);
		banderLayout.marginLeft = s10;
		banderLayout.marginTop = s10;
		banderLayout.marginHeight = 0;
		banderLayout.marginWidth = 0;
		banderLayout.verticalSpacing = 0;
		banderLayout.horizontalSpacing = 0;
		banderLayout.marginBottom = 0;
		Composite banner = new Composite(dialogShell, SWT.NONE);
		banner.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		banner.setBackground(background);
		banner.setLayout(banderLayout);
		IZ_CLabel image = new IZ_CLabel(banner, SWT.NONE);
		image.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		image.setImage(appUi.getImage("microsoft-azure-logo.png"));
		image.setBackground(background);
		image.setMargins(0, 0, 0, s10);

		Composite line1 = new LineWidget(dialogShell, true, SWT.NONE, 1);
		line1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		GridLayout compositeLayout = new GridLayout(3, false);
		compositeLayout.marginWidth = s10;
		compositeLayout.verticalSpacing = s10;
		compositeLayout.marginHeight = s10;
		compositeLayout.horizontalSpacing = s10;
		Composite composite = new Composite(dialogShell, SWT.NONE);
		composite.setLayout(compositeLayout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label prompt1 = new Label(composite, SWT.WRAP);
		prompt1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		prompt1.setText("Microsoft Azure Translator service requires a key for for API requests.");

		final Link prompt2 = new Link(composite, SWT.NONE);
		prompt2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		prompt2.setText(
				"Enter the Microsoft Cognitive Services translation subscription key (key 1 or 2) is retrieved from the <a>Translator Text API</a> page.\n\n"
						+ "It is a free service if you limit the usage limit to 2 million characters per month, but also provides paid monthly subscriptions for higher volumes.");
		// Clicking the link opens the Azure portal in the workbench's external browser; a failure
		// to open it is only logged at info level.
		prompt2.addListener(SWT.Selection, event -> {
			String url = "https://portal.azure.com/#blade/Microsoft_Azure_Marketplace/GalleryFeaturedMenuItemBlade/selectedMenuItemId/CognitiveServices_MP/resetMenuId/";
			try {
				URL whatsNewUrl = new URI(url).toURL();
				PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(whatsNewUrl);
			} catch (Exception e) {
				ILog.INFO(AzureKeyDialog.class, "Failed opening browser URL " + url, e);
			}
		});

		GridData labelData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		labelData.verticalIndent = s10;
		Label keyLabel = new Label(composite, SWT.NONE);
		keyLabel.setText("Subscription key:");
		keyLabel.setLayoutData(labelData);

		GridData textData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		textData.verticalIndent = s10;
		keyText = new Text(composite, SWT.BORDER);
		keyText.setLayoutData(textData);
		keyText.setMessage("Enter Key 1 or Key 2");
		// Caps typed input at 40 characters.
		keyText.setTextLimit(40);
		keyText.setFocus();
		keyText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				// Validate needs non-empty text, and OK is disabled on every change, so a
				// confirmed key is always the one last validated.
				validateButton.setEnabled(!keyText.getText().isEmpty());
				okButton.setEnabled(false);
			}
		});

		GridData buttonData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		buttonData.verticalIndent = s10;
		buttonData.widthHint = appUi.cx(80);
		validateButton = new Button(composite, SWT.NONE);
		validateButton.setLayoutData(buttonData);
		validateButton.setText("&Validate");

		// Runs on the UI thread once the key check in the background thread is done
		final Runnable runnable = () -> {
			// Re-enables the shell that the Validate handler disabled while the check was running.
			dialogShell.setEnabled(true);
			keyText.setFocus();
			if (verificationError == null) {
				String key = keyText.getText();
				// Example: languages {"de", "fr"} are stored as "de\tfr" and logged as "de, fr".
				String languages = String.join("\t", this.languages);
				// These settings stay written even if the user then presses Cancel.
				TranslatorKeySettings.setKey(settings, key);
				settings.setString("languages", languages);
				logSuccess(key, languages.replace("\t", ", "));
				Activator.messageBox(dialogShell, "Azure Cognitive Services Key verification successful",
						"The Key is successfully validated against the Microsoft Azure authentication for the Translator service.",
						SWT.ICON_INFORMATION | SWT.OK);
				okButton.setEnabled(true);
			} else {
				Activator.messageBox(dialogShell, "Azure Cognitive Services Key verification failed",
						"The Key is failed verification against the Microsoft Azure authentication for the Translator service.\n\n"
								+ verificationError.getMessage() + ".",
						SWT.ICON_ERROR | SWT.OK);
				// Cleared so the next run starts without the old error; Validate is re-enabled so
				// the user can retry the same key.
				verificationError = null;
				validateButton.setEnabled(true);
			}
		};
		validateButton.addListener(SWT.Selection, event -> {
			// The key is read here on the UI thread, since SWT widgets may not be accessed from
			// the background thread.
			final String key = keyText.getText();
			verificationError = null;
			validateButton.setEnabled(false);
			// Disabling the whole shell blocks edits, OK and Cancel while the check is in flight.
			dialogShell.setEnabled(false);
			VirtualThreads.getVirtualThreads().startThread(() -> {
				try {
					// Constructing the client with the key and listing languages together serve as
					// the key check; an exception from either counts as a failed verification.
					languages = new AzureCognitiveServices(key).getLanguages();
				} catch (Exception e) {
					verificationError = e;
				}
				// Posts the result back to the UI thread whether the check succeeded or failed.
				display.asyncExec(runnable);
			}, "AzureAppIDTester");
		});

		Composite line2 = new LineWidget(dialogShell, true, SWT.NONE, 1);
		line2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		GridLayout buttonsLayout = new GridLayout(2, true);
		buttonsLayout.marginBottom = s10;
		buttonsLayout.marginTop = s10;
		buttonsLayout.marginHeight = 0;
		buttonsLayout.verticalSpacing = 0;
		buttonsLayout.marginRight = appUi.s5();
		final Composite buttons = new Composite(dialogShell, SWT.NONE);
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		buttons.setLayout(buttonsLayout);
		buttonData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		buttonData.widthHint = appUi.cx(80);
		okButton = new Button(buttons, SWT.PUSH);
		okButton.setEnabled(false);
		okButton.setLayoutData(buttonData);
		okButton.setText("OK");
		okButton.addListener(SWT.Selection, event -> {
			confirmed = true;
			dialogShell.dispose();
		});
		dialogShell.setDefaultButton(okButton);

		cancelButton = new Button(buttons, SWT.PUSH);
		cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		cancelButton.setText("Cancel");
		cancelButton.addListener(SWT.Selection, event -> {
			dialogShell.dispose();
		});

		// Prefilling calls setText, which fires the modify listener, so this must come after both
		// buttons exist; the next line then sets Validate explicitly, covering the case of no
		// stored key.
		String key = TranslatorKeySettings.getKey(settings);
		if (key != null) {
			keyText.setText(key);
		}
		validateButton.setEnabled(key != null && !key.isEmpty());
	}

	/**
	 * Logs the key only through TranslatorKeySettings.describe, together with the comma-separated
	 * languages.
	 */
	static void logSuccess(String key, String languages) {
		ILog.INFO(AzureCognitiveServices.class, "Microsoft Translator successfully configured with the Key ("
				+ TranslatorKeySettings.describe(key) + "), supporting translation in languages: " + languages);
	}

}
