/*
 * Holds a preference page for a Derby network database server, which edits its settings and lets
 * the user start, stop or probe it. init reads the current values from the activator's preference
 * store. createContents builds a two-column form whose fields are registered with a
 * ValidatorManager, and subscribes updateState to server-state changes until the panel is
 * disposed. updateState turns the current DBServerState into label text and Start/Stop button
 * state. toggleServer and checkConnection run blocking server calls under a busy cursor and leave
 * their outcome in the shared serverState and serverError fields before reporting failures.
 * performOk writes the fields back to the store only when every validator passes.
 */
package com.zaltenex;

import com.zaltenex.validator.IValidationMessage;
import com.zaltenex.validator.ValidatorManager;
import com.galvedor.jdbc.DBServerState;
import com.galvedor.jdbc.DerbyImpl;

import java.io.File;

import org.apache.commons.validator.routines.DomainValidator;
import org.apache.commons.validator.routines.InetAddressValidator;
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
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class InternalDatabasePreferencePage extends PreferencePage implements IValidationMessage, IWorkbenchPreferencePage {
	/**
	 * Constructed with this page as its message target, so validation results come back through
	 * onValidate.
	 */
	private final ValidatorManager validatorManager;
	private final DomainValidator domainValidator = DomainValidator.getInstance(true);
	private final ApplicationUI appUi = ApplicationUI.getInstance();
	private final File jdbcDriversDir = Activator.getJDBCDriversDir();
	private IPreferenceStore preferenceStore;
	/**
	 * Written by updateState and by the busy-indicator lambdas; toggleServer and checkConnection
	 * read it right after those calls return.
	 */
	private DBServerState serverState;
	/**
	 * Reset to null before each server call; a non-null value means the call threw, and the dialog
	 * shows the Throwable.
	 */
	private Throwable serverError;
	private Label stateLabel;
	private Text addressText;
	private Spinner portSpinner;
	private Text directoryText;
	private Button autostartButton;
	private Button autostopButton;
	private Button toggleButton;
	/**
	 * Loaded in init and used only as initial widget values; later edits live in the widgets, not
	 * in these fields.
	 */
	private String databaseDirectory;
	private String bindAddress;
	private int port;
	private boolean autostart;
	private boolean autostop;
	/**
	 * Derived in updateState; it decides whether toggleServer stops or starts the server.
	 */
	private boolean serverRunning;

	public InternalDatabasePreferencePage() {
		this.validatorManager = new ValidatorManager(this);
	}

	@Override
	public void init(IWorkbench workbench) {
		var activator = Activator.getInstance();
		preferenceStore = activator.getPreferenceStore();
		setPreferenceStore(preferenceStore);
		databaseDirectory = activator.getDatabaseDirectoryCandidate().getPath();
		bindAddress = preferenceStore.getString("db_address");
		port = preferenceStore.getInt("db_port");
		autostart = preferenceStore.getBoolean("db_autostart");
		autostop = preferenceStore.getBoolean("db_autostop");
	}

	@Override
	protected Control createContents(Composite parent) {
		final var _10dlu = this.appUi.s10();
		final var _5dlu = _10dlu / 2;
		var gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = _10dlu;
		gridLayout.verticalSpacing = _5dlu;
		var panel = new Composite(parent, SWT.NONE);
		panel.setLayout(gridLayout);
		var gridData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		// A wrapping label needs a width hint, or it would ask for its full single-line width.
		gridData.widthHint = this.appUi.cx(250);
		var descriptionLabel = new Label(panel, SWT.WRAP);
		descriptionLabel.setLayoutData(gridData);
		descriptionLabel.setText("Derby Network Database Server settings for IIZI.");
		// Directory
		gridData = new GridData(SWT.LEFT, SWT.LEFT, false, false);
		gridData.verticalIndent = _10dlu;
		var directoryLabel = new Label(panel, SWT.NONE);
		directoryLabel.setLayoutData(gridData);
		directoryLabel.setText("&Directory:");
		directoryLabel.setToolTipText("Root directory for databases");
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.verticalIndent = _10dlu;
		final var fDirectoryText = directoryText = new Text(panel, SWT.BORDER | SWT.SINGLE);
		directoryText.setLayoutData(gridData);
		directoryText.setText(databaseDirectory);
		directoryText.setToolTipText("The root directory where Derby databases will be created");
		var directoryValidator = this.validatorManager.newValidator(fDirectoryText, "Database directory", true);
		// An empty value fails with no warning. Otherwise File.toPath throws InvalidPathException
		// for text the file system rejects, and that exception's message becomes the warning and
		// the value fails.
		directoryValidator.setValidatorCallback((validator, value) -> {
			if (value.isEmpty()) {
				return false;
			}
			try {
				var dir = new File(value);
				dir.toPath();
				return true;
			} catch (Exception ex) {
				validator.setWarningMessage("Database directory is not valid: " + ex.getMessage());
			}
			return false;
		});
		gridData = new GridData(SWT.LEFT, SWT.LEFT, false, false);
		var addrLabel = new Label(panel, SWT.NONE);
		addrLabel.setLayoutData(gridData);
		addrLabel.setText("&Address:");
		addrLabel.setToolTipText("Bind Address, default \"localhost\"");
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		final var fGridData = gridData;
		addressText = new Text(panel, SWT.BORDER | SWT.SINGLE);
		addressText.setLayoutData(fGridData);
		addressText.setText(bindAddress);
		addressText.setToolTipText("There is real need to set the bind address as only\n" +
				"\"local\" or \"loopback\" addresses are used,\n" +
				"default is \"localhost\".");
		var validator = this.validatorManager.newValidator(addressText, "Bind address:", false);
		validator.setType(36);
		validator.setValidatorCallback((v, value) -> {
			if (!value.isEmpty() && !this.domainValidator.isValid(value) && !InetAddressValidator.getInstance().isValid(value)) {
				v.setWarningMessage("Not a valid address or host name");
			}
			return true;
		});
		var portSpinnerTooltip = "Specifies the port number between 1 and 65535, default is 1527";
		var fportSpinnerTooltip = portSpinnerTooltip;
		gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		var portLabel1 = new Label(panel, SWT.NONE);
		portLabel1.setLayoutData(gridData);
		portLabel1.setText("&Port:");
		portLabel1.setToolTipText(fportSpinnerTooltip);
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		final var fportSpinnerGridData = gridData;
		this.portSpinner = new Spinner(panel, SWT.BORDER);
		this.portSpinner.setLayoutData(fportSpinnerGridData);
		this.portSpinner.setToolTipText(fportSpinnerTooltip);
		// The validator receives the bounds 1 to 65535, matching the tooltip, together with the
		// port loaded in init.
		this.validatorManager.newValidator(this.portSpinner, "Port number", 1, 65535, port, 5);
		// Separator
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gridData.verticalIndent = _10dlu;
		final var fGridData2 = gridData;
		new Label(panel, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(fGridData2);
		// autostart checkbox
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gridData.verticalIndent = _5dlu;
		gridData.horizontalIndent = _5dlu;
		final var fGridData3 = gridData;
		autostartButton = new Button(panel, SWT.CHECK);
		autostartButton.setLayoutData(fGridData3);
		autostartButton.setText("&Start server when zalteNex starts");
		autostartButton.setSelection(autostart);
		// autostop checkbox
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gridData.horizontalIndent = _5dlu;
		final var fGridData4 = gridData;
		this.autostopButton = new Button(panel, SWT.CHECK);
		autostopButton.setLayoutData(fGridData4);
		autostopButton.setText("St&op server when zalteNex stops");
		autostopButton.setSelection(autostop);
		// second separator
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gridData.verticalIndent = _5dlu;
		final var fGridData5 = gridData;
		new Label(panel, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(fGridData5);
		// state label and toggle button
		gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gridData.verticalIndent = _5dlu;
		var stateTextLabel = new Label(panel, SWT.NONE);
		stateTextLabel.setLayoutData(gridData);
		stateTextLabel.setText("State:");
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.verticalIndent = _5dlu;
		this.stateLabel = new Label(panel, SWT.NONE);
		stateLabel.setLayoutData(gridData);
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.verticalIndent = _5dlu;
		var hostLink = new Link(panel, SWT.NONE);
		hostLink.setLayoutData(gridData);
		hostLink.setToolTipText("Click here to check if database server is connectable");
		// Any click on the anchor runs checkConnection; the href value is never read.
		hostLink.setText("<a href=\"p\">A&ction</a>:");
		hostLink.addListener(SWT.Selection, e -> {
			this.checkConnection();
		});
		final var buttonWidth = this.appUi.cx(80);
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.verticalIndent = _5dlu;
		gridData.widthHint = buttonWidth;
		toggleButton = new Button(panel, SWT.PUSH);
		toggleButton.setLayoutData(gridData);
		toggleButton.addListener(SWT.Selection, e -> this.toggleServer());
		// The same Runnable instance must be kept so it can be removed on dispose.
		final Runnable stateListener = () -> this.updateState();
		DerbyImpl.addServerStateListener(stateListener);
		// Called once directly so the label and button have text before any state change is
		// reported.
		this.updateState();
		// Unregisters on dispose; otherwise later server-state changes would call updateState on
		// disposed widgets.
		panel.addListener(SWT.Dispose, e -> DerbyImpl.removeServerStateListener(stateListener));
		return panel;
	}

	/**
	 * Returns the final message so toggleServer and checkConnection can put it in their error
	 * dialogs. Besides refreshing the label, it runs the validators and enables the toggle button
	 * only when fields are valid and the server is not starting or stopping.
	 */
	private String updateState() {
		boolean connected = false;
		boolean starting = false;
		boolean stopping = false;
		boolean error = false;
		this.serverState = DerbyImpl.getServerState();
		String message;
		// Some messages use the spinner's current port, while those with %i get the server's own
		// port substituted below; for example, STARTED with server port 1527 shows "Started on
		// port 1527".
		switch (this.serverState) {
		case OTHER_DATABASE:
			error = true;
			message = "Another database is served on port " + portSpinner.getSelection() + ": not used (see the log)";
			break;
		case START_FAILED:
			error = true;
			message = "Failed starting on port %i";
			break;
		case CONNECTION_FAILED:
			message = "Connection failed to port " + portSpinner.getSelection();
			break;
		case STARTED:
			connected = true;
			message = "Started on port %i";
			break;
		case CONNECTABLE:
			connected = true;
			message = "Connectable to port " + portSpinner.getSelection();
			break;
		case STARTING:
			starting = true;
			message = "Starting on port %i";
			break;
		case STOPPING:
			stopping = true;
			message = "Stopping on port %i";
			break;
		case INVALID_HOST:
			message = "Invalid host";
			break;
		case STOPPED:
			message = "Stopped on port %i";
			break;
		default:
			error = true;
			message = "Unknown state";
		}
		var valid = this.validatorManager.validate();
		// A starting server counts as running, so the button reads "Stop", but it stays disabled
		// until the start finishes.
		this.serverRunning = connected || starting;
		this.toggleButton.setText(this.serverRunning ? "Stop" : "Start");
		this.toggleButton.setEnabled(valid && !starting && !stopping);
		message = message.replace("%i", Integer.toString(DerbyImpl.getServerPort()));
		this.stateLabel.setText(message);
		this.stateLabel.setToolTipText(message);
		// While the fields are invalid, the page's error message is left as it is, so a
		// validator's message is not overwritten.
		if (valid) {
			this.setErrorMessage(error ? message : null);
		}
		return message;
	}

	@Override
	protected void performDefaults() {
		this.portSpinner.setSelection(1527);
		this.addressText.setText("localhost");
	}

	@Override
	protected void performApply() {
		this.performOk();
	}

	@Override
	public boolean performOk() {
		if (!this.validatorManager.isValidAndComplete()) {
			return false;
		}
		preferenceStore.setValue("db_dir", directoryText.getText());
		preferenceStore.setValue("db_address", addressText.getText());
		preferenceStore.setValue("db_port", portSpinner.getSelection());
		preferenceStore.setValue("db_autostart", autostartButton.getSelection());
		preferenceStore.setValue("db_autostop", autostopButton.getSelection());
		return true;
	}

	@Override
	public boolean performCancel() {
		return true;
	}

	@Override
	public void onValidate(boolean valid) {
		this.setValid(valid);
	}

	private void toggleServer() {
		// Ignores the selection when the button is disabled, for example during a start or stop.
		if (!this.toggleButton.isEnabled()) {
			return;
		}
		this.serverError = null;
		if (this.serverRunning) {
			// BusyIndicator.showWhile runs the Runnable on the calling UI thread and returns only
			// after it finishes, so serverState and serverError are set by the time the checks
			// below run.
			BusyIndicator.showWhile(getShell().getDisplay(), () -> {
				try {
					this.serverState = DerbyImpl.stopServer(this.jdbcDriversDir);
				} catch (Throwable t) {
					this.serverError = t;
				}
			});
			if (this.serverError != null) {
				Activator.openError(getShell(), "Stop Database Server", "Failed stopping database server.", this.serverError);
			} else if (this.serverState != DBServerState.STOPPED) {
				Activator.openError(getShell(), "Stop Database Server", "Failed stopping database server: " + this.updateState());
			}
		} else {
			// Reads the widget values before the lambda, so the start uses the on-screen directory
			// and port even if they were never saved.
			final var dbDir = new File(directoryText.getText());
			final var selectedPort = portSpinner.getSelection();
			BusyIndicator.showWhile(getShell().getDisplay(), () -> {
				try {
					this.serverState = DerbyImpl.startServer(this.jdbcDriversDir, dbDir, selectedPort);
				} catch (Throwable t) {
					this.serverError = t;
				}
			});
			if (this.serverError != null) {
				Activator.openError(getShell(), "Start Database Server", "Failed starting database server.", this.serverError);
			} else if (this.serverState != DBServerState.STARTED) {
				Activator.openError(getShell(), "Start Database Server", "Failed starting database server: " + this.updateState());
			}
		}
	}

	private void checkConnection() {
		// Probes "localhost" on the spinner's port; the address field is not used here.
		final var selectedPort = portSpinner.getSelection();
		this.serverError = null;
		BusyIndicator.showWhile(getShell().getDisplay(), () -> {
			try {
				this.serverState = DerbyImpl.isSocketConnectable("localhost", selectedPort, 10000, null);
			} catch (Throwable t) {
				this.serverError = t;
			}
		});
		if (this.serverError != null) {
			Activator.openError(getShell(), "Check Connection to Database Server", "Failed checking connection to database server.", this.serverError);
		} else if (this.serverState != DBServerState.CONNECTABLE) {
			Activator.openError(getShell(), "Check Connection to Database Server", "Failed checking connection to database server: " + this.updateState());
		}
	}

}
