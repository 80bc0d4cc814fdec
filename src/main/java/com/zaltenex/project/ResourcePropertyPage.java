/*
 * Edits a module folder's settings container directly inside the module tree, then saves it to the
 * folder settings file on OK or restores the earlier state on Cancel. createContents finds the
 * folder container from the adapted resource, snapshots its settings by cloning them (or adds an
 * empty settings container), and gives the live container to a PropertyEditor. isChanged compares
 * the live tree with the snapshot. Both performOk and performCancel do nothing unless it reports a
 * change, and both rely on the fields set by createContents.
 */
package com.zaltenex.project;

import com.zaltenex.Activator;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.EditorFolderSettingsProp;
import com.zaltenex.prop.FolderPropCnr;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.prop.PropertyEditorSetup;
import com.zaltenex.prop.StandaloneEditorController;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

import org.eclipse.core.resources.IFolder;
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
 * The property page of a folder of a module folder: its settings (e.g. the themes of the panels
 * below it), kept in the file {@link ModuleModel#FOLDER_SETTINGS_FILE} of the folder. They are
 * edited in the module tree; OK saves them, Cancel takes the changes back.
 */
public class ResourcePropertyPage extends PropertyPage {
	private FolderPropCnr folder;
	/**
	 * settings is the live container the editor changes in place; saved is a clone taken before
	 * editing, null when the folder had no settings.
	 */
	private EditorFolderSettingsProp settings, saved;

	@Override
	protected Control createContents(Composite parent) {
		noDefaultAndApplyButton();
		Composite c=new Composite(parent,SWT.NONE);
		GridLayout layout=new GridLayout();
		layout.marginWidth=layout.marginHeight=0;
		c.setLayout(layout);
		IResource r=Platform.getAdapterManager().getAdapter(getElement(),IResource.class);
		DesignerProp d=r instanceof IFolder ? DesignerProp.getInstance(r) : null;
		folder=d!=null && d.getPropCnr() instanceof FolderPropCnr f ? f : null;
		ModuleFolder mf=d!=null ? d.getFolder() : null;
		PropertyEditorSetup setup=mf!=null ? mf.getFolderSettingsSetup() : null;
		if (folder==null || setup==null) {
			new Label(c,SWT.NONE).setText(folder==null ? "The folder is not a folder of a loaded module." : "The folders of '"+mf.title+"' have no settings.");
			// Clearing folder when only the setup is missing makes isChanged false, so OK and
			// Cancel touch nothing.
			folder=null;
			return c;
		}
		settings=folder.getSettings();
		try {
			saved=settings!=null ? (EditorFolderSettingsProp)settings.clone() : null;
		}
		catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
		// A new settings container goes into the tree at once so the editor has something to edit.
		if (settings==null) folder.addProp2(settings=new EditorFolderSettingsProp(Atom.SETTINGS));
		PropertyEditor pe=new PropertyEditor(new StandaloneEditorController(getShell(),d.getModel()),c,setup,false,false,"Folder settings");
		pe.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		pe.setEditedProperties(new PropCnr[] { settings });
		return c;
	}

	private boolean isChanged() {
		// A disposed settings container counts as unchanged; with no snapshot, live settings
		// always count as changed.
		return folder!=null && !settings.isDisposed() && (saved==null || !settings.equalsTree(saved));
	}

	@Override
	public boolean performOk() {
		if (!isChanged()) return true;
		try {
			Activator.savePropertiesFile(settings,folder.getIFolder().getFile(ModuleModel.FOLDER_SETTINGS_FILE),null);
			return true;
		}
		catch (CoreException e) {
			Activator.openError(getShell(),"Save the folder settings",e);
			// Returning false keeps the page open after a failed save.
			return false;
		}
	}

	@Override
	public boolean performCancel() {
		if (isChanged()) {
			if (saved!=null) folder.setProp2(saved);
			else folder.removeProp2(Atom.SETTINGS);
		}
		return true;
	}
}
