package com.zaltenex.project;

import com.zaltenex.ApplicationUI;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

/**
 * The first page of the New Module Project wizard (also a page of the setup wizard): the project
 * name and whether text tables are created.
 */
public class NewModuleProjectWizardStartupPage1 extends WizardPage {
	/** Whether text tables are created (the second page then asks for them). */
	public boolean useTextTables=true;
	private final int pageWidth;
	private final Runnable finishWithoutProject;
	private Text nameText;
	private volatile String projectName="";

	/**
	 * @param pageWidth            the width hint of the page in pixels
	 * @param finishWithoutProject run by the link finishing without a project, null for no link
	 */
	public NewModuleProjectWizardStartupPage1(int pageWidth,Runnable finishWithoutProject) {
		super(NewModuleProjectWizardStartupPage1.class.getName(),"New Module Project",null);
		setDescription("Create a Java project with the module nature.");
		this.pageWidth=pageWidth;
		this.finishWithoutProject=finishWithoutProject;
	}

	/** @return the name entered (kept for the thread creating the project) */
	public String getProjectName() {
		return projectName;
	}

	@Override
	public void createControl(Composite parent) {
		int s=ApplicationUI.getInstance().s10();
		Composite c=new Composite(parent,SWT.NONE);
		GridLayout layout=new GridLayout(2,false);
		layout.marginWidth=layout.marginHeight=layout.verticalSpacing=s;
		c.setLayout(layout);
		new Label(c,SWT.NONE).setText("&Project name:");
		nameText=new Text(c,SWT.BORDER);
		GridData gd=new GridData(SWT.FILL,SWT.CENTER,true,false);
		gd.widthHint=pageWidth>0 ? pageWidth/2 : SWT.DEFAULT;
		nameText.setLayoutData(gd);
		nameText.addListener(SWT.Modify,e->validatePage());
		Button texts=new Button(c,SWT.CHECK);
		texts.setText("Create &text tables for the texts of the application");
		texts.setSelection(useTextTables);
		texts.setLayoutData(new GridData(SWT.LEFT,SWT.CENTER,false,false,2,1));
		texts.addListener(SWT.Selection,e->{
			useTextTables=texts.getSelection();
			getContainer().updateButtons();
		});
		if (finishWithoutProject!=null) {
			Link link=new Link(c,SWT.NONE);
			link.setText("<a>Finish without creating a project</a>");
			link.setLayoutData(new GridData(SWT.LEFT,SWT.CENTER,false,false,2,1));
			link.addListener(SWT.Selection,e->finishWithoutProject.run());
		}
		setControl(c);
		validatePage();
	}

	private void validatePage() {
		String name=projectName=nameText.getText().trim(), error=null;
		if (name.isEmpty()) error="Enter the project name";
		else {
			IStatus st=ResourcesPlugin.getWorkspace().validateName(name,org.eclipse.core.resources.IResource.PROJECT);
			IProject p=st.isOK() ? ResourcesPlugin.getWorkspace().getRoot().getProject(name) : null;
			if (!st.isOK()) error=st.getMessage();
			else if (p.exists()) error="A project '"+name+"' exists already";
		}
		setErrorMessage(name.isEmpty() ? null : error);
		setPageComplete(error==null);
	}
}
