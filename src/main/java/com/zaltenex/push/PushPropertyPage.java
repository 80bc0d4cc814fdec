/*
 * Property page that turns push notification support on or off for a project, keeps its settings
 * in the project's ".iiziPush" file and manages two secrets in this machine's secrets store.
 * createContents finds the module model, loads an existing file and registers the page as a
 * listener on propsContainer. toggleEnabled then builds or tears down the editor panel, and
 * performOk writes or deletes the file. Generate, Import and Remove all pass their prop edits
 * through applySecretChanges as one undoable operation. Verify events from propsContainer refresh
 * the error list and the secrets status, which share pushProps and pushEnabled with the rest of
 * the page.
 */
package com.zaltenex.push;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.prop.StandaloneEditorController;
import com.zaltenex.push.prop.EditorPushProps;
import com.zaltenex.server.config.EditorServerProps;
import com.galvedor.ILog;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ISecretsStore;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItemOrigin;
import com.galvedor.prop.PropValidateException;
import com.galvedor.prop.SecretsStores;
import com.galvedor.prop.StringProp;
import com.galvedor.push.PushKeyFiles;
import com.galvedor.push.VAPIDKeys;
import com.galvedor.server.secrets.SecretsLifecycle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PropertyPage;
import org.json.JSONObject;

public class PushPropertyPage extends PropertyPage implements EventListener {
	public static final String ID = PushPropertyPage.class.getName();
	
	/**
	 * Holds pushProps once it is added with addProp2; the page listens here for verify events, and
	 * doVerify and queueVerify both run on this container.
	 */
	private final PropCnr propsContainer = new EditorServerProps();
	private ScrolledComposite scrolledComposite;
	private Composite pageComposite;
	private Composite errorsComposite;
	/**
	 * The error list currently on screen; refreshErrors rebuilds the error widgets only when a new
	 * list differs from it, and disabling resets it to null so the next enable always rebuilds.
	 */
	private ArrayList<PropErrorItemOrigin> lastErrors;
	private StandaloneEditorController editorController;
	
	private ModuleModel moduleModel;
	private IFile pushFile;
	private Button enableButton;
	/**
	 * savedPushProps is a clone taken when the file loads, and saveSettings compares against it to
	 * skip an unchanged write; every toggle clears it so the next OK writes the file.
	 */
	private EditorPushProps pushProps, savedPushProps;
	/**
	 * The enabled state the page has acted on, which can briefly differ from the checkbox while
	 * toggleEnabled runs.
	 */
	private boolean pushEnabled;

	private Group secretsGroup;
	private Label privateKeyLabel, serviceAccountLabel;
	private Button generateButton, removePrivateKeyButton;
	private Button importButton, removeServiceAccountButton;
	
	@Override
	protected Control createContents(Composite parent) {
		pageComposite = parent;

		// Walks up the parents to the Shell looking for an enclosing ScrolledComposite;
		// updateMinSize needs it to size the scroll area, and vertical expansion lets the page
		// fill the height.
		Composite sc = parent;
		while (sc != null && !(sc instanceof Shell)) {
			if (sc instanceof ScrolledComposite) {
				scrolledComposite = (ScrolledComposite) sc;
				scrolledComposite.setExpandVertical(true);
				break;
			}
			sc = sc.getParent();
		}

		// All spacing derives from one UI unit: with s at 10, the right margin and vertical
		// spacing are 10 and the top margin is 5.
		int s = ApplicationUI.getInstance().s10();
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.marginRight = s;
		layout.verticalSpacing = s;
		layout.marginTop = s/2;

		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(layout);

		setTitle("Push Notification");
		// Without Apply the page saves only through performOk.
		noDefaultAndApplyButton();
		
		IAdaptable element = getElement();
		// The selected element is adapted to a resource to reach its project; an unregistered
		// project leaves moduleModel null and shows only a message label.
		IResource resource = (IResource) Platform.getAdapterManager().getAdapter(element, IResource.class);
		if (resource != null)
			moduleModel = ProjectManager.getInstance().getModuleModel(resource.getProject());
		if (moduleModel != null) {
			pushFile = moduleModel.getProject().getFile(".iiziPush");

			enableButton = new Button(container, SWT.CHECK);
			enableButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
			enableButton.setText("&Enable Push Notification");
			enableButton.setToolTipText("Choice for the application to support Server Push Notifications");
			enableButton.addListener(SWT.Selection, (e) -> toggleEnabled());

			// The editor is built here only when an existing file loads; otherwise the page starts
			// unchecked and toggleEnabled builds the editor later.
			if (loadExistingSettings(container))
				createEditor(container);
			propsContainer.addPropListener(this);
		}
		else {
			Label label = new Label(container, 0);
			label.setText("The Module App is not properly loaded and registered.");
			label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		}
		
		return container;
	}

