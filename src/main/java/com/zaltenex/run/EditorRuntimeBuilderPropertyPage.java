/*
 * Shows the runtime builder settings on the property page of the settings file or of its project.
 * The page loads the file or, when the file is missing, makes new settings under a standalone
 * root, and edits them in a property editor. It listens to the settings tree. After each verify
 * event it queues a verification whose callback shows the first error as the page's error message.
 * OK saves the settings unless a loaded file is unchanged, so a new file is always written.
 * dispose removes the listener and disposes the root.
 */
package com.zaltenex.run;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.color.DesignerPalette;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.prop.StandaloneEditorController;
import com.zaltenex.prop.StandalonePageRoot;
import com.zaltenex.run.prop.EditorRuntimeBuilderProps;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItemOrigin;

import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * The iiziRun Builder settings ({@code .iiziRun} of a module project) on the property page of the file or of the
 * project; a missing file is created on OK.
 */
public class EditorRuntimeBuilderPropertyPage extends PropertyPage implements EventListener
{
	public static final String ID = EditorRuntimeBuilderPropertyPage.class.getName();

	private IFile file;
	private EditorRuntimeBuilderProps props, savedProps;
	private PropCnr root;

	@Override
	protected Control createContents(Composite parent)
	{
		// Only OK and Cancel are shown. Saving happens in performOk alone.
		noDefaultAndApplyButton();
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = layout.marginHeight = 0;
		container.setLayout(layout);
		IResource resource = Platform.getAdapterManager().getAdapter(getElement(), IResource.class);
		ModuleModel moduleModel = resource != null ? ProjectManager.getInstance().getModuleModel(resource.getProject()) : null;
		if (moduleModel == null) {
			new Label(container, SWT.NONE).setText("The Module App is not properly loaded and registered.");
			return container;
		}
		// resource is non-null here, because the module was found through it. On a project page
		// the file is a .iiziRun at the project root, which may not exist yet.
		file = resource instanceof IFile f ? f : resource.getProject().getFile(".iiziRun");
		// May be null when the builder plug-in is absent. The settings are then still loaded and
		// edited, and a warning is shown below.
		IRuntimeBuilder builder = Activator.getRuntimeCreation();
		try {
			if (file.exists()) {
				props = RuntimeBuilderLauncher.loadForBuild(file, moduleModel, builder);
				// This snapshot lets performOk skip writing when nothing changed. For a new file
				// savedProps stays null, so OK always writes it.
				savedProps = props.clone();
			}
			else {
				props = new EditorRuntimeBuilderProps(Atom.get("run"));
				props.setup(moduleModel, builder);
				new StandalonePageRoot().addProp2(props);
				DesignerPalette.install();
			}
		}
		catch (CoreException e) {
			// props stays null after a failed load, so performOk returns true without saving.
			new Label(container, SWT.NONE).setText("Failed loading the iiziRun Builder settings file.");
			Activator.openError(getShell(), "iiziRun Builder settings file error", e);
			return container;
		}
		// For a loaded file, the root is whatever parent loadForBuild gave the settings.
		root = props.getParent();
		if (builder == null)
			setMessage("The iiziRun Builder plug-in is not installed: the settings can be edited, not built.", IMessageProvider.WARNING);
		try {
			PropertyEditor propertyEditor = new PropertyEditor(new StandaloneEditorController(getShell(), moduleModel), container, Activator.setupRuntimeBuilder,
				false, false, null, 2048, 0);
			propertyEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			propertyEditor.setTitle(ApplicationUI.getInstance().getImage("iizirun.png"), "iiziRun Builder settings");
			propertyEditor.setEditedPropertiesForPopupWindows(new PropCnr[] { props });
		}
		catch (Exception e) {
			throw new InternalError("Cannot create properties", e);
		}
		// Added after the editor is built and removed in dispose.
		root.addPropListener(this);
		// Queues a first verification, so existing errors show as soon as the page opens.
		PropHelper.queueVerify(root, this::showErrors);
		return container;
	}

	/** Shows the first error of the settings (and how many there are) as the page's error message. */
	private void showErrors()
	{
		// The queued callback may run after the page is closed or when no settings were loaded, so
		// it returns then.
		if (getControl() == null || getControl().isDisposed() || props == null)
			return;
		ArrayList<PropErrorItemOrigin> errors = new ArrayList<>();
		props.getErroredPropItems(errors, true);
		// Example: three errors show as "Name: message (and 2 more)". No errors clear the message.
		setErrorMessage(errors.isEmpty() ? null
			: errors.get(0).prop().getPropName() + ": " + errors.get(0).item().getMessage() + (errors.size() > 1 ? " (and " + (errors.size() - 1) + " more)" : ""));
	}

	@Override
	public void onEvent(GEvent event)
	{
		// Only verify events queue a new check. Each check ends by updating the error message.
		if (event.isVerifyEvent())
			PropHelper.queueVerify(root, this::showErrors);
	}

	@Override
	public boolean performOk()
	{
		// && binds first: a new file (savedProps null) is always saved, and a loaded one only when
		// its tree differs from the snapshot.
		if (props == null || savedProps != null && props.equalsTree(savedProps))
			return true;
		try {
			Activator.savePropertiesFile(props, file, new NullProgressMonitor());
		}
		catch (CoreException e) {
			Activator.openError(getShell(), "Save iiziRun Builder settings", e);
			// Returning false keeps the page open after the save error has been shown.
			return false;
		}
		return true;
	}

	@Override
	public void dispose()
	{
		// root is null when the module was missing or loading failed.
		if (root != null) {
			root.removePropListener(this);
			root.dispose();
		}
		super.dispose();
	}
}
