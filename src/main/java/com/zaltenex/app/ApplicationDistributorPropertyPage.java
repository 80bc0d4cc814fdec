/*
 * Shows and edits the distribution settings of the module project that holds the selected element.
 * They are loaded from the .iiziApp file at the project root, or start as a new set when that file
 * is absent. createContents builds a property editor on them and verifies them again on each
 * verify event. performOk writes them back, but skips the write when the loaded settings still
 * equal the copy taken at load time.
 */
package com.zaltenex.app;

import com.zaltenex.Activator;
import com.zaltenex.app.prop.AppDistributionProps;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.prop.StandaloneEditorController;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

import org.eclipse.core.resources.IFile;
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
 * The property page of the distribution of the application of a module project (file .iiziApp):
 * the settings are verified as they are edited; OK saves them when they changed.
 */
public class ApplicationDistributorPropertyPage extends PropertyPage {
	/** The file of the distribution settings, at the project root. */
	static final String FILE=".iiziApp";
	private IFile file;
	/**
	 * saved is the copy taken right after loading and stays null for a new set. props stays null
	 * when no editor was built.
	 */
	private AppDistributionProps props, saved;

	@Override
	protected Control createContents(Composite parent) {
		noDefaultAndApplyButton();
		Composite c=new Composite(parent,SWT.NONE);
		GridLayout layout=new GridLayout();
		layout.marginWidth=layout.marginHeight=0;
		c.setLayout(layout);
		IResource r=Platform.getAdapterManager().getAdapter(getElement(),IResource.class);
		ModuleModel model=r!=null ? ProjectManager.getInstance().getModuleModel(r.getProject()) : null;
		if (model==null) {
			new Label(c,SWT.NONE).setText("The module of the project is not loaded.");
			return c;
		}
		file=model.getProject().getFile(FILE);
		try {
			if (file.exists()) {
				PropCnr p=Activator.loadPropertiesFile(file);
				// A file that loads as another kind of container is reported like a read failure.
				if (!(p instanceof AppDistributionProps a)) throw new CoreException(Activator.createErrorStatus("'"+file.getFullPath()+"' holds no application distribution but "+p.getClass().getName(),null));
				props=a;
				props.setLoadedFile(file);
				saved=props.clone();
			}
			else props=new AppDistributionProps(Atom.get("appDistribution"));
		}
		catch (CoreException e) {
			Activator.openError(getShell(),"Application distribution",e);
			new Label(c,SWT.NONE).setText("The application distribution file cannot be read.");
			// With props null, performOk does nothing, so an unreadable file is never overwritten
			// by OK.
			props=null;
			return c;
		}
		props.setModule(model);
		PropertyEditor pe=new PropertyEditor(new StandaloneEditorController(getShell(),model),c,Activator.setupAppDist,false,false,"Application distribution");
		pe.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		pe.setEditedProperties(new PropCnr[] { props });
		// Only verify events trigger a check; the call below verifies once up front so problems
		// show before any edit.
		props.addPropListener(e->{
			if (e.isVerifyEvent()) PropHelper.doVerify(props);
		});
		PropHelper.doVerify(props);
		return c;
	}

	@Override
	public boolean performOk() {
		// A new set has no saved copy, so OK writes the file even when nothing was edited.
		if (props==null || (saved!=null && props.equalsTree(saved))) return true;
		try {
			Activator.savePropertiesFile(props,file,null);
			return true;
		}
		catch (CoreException e) {
			Activator.openError(getShell(),"Save the application distribution",e);
			return false;
		}
	}
}