	private void toggleEnabled() {
		// Ignores selections that match the current state, such as the one produced when a
		// cancelled confirmation puts the checkbox back to checked.
		if (enableButton.getSelection() == pushEnabled)
			return;
		
		Composite container = enableButton.getParent();
		if (pushEnabled) {
			if (!MessageDialog.openConfirm(getShell(), "Disable Push Notification for the app",
					"Please confirm that you wish to disable the Push Notification support for this iiziApp.")) {
				enableButton.setSelection(true);
				return;
			}

			// Disposing everything but the checkbox removes the editor panel and any load-failure
			// label; nulling errorsComposite makes refreshErrors return early, and pushProps stays
			// in propsContainer, so enabling again shows the same values.
			for (Control ctrl: container.getChildren()) {
				if (ctrl != enableButton)
					ctrl.dispose();
			}
			pushEnabled = false;
			errorsComposite = null;
			lastErrors = null;
		}
		else {
			// The first enable without a file creates empty props bound to the module app's
			// secrets context, which getSecretsKey needs to locate store keys.
			if (pushProps == null) {
				pushProps = new EditorPushProps(Atom.PUSH);
				pushProps.setSecretsContext(moduleModel.getSettings().getModuleApp().getSecretsContext());
				propsContainer.addProp2(pushProps);
			}
			pushEnabled = true;
			createEditor(container);
			refreshErrors();
		}
		
		// With savedPushProps null, equals returns false by the Java contract, so an enabled page
		// is written at OK after any toggle.
		savedPushProps = null;
		// Relayout first, so that updateMinSize measures the new content.
		container.layout(true, true);
		updateMinSize();
	}

	@Override
	public boolean performOk() {
		return saveSettings();
	}

	@Override
	public boolean performCancel() {
		return true;
	}
	
	/**
	 * Returning false keeps the dialog open so the user sees the error. A disabled page deletes
	 * the file; a missing file is no error, and a file that failed to load (checkbox disabled)
	 * is kept.
	 */
	private boolean saveSettings() {
		if (!pushEnabled) {
			if (pushFile != null && pushFile.exists() && enableButton.isEnabled()) {
				try {
					pushFile.delete(true, new NullProgressMonitor());
				}
				catch (CoreException e) {
					Activator.openError(getShell(), "Failed to delete \".iiziPush\"", e);
					return false;
				}
			}
		}
		else {
			// An enabled page writes only when the props differ from the loaded snapshot; a page
			// enabled during this session always writes.
			if (pushProps != null && !pushProps.equals(savedPushProps)) {
				try {
					Activator.savePropertiesFile(pushProps, pushFile, new NullProgressMonitor());
				}
				catch (CoreException e) {
					Activator.openError(getShell(), "Save Push Notification settings file error", e);
					return false;
				}
			}
		}
		return true;
	}
	
