package com.zaltenex.setup;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The first page of the setup wizard: what the setup does (sign up or sign in with a developer
 * account and set up the development server, or only register this installation; create a
 * quickstart module project) and whether the License Server is connected. When canceling exits
 * (signing in again from the licensee page) only the registration is offered.
 */
final class StartPage extends WizardPage {
	private final SetupWizard wizard;
	private final boolean exitOnCancel;
	/** Sign up or sign in with an account, then the development server page. */
	boolean accountRequired;
	/** Create a quickstart module project (the project pages follow). */
	boolean createProject;
	/** A page follows the account page. */
	boolean hasNext;
	private boolean connected;
	private Label statusLabel;

	StartPage(SetupWizard wizard, String title, ImageDescriptor image, boolean exitOnCancel) {
		super("start", title, image);
		this.wizard = wizard;
		this.exitOnCancel = exitOnCancel;
		accountRequired = createProject = !exitOnCancel;
		hasNext = !exitOnCancel;
		setDescription("Register this installation of zalteNex and get started.");
	}

	@Override
	public void createControl(Composite parent) {
		Composite c = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.verticalSpacing = wizard.applicationUI.s10();
		c.setLayout(layout);
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		gd.widthHint = wizard.pageWidth;
		Label intro = new Label(c, SWT.WRAP);
		intro.setLayoutData(gd);
		intro.setText("zalteNex works on a registered installation. On the next page you sign up for a developer account or "
				+ "sign in with yours; when the License Server cannot be reached, you can register offline.");
		if (!exitOnCancel) {
			Button account = new Button(c, SWT.RADIO);
			account.setText("Sign up or sign in with my developer account, and set up the development server");
			account.setSelection(accountRequired);
			Button registerOnly = new Button(c, SWT.RADIO);
			registerOnly.setText("Only register this installation");
			registerOnly.setSelection(!accountRequired);
			Button project = new Button(c, SWT.CHECK);
			project.setText("Create a quickstart module project");
			project.setSelection(createProject);
			account.addListener(SWT.Selection, e -> update(account.getSelection(), project.getSelection()));
			project.addListener(SWT.Selection, e -> update(account.getSelection(), project.getSelection()));
		}
		statusLabel = new Label(c, SWT.WRAP);
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		showConnection();
		setControl(c);
	}

	private void update(boolean accountRequired, boolean createProject) {
		this.accountRequired = accountRequired;
		this.createProject = createProject;
		hasNext = accountRequired || createProject;
		if (wizard.userPage.accountPage != null)
			wizard.userPage.accountPage.refreshValidation();
		wizard.refreshButtons();
	}

	/** Shows whether the License Server is connected. */
	void setConnected(boolean connected) {
		this.connected = connected;
		showConnection();
	}

	private void showConnection() {
		if (statusLabel == null || statusLabel.isDisposed())
			return;
		statusLabel.setText(connected ? "The License Server is connected."
				: "The License Server is not connected: you can continue the registration offline.");
		statusLabel.setForeground(connected ? wizard.applicationUI.greenForeground : wizard.applicationUI.warningForeground);
		statusLabel.getParent().layout(true);
	}
}
