/*
 * Edits the module application held in a project's module settings as a property page.
 * createContents finds the project's model, clones the application as a snapshot, and gives the
 * live application to a property editor, so edits go straight into the model's tree. performOk
 * writes the settings file only when the tree differs from the snapshot. performCancel puts the
 * snapshot back into the application's parent.
 */
package com.zaltenex.project;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.prop.StandaloneEditorController;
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
 * The property page of the application of a module project (its settings, file .iiziModule): the
 * application is edited in the module tree; OK saves the settings, Cancel takes the changes back.
 */
public class ModuleAppPropertyPage extends PropertyPage {
	private ModuleModel model;
	/**
	 * app is edited in place; saved is the snapshot used both to detect changes and to restore
	 * them on cancel.
	 */
	private ModuleApp app, saved;

	@Override
	protected Control createContents(Composite parent) {
		noDefaultAndApplyButton();
		Composite c=new Composite(parent,SWT.NONE);
		GridLayout layout=new GridLayout();
		layout.marginWidth=layout.marginHeight=0;
		c.setLayout(layout);
		IResource r=Platform.getAdapterManager().getAdapter(getElement(),IResource.class);
		model=r!=null ? ProjectManager.getInstance().getModuleModel(r.getProject()) : null;
		// With no model, or a model still loading, app stays null, and performOk and performCancel
		// then change nothing.
		app=model!=null && model.hasCompletedLoading() ? model.getSettings().getModuleApp() : null;
		if (app==null) {
			new Label(c,SWT.NONE).setText("The module of the project is not loaded.");
			return c;
		}
		try {
			saved=(ModuleApp)app.clone();
		}
		catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
		PropertyEditor pe=new PropertyEditor(new StandaloneEditorController(getShell(),model),c,Activator.setupModuleApp,false,false,"Module application");
		pe.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		pe.setEditedProperties(new PropCnr[] { app });
		return c;
	}

	@Override
	public boolean performOk() {
		if (app==null || app.isDisposed() || app.equalsTree(saved)) return true;
		CoreException e=model.flushSettings();
		if (e!=null) {
			Activator.openError(getShell(),"Save the module settings",e);
			// Returning false keeps the dialog open after a failed save.
			return false;
		}
		return true;
	}

	@Override
	public boolean performCancel() {
		// The edit is undone by setting the unedited clone into the parent; a disposed or detached
		// application is left alone.
		if (app!=null && !app.isDisposed() && !app.equalsTree(saved) && app.getParent()!=null) app.getParent().setProp2(saved);
		return true;
	}
}
