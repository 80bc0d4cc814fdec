package com.zaltenex.project;

import com.zaltenex.Activator;
import com.zaltenex.ImageRegistry;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.FolderPropCnr;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * The base of the wizards creating a module file (panel, VirtualSpace, text table ...): a
 * {@link NewWizardPage} takes the name and the folder, and {@link #createNewFile} writes the file
 * holding the data container; the module then loads it into its tree.
 */
public abstract class NewWizard extends Wizard implements INewWizard {
	/** The module of the selection the wizard is opened on (else the first module), or null. */
	protected ModuleModel model;
	IStructuredSelection selection=StructuredSelection.EMPTY;
	private NewWizardPage page;

	/**
	 * @param title     the title of the wizard window
	 * @param imageName the name of the banner image (below icons/large/)
	 */
	protected NewWizard(String title,String imageName) {
		setWindowTitle(title);
		setDefaultPageImageDescriptor(ImageRegistry.getInstance().get("large/"+imageName));
		setNeedsProgressMonitor(true);
		IProject p=PlatformUI.isWorkbenchRunning() && PlatformUI.getWorkbench().getActiveWorkbenchWindow()!=null ? Activator.getSelectedProject() : null;
		ModuleModel m=p!=null ? ProjectManager.getInstance().getModuleModel(p) : null;
		model=m!=null ? m : ProjectManager.getInstance().getFirstModuleModelProject();
	}

	@Override
	public void init(IWorkbench workbench,IStructuredSelection selection) {
		if (selection==null) return;
		this.selection=selection;
		ModuleModel m=ProjectManager.getInstance().getModuleModel(Activator.getSelectedProject(selection));
		if (m!=null) model=m;
	}

	/**
	 * The pages are only made while the plug-in is enabled and a module project is loaded; else the
	 * wizard refuses before any page is made.
	 */
	@Override
	public final void addPages() {
		if (Activator.checkEnabledOrStarting(getShell(),this)!=1) return;
		if (model!=null) {
			addWizardPages();
			return;
		}
		Shell shell=getShell();
		shell.getDisplay().asyncExec(() -> {
			Activator.openError(shell,getWindowTitle(),"A module project is needed: create one first with New > Module Project.");
			dispose();
			shell.close();
		});
	}

	/** Add the pages of the wizard (the plug-in is enabled); none here. */
	protected void addWizardPages() {
	}

	void setNamePage(NewWizardPage page) {
		if (this.page==null) this.page=page;
	}

	/** Create the file in the folder and with the name of the page. */
	protected DesignerProp createNewFile(PropCnr data) {
		return createNewFile(data,null,true);
	}

	/**
	 * Create the file holding the data container, in the folder chosen on the page.
	 *
	 * @param name     the name of the file without extension, null for the name entered on the page
	 * @param forceNew false to take the existing file of the name instead of failing
	 * @return the designer of the file, null when it could not be created (the error is shown)
	 */
	protected DesignerProp createNewFile(PropCnr data,String name,boolean forceNew) {
		FolderPropCnr location=page.getLocation();
		IFolder folder=location.getIFolder();
		String fileName=name!=null ? name : page.getFileName();
		String ext=page.moduleFolder.extension;
		IFile file=folder.getFile(ext!=null ? fileName+'.'+ext : fileName);
		if (file.exists()) {
			DesignerProp d=forceNew ? null : DesignerProp.getInstance(file);
			if (d==null) Activator.openError(getShell(),getWindowTitle(),"The file '"+file.getFullPath()+"' exists already.");
			return d;
		}
		try {
			data.renameProp(Atom.DATA_CONTAINER);
			Activator.savePropertiesFile(data,file,new NullProgressMonitor());
		}
		catch (CoreException e) {
			Activator.openError(getShell(),getWindowTitle(),e);
			return null;
		}
		catch (PropException e) {
			Activator.openError(getShell(),getWindowTitle(),"The file '"+fileName+"' cannot be created.",e);
			return null;
		}
		DesignerProp d=DesignerProp.getInstance(file);
		if (d!=null) return d;
		FilePropCnr cnr=new FilePropCnr(Atom.get(fileName),file);
		cnr.addProp2(data);
		return cnr.getDesigner();
	}
}
