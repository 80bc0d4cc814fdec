/*
 * Creates a plain folder inside a module folder. The page offers the locations, and performFinish
 * creates the folder there through Activator.prepareFolder.
 */
package com.zaltenex.project;

import com.zaltenex.Activator;
import com.zaltenex.prop.DesignerProp;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Create a folder in a module folder (the one of the selection, else the panel folder).
 */
public class NewFolderWizard extends NewWizard {
	private NewWizardPage page;

	public NewFolderWizard() {
		super("New Folder","new_folder.png");
	}

	@Override
	protected void addWizardPages() {
		Object o=selection.getFirstElement();
		ModuleFolder mf=o instanceof DesignerProp d ? d.getFolder() : null;
		// Falls back to the panel module folder when the selection has no module folder or belongs
		// to another module than the wizard's.
		if (mf==null || mf.getModuleModel()!=model) mf=model.getPanelModuleFolder();
		addPage(page=new NewWizardPage(this,NewFolderWizard.class.getName()+".page1","New Folder","Enter the folder name and select its location.",mf,mf.getContainer(),false));
	}

	@Override
	public boolean performFinish() {
		// The trimmed name is resolved inside the location chosen on the page; returning false
		// keeps the wizard open after the error dialog.
		IFolder folder=page.getLocation().getIFolder().getFolder(page.getFileName());
		try {
			Activator.prepareFolder(folder,new NullProgressMonitor());
			return true;
		}
		catch (CoreException e) {
			Activator.openError(getShell(),getWindowTitle(),e);
			return false;
		}
	}
}