	private boolean loadExistingSettings(Composite container) {
		// No file means the page starts disabled and false is returned.
		if (pushFile.exists()) {
			try {
		        PropCnr props = Activator.loadPropertiesFile(pushFile);
		        // Any other props type is raised as a CoreException so that it takes the same
		        // error path as a read failure.
		        if (!(props instanceof EditorPushProps))
		        	throw new CoreException(Activator.createErrorStatus("Properties file '" + pushFile.getFullPath() + "' is not an EditorPushProps property but "
							+ props.getClass().getCanonicalName()));
		        pushProps = (EditorPushProps) props;
				// The clone is the baseline that saveSettings compares against.
				savedPushProps = pushProps.clone();
				propsContainer.addProp2(pushProps);
				pushEnabled = true;
				enableButton.setSelection(true);
				return true;
	        }
			catch (CoreException e) {
				// Disabling the checkbox stops toggleEnabled from running, so the page cannot
				// enable over the unreadable file.
				enableButton.setEnabled(false);
	        	Label label = new Label(container, 0);
				label.setText("Failed loading the Push Notification settings file.");
				label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
	        	Activator.openError(getShell(), "Push Notification settings file error", e);
	        }
		}
		return false;
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			updateMinSize();
			// Content can change size while the page is hidden, so the scroll size and layout are
			// recomputed each time it is shown.
			if (pageComposite != null && !pageComposite.isDisposed()) {
				pageComposite.layout(true, true);
				pageComposite.setFocus();
			}
		}
		super.setVisible(visible);
	}

	private void createEditor(Composite parent) {
		GridLayout layout = new GridLayout(1, false);
	    layout.marginHeight = 0;
	    layout.marginWidth = 0;
	    Composite panel = new Composite(parent, 0);
	    panel.setLayout(layout);
	    panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

	    // Each build creates a new controller; applySecretChanges records its operations on this
	    // controller's undo stack, so secret actions need the editor to exist.
	    editorController = new StandaloneEditorController(getShell(), moduleModel);
	    try {
	    	// Any failure while building the editor becomes an InternalError, which aborts
	    	// creating the page.
	    	PropertyEditor propertyEditor = new PropertyEditor(editorController, panel, Activator.setupPush, false, false, null, 2048, 0);
	    	propertyEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	    	propertyEditor.setTitle(ApplicationUI.getInstance().getImage("push.png"), "Push Notification properties");

	    	// Popup windows opened from the editor edit the same pushProps instance.
	    	propertyEditor.setEditedPropertiesForPopupWindows(new PropCnr[] { pushProps });
		}
	    catch (Exception e) {
	    	e.printStackTrace();
			throw new InternalError("Cannot create properties", e);
		}
	    
	    createSecretsGroup(panel);
	    
		// Container for the property error display
		layout = new GridLayout(2, false);
	    layout.marginHeight = 0;
	    layout.marginWidth = 0;
		errorsComposite = new Composite(panel, 0);
		errorsComposite.setLayout(layout);
		errorsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Verifying before the first refreshErrors makes errors already present in the loaded file
		// show at once.
		PropHelper.doVerify(propsContainer);
		refreshErrors();
		updateMinSize();
	}

	private void createSecretsGroup(Composite parent) {
		int s = ApplicationUI.getInstance().s10();
		secretsGroup = new Group(parent, 0);
		secretsGroup.setText("Secrets - kept in this machine's secrets store, never in .iiziPush");
		// The four columns are caption, status, action button and Remove button; the note spans
		// all four.
		GridLayout layout = new GridLayout(4, false);
		layout.marginWidth = layout.marginHeight = s/2;
		layout.horizontalSpacing = s;
		secretsGroup.setLayout(layout);
		secretsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		new Label(secretsGroup, 0).setText("VAPID private key:");
		privateKeyLabel = new Label(secretsGroup, 0);
		privateKeyLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		generateButton = new Button(secretsGroup, SWT.PUSH);
		generateButton.setText("&Generate...");
		generateButton.setToolTipText("Generates a new VAPID key pair: the public key into .iiziPush, the private key into this machine's secrets store when the page is saved with OK");
		generateButton.addListener(SWT.Selection, (e) -> generateVapidKeys());
		removePrivateKeyButton = new Button(secretsGroup, SWT.PUSH);
		removePrivateKeyButton.setText("Remove");
		removePrivateKeyButton.setToolTipText("Removes the VAPID private key from this machine's secrets store now (not undoable); the public key stays");
		removePrivateKeyButton.addListener(SWT.Selection, (e) -> removeSecret("VPrivKey", "VAPID private key", "VAPID"));

		new Label(secretsGroup, 0).setText("Firebase service account:");
		serviceAccountLabel = new Label(secretsGroup, 0);
		serviceAccountLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		importButton = new Button(secretsGroup, SWT.PUSH);
		importButton.setText("&Import...");
		importButton.setToolTipText("Imports a service-account JSON downloaded from the Firebase Console into this machine's secrets store when the page is saved with OK; fills the Project ID when it is empty");
		importButton.addListener(SWT.Selection, (e) -> importServiceAccount());
		removeServiceAccountButton = new Button(secretsGroup, SWT.PUSH);
		removeServiceAccountButton.setText("Remove");
		removeServiceAccountButton.setToolTipText("Removes the Firebase service account from this machine's secrets store now (not undoable); the Project ID stays");
		removeServiceAccountButton.addListener(SWT.Selection, (e) -> removeSecret("fcmServiceAccount", "Firebase service account", "FCM"));

		Label note = new Label(secretsGroup, SWT.WRAP);
		note.setText("Undo reverts the public key and this page, not the secrets store: the store keeps what was last saved with OK, and Remove takes a secret out of it at once. A production server needs the application's secrets in its own store (iizi-secrets export / import).");
		GridData noteData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		noteData.horizontalSpan = 4;
		// The width hint makes the long note wrap instead of widening the page.
		noteData.widthHint = s*60;
		note.setLayoutData(noteData);

		updateSecretsState();
	}

	private void updateSecretsState() {
		// This can be called from verify events at any time, including before the group exists or
		// after disabling has disposed it.
		if (secretsGroup == null || secretsGroup.isDisposed() || pushProps == null)
    		return;
		
		privateKeyLabel.setText(describeSecret("VPrivKey"));
		serviceAccountLabel.setText(describeSecret("fcmServiceAccount"));

		// Without a secrets key (no App ID) there is no place to store anything
		boolean keyLocated = pushProps.getSecretsKey("VPrivKey") != null;
		generateButton.setEnabled(keyLocated);
		importButton.setEnabled(keyLocated);
		
		// Remove only where there is something to remove
		removePrivateKeyButton.setEnabled(keyLocated && isSecretSet("VPrivKey"));
		removeServiceAccountButton.setEnabled(keyLocated && isSecretSet("fcmServiceAccount"));
		
		secretsGroup.layout(true, true);
	}

	private boolean isSecretSet(String prop) {
		// A secret counts as set when the page's prop holds a non-empty string; a missing prop
		// reads as the empty default.
		return !pushProps.getString(prop, "").isEmpty();
	}

	/**
	 * Combines the page value with the store's contents, giving one of five texts: no key, set and
	 * stored, set and pending OK, stored but not loaded, or missing; a store that throws counts as
	 * not containing the key.
	 */
	private String describeSecret(String prop) {
		String key = pushProps.getSecretsKey(prop);
		if (key == null)
			return "the App ID must be set (Module App page) before a secret can be stored";
		
		boolean isSet = isSecretSet(prop);
		boolean inStore;
		try {
			inStore = SecretsStores.get().has(key);
		} catch (RuntimeException e) {
			inStore = false;
		}
		if (isSet)
			return (inStore ? "in this machine's secrets store" : "stored in this machine's secrets store when you press OK") + " (" + key + ")";
		if (inStore)
			return "in this machine's secrets store but not loaded by this page: press Cancel and open the page again (" + key + ")";
		return "missing from this machine's secrets store (" + key + ")";
	}

	private void generateVapidKeys() {
		String title = "Generate VAPID key pair";
		// Confirmation is asked only when a public key is already present, because replacing it
		// ends the existing browser subscriptions.
		if (!pushProps.getString("VPubKey", "").trim().isEmpty()
				&& !MessageDialog.openConfirm(getShell(), title, "A VAPID key pair exists. Every Browser subscription bound to the current public key stops receiving once the new pair is saved and deployed: those Browsers must subscribe again.\n\nGenerate a new pair?"))
			return;
		
		String[] keys = VAPIDKeys.generateKeys();
		// keys[0] goes into the plain VPubKey prop and keys[1] into the secret VPrivKey prop, both
		// in a single undo step.
		if (applySecretChanges(title, "VPubKey", keys[0], "VPrivKey", keys[1]))
			MessageDialog.openInformation(getShell(), title, "A new VAPID key pair was generated. The public key is in .iiziPush; the private key goes into this machine's secrets store when you press OK.");
	}

	private void importServiceAccount() {
		String title = "Import Firebase service account";
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
		dialog.setText("Firebase service-account JSON (Project settings > Service accounts > Generate new private key)");
		dialog.setFilterExtensions(new String[] { "*.json", "*.*" });
		String path = dialog.open();
		// A null path means the dialog was cancelled.
		if (path == null)
			return;
		
		String json;
		try {
			json = Files.readString(Path.of(path), StandardCharsets.UTF_8);
		} catch (IOException | RuntimeException e) {
			MessageDialog.openError(getShell(), title, "The file cannot be read (" + e.getClass().getSimpleName() + ").");
			return;
		}
		
		// The type is checked first, then the presence of the fields that make it a usable key
		// file.
		if (!PushKeyFiles.isServiceAccount(json)) {
			MessageDialog.openError(getShell(), title, "The file is not a Google service-account key file (\"type\" is not \"service_account\").");
			return;
		}
		
		JSONObject account = new JSONObject(json);
		if (!account.has("client_email") || !account.has("private_key")) {
			MessageDialog.openError(getShell(), title, "The file must carry \"client_email\" and \"private_key\" - this looks like a different Google JSON file.");
			return;
		}
		
		// The Project ID is filled from the file only when it is still empty
		String projectID = account.optString("project_id", null);
		// Example: with project_id "demo" in the file and fcmProject blank, both props are set; if
		// fcmProject already holds a value, prop1 is passed as null and only the secret changes.
		boolean fillProject = projectID != null && !projectID.isBlank() && pushProps.getString("fcmProject", "").isBlank();
		
		if (applySecretChanges(title, fillProject ? "fcmProject" : null, projectID, "fcmServiceAccount", json))
			MessageDialog.openInformation(getShell(), title, "The service account goes into this machine's secrets store when you press OK"
					+ (fillProject ? "; the Project ID was set to \"" + projectID + "\"." : ".")
					+ "\n\nThe downloaded file is still where the Browser put it:\n" + path
					+ "\n\nDelete it: the secrets store is now its only place.");
	}

	private void removeSecret(String prop, String name, String feature) {
		String title = "Remove " + name;
		String key = pushProps.getSecretsKey(prop);
		// A null key means no App ID, so there is nothing to remove; a cancelled confirmation also
		// returns here.
		if (key == null || !MessageDialog.openConfirm(getShell(), title, "Remove the " + name + " from this machine's secrets store now?\n\nThis cannot be undone. A server whose store lacks it has " + feature + " off for this application."))
			return;

		try {
			ISecretsStore store = SecretsStores.get();
			// A writable store drops the entry and flushes at once; a read-only store keeps it,
			// but the page value is still cleared below.
			if (!store.isReadOnly()) {
				store.remove(key);
				SecretsLifecycle.flush();
			}
			else
				MessageDialog.openWarning(getShell(), title, "This machine's secrets store is read-only: the entry stays in it; the page forgets the value.");
		} catch (RuntimeException e) {
			MessageDialog.openError(getShell(), title, "The secrets store refused the removal (" + e.getClass().getName() + ").");
			// When the store throws, the page value is left as it was.
			return;
		}
		// Clears the page's value of the secret
		applySecretChanges(title, null, null, prop, null);
	}

	// Applies at most two props in one recorded step, so Undo gets it back as a unit
	private boolean applySecretChanges(String title, String prop1, String value1, String prop2, String value2) {
		// The operation joins the editor controller's undo history, so one Undo reverts both props
		// together.
		ComplexOperation operation = new ComplexOperation(title, null, editorController.getUndoRedo());
		try {
			if (prop1 != null)
				setStringProp(operation, prop1, value1, false);
			setStringProp(operation, prop2, value2, true);
		} catch (PropValidateException e) {
			ILog.SEVERE(getClass(), title + " failed (" + e.getClass().getName() + ")");
			return false;
		}

		// A non-null result is the failure message; the secrets status is refreshed either way so
		// that it reflects what was applied.
		String failed = PropHelper.executeOperation(getShell(), operation);
		updateSecretsState();
		if (failed != null) {
			MessageDialog.openError(getShell(), title, failed);
			return false;
		}
		return true;
	}

	// A null value removes a plain prop; a secret prop is then kept empty, marked as secret
	private void setStringProp(ComplexOperation operation, String prop, String value, boolean isSecret) throws PropValidateException {
		// Removing any existing prop first keeps a single entry per name.
		Atom atom = Atom.get(prop);
		GProp old = pushProps.getProp(atom);
		if (old != null)
			operation.removeProp(old);
		// Example: removeSecret passes null for a secret, leaving an empty secret StringProp, so
		// isSecretSet then reports false.
		if (value != null || isSecret) {
			StringProp newProp = value == null ? new StringProp(atom) : new StringProp(atom, value);
			if (isSecret)
				newProp.setPropSecret(true);
			operation.addProp(pushProps, newProp);
		}
	}

	private void updateMinSize() {
		if (scrolledComposite != null) {
			// The minimum size is the page's preferred size, so scrollbars appear once the content
			// outgrows the view.
			scrolledComposite.setMinSize(pageComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			getShell().layout(true);
		}
	}
	
	private void refreshErrors() {
		if (errorsComposite == null || errorsComposite.isDisposed())
			return;
		ArrayList<PropErrorItemOrigin> errors = new ArrayList<>();
		// A disabled page always shows an empty error list.
		if (pushEnabled && pushProps != null)
			pushProps.getErroredPropItems(errors, true);
		boolean noErrors = errors.isEmpty();
		errorsComposite.setVisible(!noErrors);
		((GridData) errorsComposite.getLayoutData()).exclude = noErrors;
		// Widgets are rebuilt only when the list changes, since verify events arrive often.
		if (!errors.equals(lastErrors)) {
			lastErrors = errors;
			for (Control c: errorsComposite.getChildren())
				c.dispose();
			pushProps.getDesigner().appendTooltipPropErrors(errorsComposite);
			// The grandparent is the page container holding the editor panel, so the whole page is
			// laid out again.
			errorsComposite.getParent().getParent().layout(true, true);
			updateMinSize();
		}
	}

	@Override
	public void onEvent(GEvent event) {
		// Only verify events matter; the refresh is queued with a verification of propsContainer
		// instead of running inline.
		if (event.isVerifyEvent())
			PropHelper.queueVerify(propsContainer, () -> {
				refreshErrors();
				updateSecretsState(); // A changed App ID moves every secret to another store key
			});
	}

}
