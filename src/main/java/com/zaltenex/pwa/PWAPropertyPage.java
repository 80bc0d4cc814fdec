/*
 * Finds the module of the resource the page was opened on and edits a clone of its module app,
 * parented to a standalone root, in a property editor. The live module app stays untouched until
 * OK. performOk compares the edited tree with the live app. Only when they differ does it copy the
 * changed children across and flush the module settings. createContents sets the fields that
 * performOk and dispose read. When no module app is found they stay null, and OK writes nothing.
 */
package com.zaltenex.pwa;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.prop.StandaloneEditorController;
import com.zaltenex.prop.StandalonePageRoot;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ModuleApp;
import com.galvedor.prop.PropCnr;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * The Progressive Web App settings of a module app (name, icons, colours of the installed app): a copy of the module
 * app is edited, and OK writes what changed into the module's settings.
 */
public class PWAPropertyPage extends PropertyPage
{
	public static final String ID = PWAPropertyPage.class.getName();

	private ModuleModel moduleModel;
	private ModuleApp moduleApp;
	private PropCnr edited;
	private StandalonePageRoot root;

	@Override
	protected Control createContents(Composite parent)
	{
		// The page has only OK and Cancel. Changes are applied in performOk alone.
		noDefaultAndApplyButton();
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = layout.marginHeight = 0;
		container.setLayout(layout);
		// Adapting the element to a resource and taking its project finds the module whether the
		// page was opened on the project or on a resource inside it.
		IResource resource = Platform.getAdapterManager().getAdapter(getElement(), IResource.class);
		moduleModel = resource != null ? ProjectManager.getInstance().getModuleModel(resource.getProject()) : null;
		moduleApp = moduleModel != null && moduleModel.getSettings() != null ? moduleModel.getSettings().getModuleApp() : null;
		// edited stays null on this path, so performOk returns true without writing anything.
		if (moduleApp == null) {
			new Label(container, SWT.NONE).setText("The Module App is not properly loaded and registered.");
			return container;
		}
		try {
			// Editing a clone means Cancel only has to drop it. The live module app changes only
			// in performOk.
			edited = moduleApp.clone();
		}
		catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
		root = new StandalonePageRoot();
		// The standalone root parents the clone while it is edited and is disposed with the page.
		root.addProp2(edited);
		try {
			PropertyEditor propertyEditor = new PropertyEditor(new StandaloneEditorController(getShell(), moduleModel), container, Activator.setupPWA, false, false,
				null, 2048, 0);
			propertyEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			propertyEditor.setTitle(ApplicationUI.getInstance().getImage("pwa.png"), "Progressive Web App");
			propertyEditor.setEditedPropertiesForPopupWindows(new PropCnr[] { edited });
		}
		catch (Exception e) {
			throw new InternalError("Cannot create properties", e);
		}
		return container;
	}

	@Override
	public boolean performOk()
	{
		// An unchanged tree writes nothing and leaves the settings file alone.
		if (edited == null || edited.equalsTree(moduleApp))
			return true;
		// Copying only the changed children keeps the live app's unchanged child objects in place.
		copyChanges(edited, moduleApp);
		// flushSettings returns its failure instead of throwing it. Returning false keeps the
		// dialog open after the error is shown.
		CoreException e = moduleModel.flushSettings();
		if (e != null) {
			Activator.openError(getShell(), "Save PWA settings", e);
			return false;
		}
		return true;
	}

	/**
	 * Makes the children of a container like those of another: children missing in the source are removed, those that
	 * differ or are new are replaced by copies; equal ones stay untouched.
	 */
	static void copyChanges(PropCnr from, PropCnr to)
	{
		// First pass, keyed by atom: remove every target child that the source no longer has.
		for (GProp<?> p : to.getProps())
			if (from.getProp(p.getPropAtom()) == null)
				to.removeProp2(p.getPropAtom());
		// Second pass adds new children and replaces changed ones. Example: target a, b and source
		// b', c. a was removed above, b is replaced if b' differs from it, and c is added.
		for (GProp<?> p : from.getProps()) {
			GProp<?> old = to.getProp(p.getPropAtom());
			if (old == null || !same(old, p))
				try {
					// A clone is stored, so the live app never shares a child with the edited copy
					// that the root disposes.
					to.setProp2(p.clone());
				}
				catch (CloneNotSupportedException e) {
					throw new InternalError(e);
				}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static boolean same(GProp a, GProp b)
	{
		// Different classes never count as the same, so a child whose type changed is always
		// replaced.
		if (a.getClass() != b.getClass())
			return false;
		if (a instanceof PropCnr ca)
			return ca.equalsTree((PropCnr) b);
		// Leaf values are compared by their element text. Two null texts count as equal.
		String x = a.toElementString(a.getPropValue()), y = b.toElementString(b.getPropValue());
		return x == null ? y == null : x.equals(y);
	}

	@Override
	public void dispose()
	{
		// root is null when only the error label was shown.
		if (root != null)
			root.dispose();
		super.dispose();
	}
}
