/*
 * Builds a two-column form of label and control pairs, filled from the Preference singleton's
 * fields when the page opens. OK copies every control back into that Preference and writes it to
 * the plug-in's preference store; the server reads these values only on its next start. The
 * restart button does the same copy and save, then reruns InternalWebServer's last start on the UI
 * thread under a busy cursor, and shows the resulting state. Defaults resets only the controls,
 * using the defaults the Preference constructor registered in the store, and nothing is kept until
 * OK.
 */
package com.zaltenex.webserver;

import com.zaltenex.Activator;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preferences > zalteNex > Web Server: the {@link Preference}s of the internal web server. OK stores them for the
 * next start; "Apply and Restart web server" stores them and restarts the server now.
 */
public class WebServerPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	private Spinner portSpinner, securePortSpinner, cacheCountSpinner, cacheMinSpinner, cacheMaxSpinner;
	private Text bindAddressText, keyStoreText, passwordText;
	private Button verboseTraceButton;
	private Label stateLabel;

	@Override
	public void init(IWorkbench workbench) {
		// Binds the page to the same store that Preference reads and writes, so the store defaults
		// used by performDefaults are the ones Preference registered; without a running Activator
		// nothing is set here.
		Activator activator = Activator.getInstance();
		if (activator != null) {
			setPreferenceStore(activator.getPreferenceStore());
		}
	}

	@Override
	protected Control createContents(Composite parent) {
		Preference pref = Preference.getInstance();
		Composite panel = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = layout.marginHeight = 0;
		panel.setLayout(layout);
		// The range starts at 1, so port 0 cannot be entered. While the system property is set,
		// the server uses the property's port, and the value here has no effect until the property
		// is removed.
		portSpinner = spinner(panel, "&HTTP port:", 1, 65535, pref.wsPort);
		if (Preference.isPortOverridden()) {
			portSpinner.setToolTipText("Overridden by the system property " + Preference.PORT_OVERRIDE);
		}
		// 0 turns HTTPS off; the server also skips HTTPS when the key store file is not found.
		securePortSpinner = spinner(panel, "HTTP&S port (0: none):", 0, 65535, pref.wsSecurePort);
		bindAddressText = text(panel, "&Bind address (empty: all interfaces):", pref.bindAddress, SWT.NONE);
		keyStoreText = text(panel, "PKCS12 &key store of HTTPS:", pref.keyStore, SWT.NONE);
		passwordText = text(panel, "Key store &password:", pref.password, SWT.PASSWORD);
		cacheCountSpinner = spinner(panel, "Session cache, &transactions:", 0, 1 << 20, pref.cacheCount);
		cacheMinSpinner = spinner(panel, "Session cache, &newest kept:", 0, 1 << 20, pref.cacheMin);
		// Bytes get the full int range, where the two counts above stop at 1 << 20 = 1048576.
		cacheMaxSpinner = spinner(panel, "Session cache, &bytes:", 0, Integer.MAX_VALUE, pref.cacheMax);
		verboseTraceButton = new Button(panel, SWT.CHECK);
		verboseTraceButton.setText("&Log every websocket transaction");
		verboseTraceButton.setSelection(pref.doVerboseTrace);
		verboseTraceButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		Button restartButton = new Button(panel, SWT.PUSH);
		restartButton.setText("Apply and &Restart web server");
		// performOk runs first so the edited values are in the Preference and its store before the
		// restart reads them; restartWebServer does nothing and returns 0 when the server was
		// never started.
		restartButton.addListener(SWT.Selection, e -> {
			performOk();
			// Blocks the UI thread for the whole restart, which includes stopping the old server
			// with a 5000 ms timeout.
			BusyIndicator.showWhile(panel.getDisplay(), () -> InternalWebServer.getInstance().restartWebServer());
			showState();
		});
		stateLabel = new Label(panel, SWT.WRAP);
		stateLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		showState();
		return panel;
	}

	private static Spinner spinner(Composite panel, String label, int min, int max, int value) {
		new Label(panel, SWT.NONE).setText(label);
		Spinner spinner = new Spinner(panel, SWT.BORDER);
		spinner.setValues(value, min, max, 0, 1, 100);
		return spinner;
	}

	private static Text text(Composite panel, String label, String value, int style) {
		new Label(panel, SWT.NONE).setText(label);
		Text text = new Text(panel, SWT.BORDER | SWT.SINGLE | style);
		text.setText(value != null ? value : "");
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return text;
	}

	private void showState() {
		InternalWebServer server = InternalWebServer.getInstance();
		int port = server.getWebServerPort();
		String failure = server.getStartFailure();
		// Example: a server running on 18080 shows "Running on HTTP port 18080"; after a failed
		// start the port is 0, so the failure text recorded by startWebServer is shown instead.
		stateLabel.setText(port > 0 ? "Running on HTTP port " + port : failure != null ? failure : "Not running");
		// Lays the panel out again because the wrapped label's text length changes with each
		// state.
		stateLabel.getParent().layout();
	}

	@Override
	protected void performDefaults() {
		// Takes the defaults registered in the store rather than the current Preference values, so
		// the controls show, for example, 18080 and localhost.
		IPreferenceStore store = getPreferenceStore();
		if (store != null) {
			portSpinner.setSelection(store.getDefaultInt("webserver.port"));
			securePortSpinner.setSelection(store.getDefaultInt("webserver.securePort"));
			bindAddressText.setText(store.getDefaultString("webserver.bindAddress"));
			keyStoreText.setText(store.getDefaultString("webserver.keyStore"));
			passwordText.setText(store.getDefaultString("webserver.keyStorePassword"));
			cacheCountSpinner.setSelection(store.getDefaultInt("webserver.cacheCount"));
			cacheMinSpinner.setSelection(store.getDefaultInt("webserver.cacheMin"));
			cacheMaxSpinner.setSelection(store.getDefaultInt("webserver.cacheMax"));
			verboseTraceButton.setSelection(store.getDefaultBoolean("webserver.verboseTrace"));
		}
		super.performDefaults();
	}

	@Override
	public boolean performOk() {
		Preference pref = Preference.getInstance();
		pref.wsPort = portSpinner.getSelection();
		pref.wsSecurePort = securePortSpinner.getSelection();
		// The bind address and key store are trimmed, but the password is kept exactly as typed,
		// spaces included.
		pref.bindAddress = bindAddressText.getText().trim();
		pref.keyStore = keyStoreText.getText().trim();
		pref.password = passwordText.getText();
		pref.cacheCount = cacheCountSpinner.getSelection();
		pref.cacheMin = cacheMinSpinner.getSelection();
		pref.cacheMax = cacheMaxSpinner.getSelection();
		pref.doVerboseTrace = verboseTraceButton.getSelection();
		// Every key is written, changed or not; returning true lets the page close.
		pref.saveToStore();
		return true;
	}
}
