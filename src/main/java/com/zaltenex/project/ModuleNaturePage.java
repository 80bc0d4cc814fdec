/*
 * Describes in a wrapped label what turning a Java project into a module project adds, and then
 * does it. createControl builds that text from the module folder names and checks the project. It
 * sets an error and blocks completion when the project lacks the Java nature, already has the
 * module nature, or cannot be read. createNature later hands the project and plug-ins to
 * ModuleNature.associateNature, unless the monitor is already cancelled.
 */
package com.zaltenex.project;

import com.zaltenex.ApplicationUI;
import com.zaltenex.java.JavaHelper;
import com.zaltenex.plugin.PluginDescriptor;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The page adding the module nature to a Java project: it tells what is added and adds it.
 */
public class ModuleNaturePage extends WizardPage {
	private final IProject project;
	private final PluginDescriptor[] plugins;

	/**
	 * @param plugins the plug-ins whose module folders are created too, or null
	 */
	public ModuleNaturePage(IProject project,PluginDescriptor[] plugins) {
		super(ModuleNaturePage.class.getName());
		this.project=project;
		this.plugins=plugins;
		setTitle("Module Nature");
		setDescription("Make the Java project '"+project.getName()+"' a module project.");
	}

	@Override
	public void createControl(Composite parent) {
		Composite c=new Composite(parent,SWT.NONE);
		int s=ApplicationUI.getInstance().s10();
		GridLayout layout=new GridLayout();
		layout.marginWidth=layout.marginHeight=s;
		c.setLayout(layout);
		StringBuilder b=new StringBuilder("The following is added to project '").append(project.getName()).append("':\n\n");
		b.append("  - the module folders ").append(ModuleModel.MODULE_FOLDER).append("/{");
		// The comma goes before every folder but the one with ordinal 0, so three folders a, b, c
		// print as {a, b, c}.
		for (Folder f : Folder.values()) b.append(f.ordinal()>0 ? ", " : "").append(f.folderName);
		b.append("}\n  - the runtime libraries to the Java build path\n  - the module nature\n\nThe project is then closed and opened again.");
		Label l=new Label(c,SWT.WRAP);
		l.setText(b.toString());
		l.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false));
		setControl(c);
		String error=null;
		try {
			if (!JavaHelper.hasJavaNature(project)) error="The project is not a Java project";
			else if (ModuleNature.hasModuleNature(project)) error="The project is a module project already";
		}
		catch (CoreException e) {
			// A CoreException from either nature check is reported as the project not being open.
			error="The project is not open: "+e.getMessage();
		}
		setErrorMessage(error);
		// The page is complete only when both checks passed, so any error keeps Finish disabled.
		setPageComplete(error==null);
	}

	/** Add the module nature (folders, class path container, nature) to the project. */
	public void createNature(IProgressMonitor monitor) throws CoreException, InterruptedException {
		// Cancellation is checked before anything is changed and is reported as an
		// InterruptedException.
		if (monitor.isCanceled()) throw new InterruptedException();
		ModuleNature.associateNature(project,plugins,monitor);
	}
}
