package com.zaltenex.setup;

import com.zaltenex.validator.IValidationMessage;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;

/**
 * The account page of the setup wizard: hosts the {@link AccountPage} (sign up, sign in, reset the
 * password, or register offline) and shows its validation messages.
 */
final class UserPage extends WizardPage implements IValidationMessage {
	private final SetupWizard wizard;
	AccountPage accountPage;

	UserPage(SetupWizard wizard, ImageDescriptor image) {
		super("user", "Developer Account", image);
		this.wizard = wizard;
		setDescription("Sign up for a developer account, or sign in with yours.");
		setPageComplete(false);
	}

	@Override
	public void createControl(Composite parent) {
		accountPage = new AccountPage(wizard, parent, -1, -1, wizard.licenseSystem, this, wizard.pageWidth);
		setControl(accountPage);
	}

	/** Shown: without a License Server connection the page turns to the offline registration. */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			accountPage.checkConnection();
			accountPage.setFocus();
		}
	}

	@Override
	public void onValidate(boolean valid) {
		setPageComplete(valid);
		wizard.refreshButtons();
	}
}
