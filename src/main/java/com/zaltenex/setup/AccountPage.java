/*
 * Drives the account step of the setup wizard as one SWT composite that clears and rebuilds its
 * controls into one of four layouts: sign up, sign in, offline and reset password, chosen by
 * pageMode 0, 1, 2 and 3. User input lives in string fields that outlast the widgets, so a rebuilt
 * layout can be refilled. Requests to the license system return an immediate error string or null,
 * and their replies come back through callbacks that post onto the UI thread with
 * display.asyncExec. Each reply handler first checks that a widget captured when the request was
 * made is still the current one, so replies meant for a replaced layout are dropped. After every
 * edit and every reply, refreshValidation recomputes field colours, button states, the wizard
 * message and whether the wizard may move forward, while connect and close events from the license
 * server switch between the offline and online layouts.
 */
package com.zaltenex.setup;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.validator.IValidationMessage;
import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.license.IDesignerLicenseSystem;
import com.galvedor.license.ILicenceSystemComm;
import com.galvedor.license.ILicenseServerListener;
import com.galvedor.passwordpolicy.PasswordPolicy;
import com.galvedor.swt.SWTHelper;
import com.galvedor.swt.widget.IZ_Label;
import com.galvedor.swt.widget.IZ_Text;
import com.galvedor.user.IBasicUserInfoDetailNames;
import com.galvedor.user.SigninResult;

import java.util.Locale;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * Implements the basic user info detail names interface, though the detail keys used below are
 * written as string literals.
 */
final class AccountPage extends Composite implements IBasicUserInfoDetailNames {
	private final SetupWizard wizard;
	private final ApplicationUI appUi;
	private final Shell shell;
	private final Display display;
	private final IDesignerLicenseSystem licenseSystem;
	private final IValidationMessage validationMessage;
	/**
	 * linkWidth comes from the constructor, while the other four are computed in the instance
	 * initializer below, which runs after super() and before the constructor body that uses them.
	 */
	private final int buttonWidth, linkWidth, horizontalSpacing, verticalSpacing, fieldWidth;
	/**
	 * The first child control, kept across rebuilds; clearPage disposes only the children that
	 * come after it.
	 */
	private Control introLink;
	/**
	 * False while a layout is being built, so Modify events fired by setText during construction
	 * do not reach refreshValidation while later fields are still null; each build method sets it
	 * to true at its end.
	 */
	private boolean pageReady;
	/**
	 * connected is written by the license server listener; offlineContinued becomes true once the
	 * user chooses to continue offline and is cleared by clearPage.
	 */
	boolean connected, offlineContinued;
	/**
	 * pageMode is 0 for sign up, 1 for sign in, 2 for offline and 3 for reset password;
	 * lastPageMode keeps the online mode to return to when the server reconnects.
	 */
	private int pageMode, lastPageMode;
	/**
	 * Trimmed and lower-cased by the email Modify listener; it survives page rebuilds and is read
	 * from outside the class.
	 */
	String email;
	/**
	 * These input values survive clearPage, so a rebuilt page can show them again.
	 */
	private String recoveryEmail, password, confirmPassword, validationCode;
	boolean changingPassword;
	private String newPassword, repeatPassword;
	/**
	 * The address last sent to verifyEmailTaken; a reply is applied only while this still equals
	 * the current email.
	 */
	private String checkedEmail;
	/**
	 * 0 means not checked, 1 means a check is running, 2 means the address is taken (or the check
	 * failed), and 3 means it is free.
	 */
	private int emailCheckState;
	/**
	 * True only after a sign-in result that equals plain SUCCESS.
	 */
	private boolean alreadyRegistered;
	/**
	 * sentCodeEmail is the address a code mail was requested for; validatedCode and validatedEmail
	 * capture the code and address at the moment validation was started.
	 */
	private String sentCodeEmail, validatedCode, validatedEmail;
	/**
	 * 0 means not validated, 1 means verifying, 2 means mismatch, 3 means valid and 4 means
	 * deferred with Validate later.
	 */
	private int codeState;
	/**
	 * Captured when Sign In is pressed; onSignInResult drops the reply if either value has changed
	 * since.
	 */
	private String signInEmail, signInPassword;
	boolean signedIn;
	/**
	 * Captured when Sign Up is pressed, for the same comparison in onSignUpResult.
	 */
	private String signUpEmail, signUpPassword;
	boolean signedUp;
	/**
	 * Each widget reference is null whenever the current layout lacks that control; clearPage
	 * nulls all of them, and later code tests them for null before use.
	 */
	private IZ_Text emailText, recoveryEmailText, passwordText, confirmPasswordText, codeText;
	private IZ_Text newPasswordText, repeatPasswordText;
	private IZ_Label newPasswordLabel, repeatPasswordLabel;
	private Composite buttonsComposite;
	private Button sendMailButton, validateButton, validateLaterButton;
	private Button changePasswordButton, offlineRegistrationButton,
			signUpButton, signInButton, signOutButton;
	private Link forgotPasswordLink;
	private String resetCode;
	private IZ_Text resetCodeText;
	private Button resetButton, resendCodeButton, backToSignInButton;

	{
		appUi = ApplicationUI.getInstance();
		buttonWidth = appUi.cx(80);
		verticalSpacing = appUi.s5();
		horizontalSpacing = appUi.s10();
		fieldWidth = appUi.cx(250);
	}

	/**
	 * check returns null for an accepted password, or a reason that is appended to the warning
	 * text.
	 */
	private final PasswordPolicy passwordPolicy = PasswordPolicy
			.createAdminPolicyWithAdvancedEntropyChecking();

	/**
	 * The punctuation that the email filter keeps in addition to ASCII lower-case letters and
	 * digits.
	 */
	private static String allowedEmailChars =
			"!#$%&'*+-/=?^_`{|}~.(),:;<>@[\\]";

	private final VerifyListener emailFilterListener = (e) -> {
		StringBuilder sb = new StringBuilder();

		String t = e.text.toLowerCase(Locale.ENGLISH);
		int len = t.length();
		for (int i = 0; i < len; i++) {
			char c = t.charAt(i);
			if (	(c >= 'a' && c <= 'z') ||
					(c >= '0' && c <= '9') ||
					allowedEmailChars.indexOf(c) >= 0
				)
				sb.append(c);
		}

		// Replacing e.text changes what is inserted; an empty result inserts nothing.
		e.text = sb.toString();
	};

	/**
	 * A negative margin leaves the GridLayout default in place; two columns hold labels on the
	 * left and fields on the right.
	 */
	AccountPage(SetupWizard wizard, Composite parent, int marginWidth,
		int marginHeight, IDesignerLicenseSystem licenseSystem,
		IValidationMessage validationMessage, int linkWidth)
	{
		super(parent, SWT.NONE);
		this.wizard = wizard;
		shell = parent.getShell();
		display = shell.getDisplay();
		this.licenseSystem = licenseSystem;
		this.linkWidth = linkWidth;
		this.validationMessage = validationMessage;

		GridLayout layout = new GridLayout(2, false);
		if (marginWidth >= 0)
			layout.marginWidth = marginWidth;
		if (marginHeight >= 0)
			layout.marginHeight = marginHeight;
		layout.verticalSpacing = verticalSpacing;
		layout.horizontalSpacing = horizontalSpacing;
		setLayout(layout);

		// Registered here and removed when the page is disposed, so later server events cannot
		// reach disposed widgets.
		licenseSystem.addListener(licenseServerListener);
		connected = licenseSystem.isConnected();

		this.addListener(SWT.Dispose, event -> {
			licenseSystem.removeListener(licenseServerListener);
		});

		/*
		 * Intro:
		 */
		GridData gd;
		// Spans both columns and stays for the life of the page, because clearPage uses it as the
		// boundary for disposal.
		Link intro = new Link(this, SWT.WRAP);
		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd.widthHint = linkWidth;
		intro.setLayoutData(gd);
		intro.setText(	"For your Nexa Developer ID, the license and how to change your password " +
						"later, see <a href=\"K\">The license</a> on the Nexa support site.");
		// The handler ignores event.text, so any anchor in this link opens the support page.
		intro.addListener(SWT.Selection, event -> {
			Activator.openURL(shell, "https://support.example/downloads/install/#license");
		});
		introLink = intro;

		// The page always starts in sign-up mode; a later close event from the server may switch
		// it to offline mode.
		buildSignUpPage();
	}

	/**
	 * Fills the text fields from stored values, and from details only when the stored email or
	 * recovery email is null or empty. The keys are "IZS-AdditionalEmail" and "IZS-Email". setText
	 * fires the Modify listeners, which normalise the email again and refresh validation.
	 */
	void fillFromDetails(Map<String, String> details) {
		if (recoveryEmailText != null) {
			if (details != null && (recoveryEmail == null || recoveryEmail.isEmpty())) {
				String s = details.get("IZS-AdditionalEmail");
				if (s != null)
					recoveryEmail = s;
			}
			if (recoveryEmail != null && recoveryEmailText != null)
				recoveryEmailText.setText(recoveryEmail);
		}

		if (details != null && (email == null || email.isEmpty())) {
			String s = details.get("IZS-Email");
			if (s != null)
				email = s;
		}
		if (email != null && emailText != null) {
			emailText.setText(email);
		}

		// Focus goes to the email field even when it was not changed.
		if (emailText != null)
			emailText.setFocus();
	}

	/**
	 * Tears down the current layout so that a build method can add a new one, and resets the state
	 * that belongs to the old layout.
	 */
	private void clearPage() {
		/*
		 * Dispose all controls except the Intro link:
		 */
		boolean found = false;
		// This relies on getChildren listing introLink before the controls added after it.
		for (Control c : getChildren()) {
			if (c == introLink) {
				found = true;
			} else if (found) {
				c.dispose();
			}
		}
		// Sign-in, sign-up and reset handlers disable the page recursively, so it is re-enabled
		// here and the new layout starts enabled.
		SWTHelper.setEnabledRecursive(this, true);

		// Leaving the offline layout does not overwrite lastPageMode, so it keeps the online mode
		// that was active before going offline.
		if (pageMode != 2)
			lastPageMode = pageMode;
		// Nulling the references makes the reply handlers' identity checks fail for the old
		// widgets, and keeps refreshValidation away from disposed controls.
		emailText = null;
		recoveryEmailText = null;
		offlineRegistrationButton = null;
		passwordText = null;
		confirmPasswordText = null;
		sendMailButton = null;
		codeText = null;
		validateButton = null;
		validateLaterButton = null;
		signUpButton = null;
		signInButton = null;
		signOutButton = null;
		changePasswordButton = null;
		newPasswordLabel = null;
		repeatPasswordLabel = null;
		newPasswordText = null;
		repeatPasswordText = null;
		forgotPasswordLink = null;

		buttonsComposite = null;

		resetCodeText = null;
		resetButton = resendCodeButton = backToSignInButton = null;

		// Password changing, the registration flag and the offline choice belong to the old layout
		// and start over.
		changingPassword = false;
		alreadyRegistered = false;
		offlineContinued = false;
	}

	@Override
	public boolean setFocus() {
		// Puts focus on the email field when the layout has one; the reset layout does not.
		return emailText != null ? emailText.setFocus() : super.setFocus();
	}

	/**
	 * Adds the email row, and the recovery email row except in sign-in mode. Sets pageReady to
	 * false so refreshValidation stays silent until the calling build method finishes.
	 */
	private void addEmailFields() {
		pageReady = false;

		GridData gd;

		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.horizontalIndent = horizontalSpacing;
		gd.verticalIndent = verticalSpacing;
		Label label = new Label(this, 0);
		label.setLayoutData(gd);
		label.setText("&Email:");

		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.verticalIndent = verticalSpacing;
		gd.widthHint = fieldWidth;
		emailText = new IZ_Text(this, SWT.BORDER | SWT.SINGLE);
		emailText.setLayoutData(gd);
		emailText.setMessage("required");
		// 254 characters is the usual maximum length for a full email address.
		emailText.setTextLimit(254);
		emailText.addVerifyListener(emailFilterListener);
		// Normalises the email and, in sign-up mode, starts an availability check once per
		// distinct valid address.
		emailText.addListener(SWT.Modify, event -> {
			email = emailText.getText().trim().toLowerCase(Locale.ENGLISH);

			// Any change away from the checked address invalidates the availability check, the
			// sent code and the code validation at once.
			if (pageMode == 0) {
				if (!email.equals(checkedEmail)) {
					checkedEmail = null;
					emailCheckState = 0;
					sentCodeEmail = null;
					codeState = 0;
					validatedEmail = null;
					// codeText is null before the code row exists during sign-up page
					// construction.
					if (codeText != null) {
						validateButton.setEnabled(true);
						if (validateLaterButton != null)
							validateLaterButton.setEnabled(true);
						codeText.setText("");
					}
				}

				/*
				 * Check for Valid email format and if email is taken:
				 */
				if (	(!email.isEmpty()) &&
						Utilities.isValidEmail(email) &&
						(!email.equals(checkedEmail)) &&
						emailCheckState < 2
				) {
					emailCheckState = 0;
					checkedEmail = email;
					/*
					 * Verify available email with delay show progress dialog
					 */
					IZ_Text emailText = this.emailText;
					// A non-null return means the request could not start; the real answer arrives
					// later through the callback, which may run off the UI thread, hence
					// asyncExec.
					String error = licenseSystem.verifyEmailTaken(email, response -> {
						display.asyncExec(() -> {
							if (emailText == this.emailText) {
								wizard.hideProgress();
								onEmailChecked(response);
							}
						});
						return null;
					});
					if (validateLaterButton != null)
						validateLaterButton.setEnabled(true);
					// On an immediate error, checkedEmail stays set with state 0, so the same
					// address is not checked again until it is edited.
					if (error != null) {
						MessageDialog.openError(shell, "Verify Email error", error);
					} else {
						// The progress indicator shown below is hidden by the reply handler.
						emailCheckState = 1;
						wizard.showProgress(emailText, "Checking if email is free for registration\nof a new account, please wait...");
					}
				}

			} else if (pageMode == 1) {
				// Editing the address in sign-in mode invalidates any earlier sign-in.
				if (!email.equals(signInEmail)) {
					signInEmail = null;
					signInPassword = null;
					signedIn = false;
				}

			}
			refreshValidation();
		});

		// The sign-in layout has no recovery email field, so recoveryEmailText stays null there.
		if (pageMode != 1) {
			gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			gd.horizontalIndent = horizontalSpacing;
			label = new Label(this, 0);
			label.setLayoutData(gd);
			label.setText("&Recovery email:");

			gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			gd.widthHint = fieldWidth;
			recoveryEmailText = new IZ_Text(this, SWT.BORDER | SWT.SINGLE);
			recoveryEmailText.addVerifyListener(emailFilterListener);
			recoveryEmailText.setMessage("optional, but highly recommended");
			recoveryEmailText.setTextLimit(254);
			recoveryEmailText.setLayoutData(gd);
			recoveryEmailText.addListener(SWT.Modify, event -> {
				recoveryEmail = recoveryEmailText.getText().trim().toLowerCase(Locale.ENGLISH);
				refreshValidation();
			});
		}
		// Refills the new fields from stored values; because checkedEmail survives clearPage,
		// refilling the same address does not start another check.
		fillFromDetails(null);
	}

	/**
	 * Drops the reply if the page is gone, the mode changed, or the email was edited after the
	 * check began.
	 */
	private void onEmailChecked(String err) {
		if (isDisposed() || pageMode != 0 || checkedEmail == null || !checkedEmail.equals(email))
			return;

		// Any error string from the check counts as taken.
		emailCheckState = err != null ?
				2 /* error if taken */:
				3 /* success if free */;

		refreshValidation();
	}

	/**
	 * Builds the sign-up flow in order: email and availability check, code mail and validation,
	 * password pair, then the Sign Up and Sign Out buttons.
	 */
	private void buildSignUpPage() {
		pageMode = 0;
		licenseSystem.addListener(licenseServerListener);

		GridData gd;

		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd.verticalIndent = verticalSpacing;
		Label separator = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(gd);

		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd.verticalIndent = verticalSpacing;
		gd.widthHint = linkWidth;
		Label label = new Label(this, 0);
		label.setLayoutData(gd);
		label.setFont(appUi.getHeadingFont());
		label.setText("Sign Up:");

		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd.verticalIndent = verticalSpacing;
		gd.widthHint = linkWidth;
		Link link = new Link(this, SWT.WRAP);
		link.setLayoutData(gd);
		link.addListener(SWT.Selection, event -> {
			showSignIn();
		});
		link.setText(	"If you already have an nexaDeveloper account: click <a href=\"L\">choose to " +
				"Sign In</a> instead.\n\n" +
				"Fill in the information below to sign up with your account information.");

		/*
		 * Email field (and Recovery email field):
		 */
		addEmailFields();

		// An empty label fills the left column, so the button lines up under the fields.
		new Label(this, 0);

		/*
		 * [Send email]
		 */
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.verticalIndent = verticalSpacing;
		sendMailButton = new Button(this, SWT.PUSH);
		sendMailButton.setLayoutData(gd);
		sendMailButton.setText("    Send email validation &mail    ");
		// Records which address the code mail goes to before sending, so that refreshValidation
		// can enable code entry for that address.
		sendMailButton.addListener(SWT.Selection, event -> {
			sentCodeEmail = email;

			/*
			 * Send email with delay show progress dialog
			 */
			IZ_Text codeText = this.codeText;
			// The reply is applied only while the same code field is current.
			String error = licenseSystem.requestEmailVerification(email, response -> {
				display.asyncExec(() -> {
					if (codeText == this.codeText) {
						wizard.hideProgress();
						onVerificationMailSent(response);
					}
				});
				return null;
			});
			// When the request cannot start, no mail was sent, so code entry stays disabled.
			if (error != null) {
				sentCodeEmail = null;
				refreshValidation();
				MessageDialog.openError(shell, "Send Email error", error);
			} else {
				refreshValidation();
				if (codeText !=  null) {
					codeText.setFocus();
					//	Above, some validation/verification secret code should have been sent to
					// "email". Show this to the user:
					wizard.showProgress(codeText,
						"Sending a mail to \"" + sentCodeEmail + "\"\n" +
						"with a validation code that you must enter to proceed.\n" +
						"Please wait...");
				}
			}
		});

		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd.verticalIndent = verticalSpacing;
		gd.widthHint = linkWidth;
		label = new Label(this, SWT.WRAP);
		label.setLayoutData(gd);
		label.setText("Fill in the code you received from the mail sent to your email.");

		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.verticalIndent = verticalSpacing;
		gd.horizontalIndent = horizontalSpacing;
		label = new Label(this, 0);
		label.setLayoutData(gd);
		label.setText("Validation &code:");

		/*
		 * Verification of Email, check code:
		 */
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.verticalIndent = verticalSpacing;
		gd.widthHint = appUi.cx(120);
		codeText = new IZ_Text(this, SWT.BORDER | SWT.SINGLE);
		codeText.setLayoutData(gd);
		codeText.setMessage("code from mail");
		// A code typed earlier is shown again after a rebuild.
		if (validationCode != null)
			codeText.setText(validationCode);
		// Editing the code discards any earlier validation result, returning codeState to 0.
		codeText.addListener(SWT.Modify, event -> {
			validationCode = codeText.getText().trim();
			validatedEmail = null;
			validatedCode = null;
			codeState = 0;
			refreshValidation();
		});

		new Label(this, 0);
		gd = new GridData(SWT.LEFT, SWT.TOP, false, false);
		gd.verticalIndent = verticalSpacing;
		// The two code buttons sit side by side in a nested two-column grid with no margins.
		final GridLayout lay_ = new GridLayout(2, false);
		lay_.verticalSpacing = lay_.horizontalSpacing = verticalSpacing;
		lay_.marginWidth= lay_.marginHeight = 0;
		Composite codeButtonsComposite = new Composite(this, 0);
		codeButtonsComposite.setLayout(lay_);
		codeButtonsComposite.setLayoutData(gd);

		gd = new GridData(SWT.LEFT, SWT.TOP, false, false);
		validateButton = new Button(codeButtonsComposite, SWT.PUSH);
		validateButton.setLayoutData(gd);
		validateButton.setText("    &Validate now     ");
		// Captures the email and code being validated, so onCodeValidated can ignore the reply if
		// either has changed.
		validateButton.addListener(SWT.Selection, event -> {
			validatedEmail = email;
			validatedCode = validationCode;
			codeState = 0;

			/*
			 * Verify email code with delay show progress dialog
			 */
			IZ_Text codeText = this.codeText;
			String error = licenseSystem.verifyEmailCode(email, validationCode, response -> {
				display.asyncExec(() -> {
					if (codeText == this.codeText) {
						wizard.hideProgress();
						onCodeValidated(response);
					}
				});
				return null;
			});
			if (error != null) {
				refreshValidation();
				MessageDialog.openError(shell, "Validate Code error", error);
			} else {
				// State 1 disables the code field and the Validate button until the reply arrives.
				codeState = 1;
				refreshValidation();
				wizard.showProgress(codeText, "Validating the code you entered, please wait...");
			}
		});

		gd = new GridData(SWT.LEFT, SWT.TOP, false, false);
		validateLaterButton = new Button(codeButtonsComposite, SWT.PUSH);
		validateLaterButton.setVisible(false);
		validateLaterButton.setLayoutData(gd);
		validateLaterButton.setText("     Validate &later    ");
		// State 4 accepts the code as pending; refreshValidation then shows the one-week notice in
		// the tooltip.
		validateLaterButton.addListener(SWT.Selection, event -> {
			validatedEmail = email;
			validatedCode = validationCode;
			codeState = 4;
			refreshValidation();
		});

		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd.verticalIndent = verticalSpacing;
		separator = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(gd);

		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gd.widthHint = linkWidth;
		label = new Label(this, SWT.WRAP);
		label.setLayoutData(gd);
		label.setText("The password below is used for the sign in to the License Server.");

		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.horizontalIndent = horizontalSpacing;
		label = new Label(this, 0);
		label.setLayoutData(gd);
		label.setText("&Password:");

		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.verticalIndent = verticalSpacing;
		gd.widthHint = fieldWidth;
		// SWT.PASSWORD masks the typed characters.
		int textStyle =
				SWT.BORDER |
				SWT.SINGLE |
				SWT.PASSWORD;
		passwordText = new IZ_Text(this, textStyle);
		passwordText.setLayoutData(gd);
		passwordText.setMessage("enter password");
		if (password != null)
			passwordText.setText(password);
		SWTHelper.addCapsLockWarning(passwordText);
		passwordText.addListener(SWT.Modify, event -> {
			// Trimmed, so leading and trailing spaces are never part of the password that is sent.
			password = passwordText.getText().trim();
			refreshValidation();
		});

		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.horizontalIndent = horizontalSpacing;
		label = new Label(this, 0);
		label.setLayoutData(gd);
		label.setText("&Again:");

		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.verticalIndent = verticalSpacing;
		gd.widthHint = fieldWidth;
		confirmPasswordText = new IZ_Text(this, textStyle);
		confirmPasswordText.setLayoutData(gd);
		confirmPasswordText.setMessage("confirm password");
		if (confirmPassword != null)
			confirmPasswordText.setText(confirmPassword);
		SWTHelper.addCapsLockWarning(confirmPasswordText);
		confirmPasswordText.addListener(SWT.Modify, event -> {
			confirmPassword = confirmPasswordText.getText().trim();
			refreshValidation();
		});

		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd.verticalIndent = verticalSpacing;
		separator = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(gd);

		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd.verticalIndent = verticalSpacing;
		gd.widthHint = linkWidth;
		label = new Label(this, SWT.WRAP);
		label.setLayoutData(gd);
		label.setText("When you are ready, press \"Sign Up\", and the setup process will continue.");

		new Label(this, 0);
		gd = new GridData(SWT.LEFT, SWT.TOP, false, false);
		gd.verticalIndent = verticalSpacing;
		final GridLayout lay1 = new GridLayout(2, false);
		lay1.verticalSpacing = verticalSpacing;
		lay1.horizontalSpacing = horizontalSpacing;
		lay1.marginWidth =
		lay1.marginHeight = 0;
		buttonsComposite = new Composite(this, 0);
		buttonsComposite.setLayout(lay1);
		buttonsComposite.setLayoutData(gd);

		gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd.widthHint = buttonWidth;
		// The final local copy lets the reply check whether this button still belongs to the
		// current page.
		final Button button = signUpButton = new Button(buttonsComposite, SWT.PUSH);
		signUpButton.setLayoutData(gd);
		signUpButton.setText("&Sign Up");
		signUpButton.addListener(SWT.Selection, event -> {
			// The whole page is disabled and repainted with update() before the request, so
			// nothing can be edited while it runs.
			SWTHelper.setEnabledRecursive(this, false);
			update();
			signedUp = false;
			signUpEmail = email;
			signUpPassword = password;
			// Also stores the recovery email and hands the details to offline registration; see
			// collectDetails.
			Map<String, String> userData = collectDetails(true);

			/*
			 * Sign up with email, password & account details with offline handling and
			 * delayed show progress dialog
			 */
			String error = licenseSystem.signUp(email, password, userData, response -> {
				display.asyncExec(() -> {
					if (button == signUpButton) {
						wizard.hideProgress();
						onSignUpResult(response);
					}
				});
				return null;
			});
			// When the request cannot start, the page is enabled again and the error is shown
			// immediately.
			if (error != null) {
				SWTHelper.setEnabledRecursive(this, true);
				refreshValidation();
				MessageDialog.openError(shell, "Sign Up Error", error);
			} else {
				wizard.showProgress(confirmPasswordText, "Signing up, please wait...");
			}
		});

		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.widthHint = buttonWidth;
		signOutButton = new Button(buttonsComposite, SWT.PUSH);
		signOutButton.setLayoutData(gd);
		signOutButton.setText("Sign &out");
		signOutButton.addListener(SWT.Selection, e -> {
			signOut();
		});

		// Only now can refreshValidation run for this layout; the wizard's license state is
		// refreshed afterwards.
		pageReady = true;
		refreshValidation();
		wizard.refreshLicenseState();
	}

	/**
	 * Acts only on a failure reply; on success the progress was already hidden and the user enters
	 * the code.
	 */
	private void onVerificationMailSent(String err) {
		if (isDisposed() || !isVisible() || pageMode != 0 || err == null)
			return;

		sentCodeEmail = null;
		refreshValidation();
		MessageDialog.openError(shell, "Send Email error", err);
	}

	/**
	 * The Validate button is enabled again for every reply, even one that is then ignored as
	 * stale.
	 */
	private void onCodeValidated(String err) {
		if (isDisposed())
			return;

		if (validateButton != null && !validateButton.isDisposed())
			validateButton.setEnabled(true);

		// The reply is ignored if the user changed the mode, the code or the email while
		// validation was running.
		if (pageMode != 0 || validatedCode == null || !validatedCode.equals(validationCode))
			return;
		if (validatedEmail == null || !validatedEmail.equals(email))
			return;

		if (err != null) {
			codeState = 2;
			ILog.WARNING(getClass(), err);
			if (isVisible() && pageMode == 0)
				MessageDialog.openError(shell, "Email Validation Code error", err);
			refreshValidation();
			codeText.setFocus();
			// Places the caret after the last character without selecting the text.
			codeText.setSelection(codeText.getText().length(), codeText.getText().length());
		} else {
			codeState = 3;
			refreshValidation();
			MessageDialog.openInformation(shell,
				"Email Validation",
				"Email " + email + " successfully validated.");
			if (passwordText != null)
				passwordText.setFocus();
		}
	}

	/**
	 * The reply is dropped, and the page enabled again, if the email or password was edited after
	 * Sign Up was pressed; signedUp then stays false.
	 */
	private void onSignUpResult(String err) {
		if (isDisposed() || pageMode != 0)
			return;

		if (signUpEmail == null || !signUpEmail.equals(email) ||
			signUpPassword == null || !signUpPassword.equals(password)
		) {
			SWTHelper.setEnabledRecursive(this, true);
			refreshValidation();
			return;
		}

		if (err != null) {
			signedUp = false;
			SWTHelper.setEnabledRecursive(this, true);
			refreshValidation();
			String msg = "Sign up failed: " + err;
			ILog.WARNING(getClass(), msg);
			if (isVisible())
				MessageDialog.openError(shell, "Sign Up failed", msg);
		} else {
			// With signedUp true, refreshValidation disables the page's controls and allows the
			// wizard to move forward.
			signedUp = true;
			refreshValidation();
			ILog.INFO(
				getClass(),
				"Successfully signed up as " + signUpEmail +
				" with the Nexa License System");
			if (isVisible()) {
				MessageDialog.openInformation(
					shell,
					"Sign Up",
					"You have successfully signed up with the Nexa License System.");
				wizard.goToNextPage(false);
			}
		}
	}

	/**
	 * Replaces the current layout with the sign-in layout; layout(true, true) is needed because
	 * the children changed.
	 */
	private void showSignIn() {
		clearPage();
		buildSignInPage();
		layout(true, true);
		emailText.setFocus();
		refreshValidation();
	}

	/**
	 * Builds the sign-in flow: email, password, an optional change-password pair shown on demand,
	 * the Sign In and Sign Out buttons, and a forgot-password link.
	 */
	private void buildSignInPage() {
		pageMode = 1;
		licenseSystem.addListener(licenseServerListener);

		GridData gd;

		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd.verticalIndent = verticalSpacing;
		Label separator = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(gd);

		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd.verticalIndent = verticalSpacing;
		gd.widthHint = linkWidth;
		Label label = new Label(this, 0);
		label.setLayoutData(gd);
		label.setFont(appUi.getHeadingFont());
		label.setText("Sign In:");

		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd.verticalIndent = verticalSpacing;
		gd.widthHint = linkWidth;
		Link link = new Link(this, SWT.WRAP);
		link.setLayoutData(gd);
		link.addListener(SWT.Selection, event -> {
			// Only the anchor with href "S" is handled.
			switch (event.text) {
				case "S": showSignUp();
			}
		});
		link.setText(	"If you do not have an nexaDeveloper account: click <a href=\"S\">choose to " +
				"Sign Up</a> instead.\n\n" +
				"Fill in the information below to sign in to the License Server.");

		/*
		 * Email field:
		 */
		addEmailFields();

		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gd.verticalIndent = verticalSpacing;
		gd.widthHint = linkWidth;
		label = new Label(this, SWT.WRAP);
		label.setLayoutData(gd);
		label.setText("The password below is used for the sign in to the License Server.");

		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.verticalIndent = verticalSpacing;
		gd.horizontalIndent = horizontalSpacing;
		label = new Label(this, 0);
		label.setLayoutData(gd);
		label.setText("&Password:");

		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.verticalIndent = verticalSpacing;
		gd.widthHint = fieldWidth;
		int textStyle =
				SWT.BORDER |
				SWT.SINGLE |
				SWT.PASSWORD;
		passwordText = new IZ_Text(this, textStyle);
		passwordText.setLayoutData(gd);
		passwordText.setMessage("enter password");
		// A stored password is shown again, for example the new one set on the reset page.
		if (password != null)
			passwordText.setText(password);
		SWTHelper.addCapsLockWarning(passwordText);
		// Editing the password invalidates any earlier sign-in and its captured values.
		passwordText.addListener(SWT.Modify, event -> {
			signInPassword = null;
			signedIn = false;
			password = passwordText.getText().trim();
			refreshValidation();
		});

		// A freshly built sign-in page always starts with the change-password fields hidden and
		// empty.
		changingPassword = false;
		repeatPassword = null;
		newPassword = null;
		new Label(this, 0);
		gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd.verticalIndent = verticalSpacing;
		gd.horizontalIndent = horizontalSpacing;
		gd.widthHint = buttonWidth;
		changePasswordButton = new Button(this, SWT.CHECK);
		changePasswordButton.setLayoutData(gd);
		changePasswordButton.setText("&Change password");
		changePasswordButton.addListener(SWT.Selection, event -> {
			toggleChangePassword();
		});

		gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd.verticalIndent = verticalSpacing;
		gd.horizontalIndent = horizontalSpacing;
		// exclude keeps the hidden rows from taking grid space until toggleChangePassword clears
		// it.
		gd.exclude = true;
		newPasswordLabel = new IZ_Label(this, 0);
		newPasswordLabel.setLayoutData(gd);
		newPasswordLabel.setText("&New password:");
		newPasswordLabel.setVisible(false);

		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.verticalIndent = verticalSpacing;
		gd.widthHint = fieldWidth;
		gd.exclude = true;
		newPasswordText = new IZ_Text(this, textStyle);
		newPasswordText.setLayoutData(gd);
		newPasswordText.setMessage("enter password");
		SWTHelper.addCapsLockWarning(newPasswordText);
		newPasswordText.addListener(SWT.Modify, event -> {
			newPassword = newPasswordText.getText().trim();
			refreshValidation();
		});

		gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd.horizontalIndent = horizontalSpacing;
		gd.exclude = true;
		repeatPasswordLabel = new IZ_Label(this, 0);
		repeatPasswordLabel.setLayoutData(gd);
		repeatPasswordLabel.setText("&Again:");
		repeatPasswordLabel.setVisible(false);

		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.widthHint = fieldWidth;
		gd.exclude = true;
		repeatPasswordText = new IZ_Text(this, textStyle);
		repeatPasswordText.setLayoutData(gd);
		repeatPasswordText.setMessage("repeat password");
		SWTHelper.addCapsLockWarning(repeatPasswordText);
		repeatPasswordText.addListener(SWT.Modify, event -> {
			repeatPassword = repeatPasswordText.getText().trim();
			refreshValidation();
		});

		new Label(this, 0);
		gd = new GridData(SWT.LEFT, SWT.TOP, false, false);
		gd.verticalIndent = verticalSpacing;
		final GridLayout lay1 = new GridLayout(2, false);
		lay1.verticalSpacing =
		lay1.horizontalSpacing = verticalSpacing;
		lay1.marginWidth =
		lay1.marginHeight = 0;
		buttonsComposite = new Composite(this, 0);
		buttonsComposite.setLayout(lay1);
		buttonsComposite.setLayoutData(gd);

		gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd.widthHint = buttonWidth;
		signInButton = new Button(buttonsComposite, SWT.PUSH);
		signInButton.setLayoutData(gd);
		signInButton.setText("&Sign In");
		signInButton.addListener(SWT.Selection, event -> {
			/*
			 * Sign in (or change password) with offline handling and delayed show progress dialog
			 */
			SWTHelper.setEnabledRecursive(this, false);
			update();
			signedIn = false;
			signInEmail = email;
			signInPassword = password;
			// Passing false leaves the recovery email unchanged; the details still go to offline
			// registration.
			collectDetails(false);

			/*
			 * Sign in the user or change the password, and finally check the response:
			 */
			IZ_Text passwordText = changingPassword ? repeatPasswordText : this.passwordText;
			// A new password is passed only when password changing is ticked; otherwise it is
			// null.
			String error = licenseSystem.signIn(email, password,
				changingPassword ? newPassword : null,
				(signInResult, signInMessage) -> {
					display.asyncExec(() -> {
						if (passwordText == (changingPassword ? repeatPasswordText : this.passwordText)) {
							wizard.hideProgress();
							onSignInResult(signInResult, signInMessage);
						}
					});
					return null;
				}
			);
			// The progress display is anchored on the field in use: the repeat field while
			// changing the password, otherwise the password field.
			if (error != null) {
				SWTHelper.setEnabledRecursive(this, true);
				refreshValidation();
				MessageDialog.openError(shell, "Sign In error", error);
			} else if (changingPassword) {
				wizard.showProgress(repeatPasswordText, "Changing password, please wait...");
			} else {
				wizard.showProgress(this.passwordText, "Sign in progress, please wait...");
			}
		});

		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.widthHint = buttonWidth;
		signOutButton = new Button(buttonsComposite, SWT.PUSH);
		signOutButton.setLayoutData(gd);
		signOutButton.setText("Sign &out");
		signOutButton.addListener(SWT.Selection, e -> {
			signOut();
		});

		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gd.verticalIndent = horizontalSpacing;
		forgotPasswordLink = new Link(this, SWT.NONE);
		forgotPasswordLink.setLayoutData(gd);
		forgotPasswordLink.setText("Forgotten your password? <a href=\"F\">Click here to reset it</a>.");
		// The link is enabled by refreshValidation only when the email has no warning or error.
		forgotPasswordLink.addListener(SWT.Selection, event -> {
			forgotPassword();
		});

		pageReady = true;
		refreshValidation();
		wizard.refreshLicenseState();
	}

	/**
	 * Shows or hides the new-password rows to match the checkbox, and does nothing if the state
	 * already matches, for example when called again after the checkbox was set in code.
	 */
	private void toggleChangePassword() {
		boolean change = changePasswordButton.getSelection();
		if (change == changingPassword)
			return;

		changingPassword = change;
		// Clearing both fields also clears newPassword and repeatPassword through their Modify
		// listeners.
		newPasswordText.setText("");
		repeatPasswordText.setText("");
		GridData gd;

		gd = (GridData)newPasswordLabel.getLayoutData();
		GridData gd1 = (GridData)repeatPasswordLabel.getLayoutData();
		GridData gd2 = (GridData)newPasswordText.getLayoutData();
		GridData gd3 = (GridData)repeatPasswordText.getLayoutData();
		// exclude and visibility are switched together; a hidden row that is not excluded would
		// leave an empty gap.
		gd3.exclude =
		gd2.exclude =
		gd1.exclude =
		gd.exclude = !change;

		newPasswordLabel.setVisible(change);
		repeatPasswordLabel.setVisible(change);
		newPasswordText.setVisible(change);
		repeatPasswordText.setVisible(change);

		layout(true, true);
		refreshValidation();
		if (change)
			newPasswordText.setFocus();
	}

	/**
	 * Acts only when the user is signed in or signed up and confirms. The stored credentials and
	 * emails are cleared, so the rebuilt sign-up page starts empty.
	 */
	private void signOut() {
		if (	(signedUp || signedIn) && MessageDialog.openQuestion(
					shell,
					"Sign Out",
					"Are you sure that you wish to sign out?")
		) {
			SWTHelper.setEnabledRecursive(this, false);
			update();
			licenseSystem.signOut();
			alreadyRegistered = false;
			signedIn = false;
			signedUp = false;
			password = null;
			confirmPassword = null;
			validationCode = null;
			signInPassword = null;
			signInEmail = null;
			recoveryEmail = null;
			email = null;
			// showSignUp calls clearPage, which enables all children again.
			setEnabled(true);
			showSignUp();
		}
	}

	/**
	 * Drops the reply if the mode changed, or if the email or password was edited after Sign In
	 * was pressed.
	 */
	private void onSignInResult(SigninResult result, String err) {
		if (isDisposed() || pageMode != 1)
			return;

		if (signInEmail == null || !signInEmail.equals(email) ||
			signInPassword == null || !signInPassword.equals(password)
		) {
			SWTHelper.setEnabledRecursive(this, true);
			refreshValidation();
			return;
		}

		// A failed result that comes without a message falls back to the result's own English
		// text.
		if (!result.isSuccessful() && err == null)
			err = result.englishMessage;
		// Only plain SUCCESS counts as already registered; SUCCESS_CHANGE_PASSWORD does not.
		alreadyRegistered = result.equals(SigninResult.SUCCESS);

		if (err != null) {
			signedIn = false;
			SWTHelper.setEnabledRecursive(this, true);
			refreshValidation();
			String msg = "Sign in failed: " + err;
			ILog.WARNING(getClass(), msg);
			if (isVisible())
				MessageDialog.openError(shell, "Sign In failed", msg);
		} else if (result.equals(SigninResult.SUCCESS_CHANGE_PASSWORD)) {
			SWTHelper.setEnabledRecursive(this, true);
			refreshValidation();
			ILog.INFO(getClass(), "Successfully signed in as \"" + email + "\", but " +
				"you must change password now to proceed.\n\n" +
				"If you have forgotten your password, use the \"Forgotten your password?\" " +
				"link on the Sign In page to set a new one with a code sent to your email."
			);
			if (isVisible()) {
				changePasswordButton.setSelection(true);
				MessageDialog.openInformation(
					shell,
					"Login",
					"You have successfully signed in, " +
					"but you must change your password now.\n\n" +
					"If you have forgotten your password, use the \"Forgotten your password?\" " +
					"link on the Sign In page to set a new one with a code sent to your email.");
				// toggleChangePassword reads the checkbox, so setSelection above must run first.
				toggleChangePassword();
			}
		} else {
			// With signedIn true, refreshValidation locks the fields, leaves only Sign Out
			// enabled, and allows the wizard to move forward.
			signedIn = true;
			SWTHelper.setEnabledRecursive(this, true);
			refreshValidation();
			ILog.INFO(
				getClass(),
				alreadyRegistered ?
						"Successfully signed in as " + email + ", " +
						"you have already completed the registration process previously so it " +
						"will be skipped in the setup wizard"
				:
					"Successfully signed in as " + email
			);
			if (isVisible()) {
				MessageDialog.openInformation(
					shell,
					"Sign In",
					"You have successfully signed in.");
				wizard.goToNextPage(false);
			}
		}
	}

	/**
	 * Replaces the current layout with the sign-up layout and focuses the email field.
	 */
	private void showSignUp() {
		clearPage();
		buildSignUpPage();
		layout(true, true);
		refreshValidation();
		emailText.setFocus();
	}

	/**
	 * Asks for confirmation, naming the current email, and then requests a verification code for
	 * that address.
	 */
	private void forgotPassword() {
		if (MessageDialog.openQuestion(shell,
			"Forgotten password",
			("To reset your password, a verification code will be sent to \"%s\".\n\n" +
			"On the next page, enter the code from that email together with your new password.\n\n" +
			"Do you wish to continue?")
				.formatted(email)
		)) {
			// Captured, so the reply handler receives the address the code was requested for, even
			// if the field changes later.
			String email = this.email;

			/*
			 * Send email with delay show progress dialog
			 */
			Link link = forgotPasswordLink;
			String error = licenseSystem.requestEmailVerification(email, response -> {
				display.asyncExec(() -> {
					if (link == forgotPasswordLink) {
						wizard.hideProgress();
						onForgotPasswordResult(email, response);
					}
				});
				return null;
			});
			if (error != null) {
				SWTHelper.setEnabledRecursive(this, true);
				refreshValidation();
				MessageDialog.openError(shell, "Forgotten password", error);
			} else {
				// The page stays disabled until onForgotPasswordResult enables it again.
				SWTHelper.setEnabledRecursive(this, false);
				wizard.showProgress(forgotPasswordLink,
					"Sending a verification code to your email.\n" +
					"Please wait...");
				update();
			}
		}
	}

	/**
	 * Enables the page again for every reply. On failure it shows the reason, with a full stop
	 * added if missing. On success it switches to the reset layout, but only if the sign-in layout
	 * is still showing.
	 */
	private void onForgotPasswordResult(String email, String error) {
		if (isDisposed())
			return;
		SWTHelper.setEnabledRecursive(this, true);

		if (error != null) {
			if (!error.endsWith("."))
				error = error + ".";
			MessageDialog.openError(shell,
				"Forgotten password",
				"Failed sending the verification code.\n\n" +
				"Reason: " + error);
			refreshValidation();
			return;
		}

		if (pageMode == 1) {
			// The captured address is stored again so the reset layout and its requests use the
			// address the code was sent to.
			this.email = email;
			clearPage();
			buildResetPage();
			layout(true, true);
			refreshValidation();
		}
	}

	/**
	 * Builds the reset flow: the code from the mail, a new password pair, and buttons to reset,
	 * resend the code or go back to sign in. It uses the stored email, since this layout has no
	 * email field.
	 */
	private void buildResetPage() {
		pageMode = 3;
		licenseSystem.addListener(licenseServerListener);

		GridData gd;

		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd.verticalIndent = verticalSpacing;
		Label separator = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(gd);

		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd.verticalIndent = verticalSpacing;
		gd.widthHint =
				linkWidth;
		Label label = new Label(this, 0);
		label.setLayoutData(gd);
		label.setFont(appUi.getHeadingFont());
		label.setText("Reset password:");

		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd.verticalIndent = verticalSpacing;
		gd.widthHint =
				linkWidth;
		label = new Label(this, SWT.WRAP);
		label.setLayoutData(gd);
		label.setText(	"A verification code has been sent to " +
						"\"" + email + "\"." +
						" Enter the code from that email and your new password below, then press \"Reset password\".");

		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.verticalIndent = verticalSpacing;
		gd.horizontalIndent = horizontalSpacing;
		label = new Label(this, 0);
		label.setLayoutData(gd);
		label.setText("Verification &code:");

		/*
		 * Verification code from the mail:
		 */
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.verticalIndent = verticalSpacing;
		gd.widthHint = appUi.cx(120);
		resetCodeText = new IZ_Text(this, SWT.BORDER | SWT.SINGLE);
		resetCodeText.setLayoutData(gd);
		resetCodeText.setMessage("code from mail");
		// resetCode holds the trimmed code that validateResetPage checks.
		resetCodeText.addListener(SWT.Modify, event -> {
			resetCode = resetCodeText.getText().trim();
			refreshValidation();
		});

		/*
		 * New password:
		 */
		repeatPassword = null;
		newPassword = null;

		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.verticalIndent = verticalSpacing;
		gd.horizontalIndent = horizontalSpacing;
		label = new Label(this, 0);
		label.setLayoutData(gd);
		label.setText("&New password:");

		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.verticalIndent = verticalSpacing;
		gd.widthHint = fieldWidth;
		int textStyle =
				SWT.BORDER |
				SWT.SINGLE |
				SWT.PASSWORD;
		newPasswordText = new IZ_Text(this, textStyle);
		newPasswordText.setLayoutData(gd);
		newPasswordText.setMessage("enter password");
		SWTHelper.addCapsLockWarning(newPasswordText);
		newPasswordText.addListener(SWT.Modify, event -> {
			newPassword = newPasswordText.getText().trim();
			refreshValidation();
		});

		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.horizontalIndent = horizontalSpacing;
		label = new Label(this, 0);
		label.setLayoutData(gd);
		label.setText("&Again:");

		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.widthHint = fieldWidth;
		repeatPasswordText = new IZ_Text(this, textStyle);
		repeatPasswordText.setLayoutData(gd);
		repeatPasswordText.setMessage("repeat password");
		SWTHelper.addCapsLockWarning(repeatPasswordText);
		repeatPasswordText.addListener(SWT.Modify, event -> {
			repeatPassword = repeatPasswordText.getText().trim();
			refreshValidation();
		});

		new Label(this, 0);
		gd = new GridData(SWT.LEFT, SWT.TOP, false, false);
		gd.verticalIndent = verticalSpacing;
		// Three columns, one for each button in the row.
		final GridLayout lay_ = new GridLayout(3, false);
		lay_.verticalSpacing = lay_.horizontalSpacing = verticalSpacing;
		lay_.marginWidth= lay_.marginHeight = 0;
		Composite buttonsComposite = new Composite(this, 0);
		buttonsComposite.setLayout(lay_);
		buttonsComposite.setLayoutData(gd);

		/*
		 * [Reset password]
		 */
		gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		resetButton = new Button(buttonsComposite, SWT.PUSH);
		resetButton.setLayoutData(gd);
		resetButton.setText("    Reset &password    ");
		resetButton.addListener(SWT.Selection, e -> {
			SWTHelper.setEnabledRecursive(this, false);
			update();

			/*
			 * Reset the password, and wait.
			 */
			final Button button = resetButton;
			// Captured, so onResetResult can carry the password that was actually sent over to the
			// sign-in page.
			String newPassword = this.newPassword;
			// Sends the stored email, the entered code and the new password; the reply is applied
			// only while this reset button is current.
			String err = licenseSystem.resetPassword(email, resetCode, newPassword, result -> {
				display.asyncExec(() -> {
					if (button == resetButton) {
						wizard.hideProgress();
						onResetResult(newPassword, result);
					}
				});
				return null;
			});
			if (err != null) {
				SWTHelper.setEnabledRecursive(this, true);
				refreshValidation();
				MessageDialog.openError(shell, "Reset password error", err);
			} else {
				wizard.showProgress(repeatPasswordText, "Resetting your password, please wait...");
			}
		});

		/*
		 * [Send code again]
		 */
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		resendCodeButton = new Button(buttonsComposite, SWT.PUSH);
		resendCodeButton.setLayoutData(gd);
		resendCodeButton.setText("    Send the code a&gain    ");
		// Requests a fresh code for the same stored email; the reply goes to onCodeResent only
		// while this button is current.
		resendCodeButton.addListener(SWT.Selection, e -> {
			/*
			 * Send email with delay show progress dialog
			 */
			Button button = resendCodeButton;
			String error = licenseSystem.requestEmailVerification(email, response -> {
				display.asyncExec(() -> {
					if (button == resendCodeButton) {
						wizard.hideProgress();
						onCodeResent(response);
					}
				});
				return null;
			});
			// On an immediate error the page was never disabled, so only the message is needed.
			if (error != null) {
				MessageDialog.openError(shell, "Send the code again", error);
			} else {
				SWTHelper.setEnabledRecursive(this, false);
				wizard.showProgress(resetCodeText, "Sending a new verification code to your email, please wait...");
				update();
			}
		});

		/*
		 * [Back to Sign In]
		 */
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		backToSignInButton = new Button(buttonsComposite, SWT.PUSH);
		backToSignInButton.setLayoutData(gd);
		backToSignInButton.setText("    &Back to Sign In    ");
		backToSignInButton.addListener(SWT.Selection, e -> {
			showSignIn();
		});

		pageReady = true;
		refreshValidation();
		// Focus starts on the code field, since the code is the first thing to enter.
		resetCodeText.setFocus();
		wizard.refreshLicenseState();
	}

	/**
	 * Applies only while the reset layout is showing; the page is enabled again and the result is
	 * shown either way.
	 */
	private void onCodeResent(String error) {
		if (isDisposed() || pageMode != 3)
			return;

		SWTHelper.setEnabledRecursive(this, true);
		refreshValidation();

		if (error != null) {
			MessageDialog.openError(shell, "Send the code again", error);
		} else {
			MessageDialog.openInformation(shell, "Send the code again",
				"A new verification code has been sent to \"" + email + "\".");
		}
	}

	/**
	 * On failure it shows the reason and focuses the code field. On success, while still in reset
	 * mode, it stores the new password and opens the sign-in layout with that password filled in.
	 */
	private void onResetResult(String newPassword, String error) {
		if (isDisposed())
			return;

		SWTHelper.setEnabledRecursive(this, true);
		if (error != null) {
			if (!error.endsWith("."))
				error = error + ".";
			MessageDialog.openError(shell,
				"Reset password",
				"Failed resetting your password.\n\n" +
				"Reason: " + error);
			refreshValidation();
			if (resetCodeText != null)
				resetCodeText.setFocus();
			return;
		}

		MessageDialog.openInformation(shell,
			"Reset password",
			"Your password has been reset. You are now taken to Sign In with your new password."
		);
		if (pageMode == 3) {
			password = newPassword;
			showSignIn();
		}
	}

	/**
	 * Validates the reset layout on its own terms. The first warning or error found is kept,
	 * except that any error outranks warnings in the final message. The Reset button needs every
	 * field valid.
	 */
	private void validateResetPage() {
		String error = null, warning = null;
		Color foreground = null, background = null;

		// Exactly seven ASCII digits: "1234567" passes, while "123456" and "12345678" are errors,
		// and an empty code is only a warning.
		boolean resetCodeValid = resetCode != null && resetCode.matches("[0-9]{7}");
		if (resetCode == null || resetCode.isEmpty()) {
			warning = "Enter the verification code from the email.";
			foreground = appUi.warningForeground;
			background = appUi.warningBackground;
		} else if (!resetCodeValid) {
			error = "The verification code is seven digits.";
			foreground = appUi.errorForeground;
			background = appUi.errorBackground;
		}
		resetCodeText.setForeground(foreground);
		resetCodeText.setBackground(background);

		/*
		 * New password:
		 */
		foreground = background = null;
		boolean newPasswordValid = true;
		if (newPassword == null || newPassword.isEmpty()) {
			newPasswordValid = false;
			foreground = appUi.warningForeground;
			background = appUi.warningBackground;
			if (warning == null)
				warning = "New password must be filled in";
		} else {
			String s = passwordPolicy.check(newPassword);
			if (s != null) {
				newPasswordValid = false;
				foreground = appUi.warningForeground;
				background = appUi.warningBackground;
				if (warning == null)
					warning = "Password policy requires a strong password. " + s;
			}
		}
		newPasswordText.setForeground(foreground);
		newPasswordText.setBackground(background);

		/*
		 * Repeat password:
		 */
		foreground = background = null;
		// The match is reported only once the new password itself passes, so a weak password shows
		// one message instead of two.
		boolean repeatPasswordValid = repeatPassword != null && repeatPassword.equals(newPassword);
		if (newPasswordValid && !repeatPasswordValid) {
			foreground = appUi.errorForeground;
			background = appUi.errorBackground;
			if (error == null)
				error = "The two passwords do not match";
		}
		repeatPasswordText.setForeground(foreground);
		repeatPasswordText.setBackground(background);

		/*
		 * If everything is ok:
		 */
		if (error == null && warning == null)
			warning = "Press \"Reset password\" to set the new password";

		resetButton.setEnabled(
			error == null &&
			resetCodeValid &&
			newPasswordValid &&
			repeatPasswordValid);

		// Severity: 3 for an error, 2 for a warning
		validationMessage.setMessage((error != null) ? error : warning,
			(error != null) ? 3 : 2
		);
		// false is passed, so the wizard never moves forward from the reset layout.
		validationMessage.onValidate(false);
	}

	/**
	 * Builds the offline layout, shown while the server is unreachable: the email fields plus a
	 * button that continues registration without the server.
	 */
	private void buildOfflinePage() {
		pageMode = 2;
		licenseSystem.addListener(licenseServerListener);

		GridData gd;

		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd.verticalIndent = verticalSpacing;
		Label separator = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(gd);

		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd.verticalIndent = verticalSpacing;
		gd.widthHint =
				linkWidth;
		Label label = new Label(this, 0);
		label.setLayoutData(gd);
		label.setFont(appUi.getHeadingFont());
		label.setText("Offline:");

		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd.verticalIndent = verticalSpacing;
		gd.widthHint =
				linkWidth;
		label = new Label(this, SWT.WRAP);
		label.setLayoutData(gd);
		label.setText(	"Attempting to connect to the Nexa License System server. " +
						"In the mean time, you can start to fill in your email(s).\n\n" +
						"You can also choose to continue the registration process offline, " +
						"but you will be required to register in a few days.");

		/*
		 * Email field (and Recovery email field):
		 */
		addEmailFields();

		/*
		 * Hint about offline registration:
		 */
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd.verticalIndent = verticalSpacing;
		Label spacer = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
		spacer.setLayoutData(gd);

		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gd.verticalIndent = verticalSpacing;
		gd.widthHint = linkWidth;
		label = new Label(this, SWT.WRAP);
		label.setLayoutData(gd);
		label.setText(	"To continue offline registration, click below once you have filled your " +
						"email and optionally a recovery mail in case you forget your password.");

		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gd.verticalIndent = horizontalSpacing;
		offlineRegistrationButton = new Button(this, SWT.PUSH);
		offlineRegistrationButton.setLayoutData(gd);
		offlineRegistrationButton.setText("      &Continue offline registration >      " );
		// Marks the offline choice and stores the details. It then stops listening for server
		// events, so a later reconnect no longer replaces this layout, and moves the wizard to the
		// next page.
		offlineRegistrationButton.addListener(SWT.Selection, e -> {
			offlineContinued = true;
			collectDetails(true);

			refreshValidation();
			licenseSystem.removeListener(licenseServerListener);
			wizard.goToNextPage(true);
		});

		pageReady = true;
		refreshValidation();
		wizard.refreshLicenseState();
	}

	/**
	 * True only in the offline layout.
	 */
	boolean isOfflineMode() {
		if (pageMode == 2)
			return true;
		return false;
	}

	/**
	 * Recomputes the whole page state after any change. It collects one error, warning and detail,
	 * colours each field, enables the buttons, and reports the strongest message with whether the
	 * wizard may go forward. It returns early until a layout is fully built.
	 */
	void refreshValidation() {
		if (!pageReady || isDisposed())
			return;

		// hasNext decides whether the success text points to "Next >" or "Finish".
		StartPage startPage = wizard.startPage;

		boolean canFinish = false;
		String error = null, warning = null, detail = null;
		if (pageMode == 0) {
			/*
			 * Sign Up page:
			 */
			if (signedUp) {
				canFinish = true;
				detail = "You have successfully signed up. Click on " +
					(startPage.hasNext ? "\"Next >\" to continue." : "\"Finish\" to continue.");
				// Once signed up, every control is disabled, and the field checks below are
				// skipped because detail is set.
				SWTHelper.setEnabledRecursive(this, false);
			}
		} else if (pageMode == 1) {
			/*
			 * Sign In page:
			 */
			if (signedIn) {
				canFinish = true;
				detail = "You are successfully signed in. Click on " +
					(startPage.hasNext ? "\"Next >\" to continue." : "\"Finish\" to continue.");
				SWTHelper.setEnabledRecursive(this, false);
				// The page and its button row are enabled again after the recursive disable. Sign
				// Out is enabled at the end of this method, so it becomes the only active button.
				setEnabled(true);
				buttonsComposite.setEnabled(true);
			}
		} else if (pageMode == 3) {
			/*
			 * Reset password page:
			 */
			validateResetPage();
			return;
		}

		if (detail == null) {
			Color foreground = null, background = null;

			boolean emailOk = false;
			if (email == null || email.isEmpty()) {
				warning = "You must specify your email.";
				foreground = appUi.warningForeground;
				background = appUi.warningBackground;
			} else if (!Utilities.isValidEmail(email)) {
				error = "Email address \"" + email + "\" is invalid.";
				foreground = appUi.errorForeground;
				background = appUi.errorBackground;
			} else if (pageMode == 2) {
				canFinish = true;
			} else if (pageMode == 0) {
				String tip = null;
				// Only state 3, a free address, makes emailOk true; in sign-in mode emailOk stays
				// false, which is harmless since the sign-up-only controls are null there.
				switch (emailCheckState) {
					case 0:
						tip = "Email has not yet been checked to be free";
						foreground = appUi.warningForeground;
						background = appUi.warningBackground;
						break;
					case 1:
						tip = "Checking if email is free";
						foreground = appUi.infoForeground;
						background = appUi.infoBackground;
						break;
					case 2:
						// A taken address sets both the tooltip and the error, which then blocks
						// every button below.
						tip =
							error = "Email \"" + checkedEmail + "\" is taken." +
								" If this email is yours, click \"choose to Sign In\" instead.";
						foreground = appUi.errorForeground;
						background = appUi.errorBackground;
						break;
					case 3:
						tip = "Email \"" + checkedEmail + "\" is free";
						foreground = appUi.greenForeground;
						background = appUi.greenBackground;
						emailOk = true;
						break;
				}
				emailText.setToolTipText(tip);
			}
			if (pageMode == 1)
				forgotPasswordLink.setEnabled(warning == null && error == null);
			if (sendMailButton != null) {
				// The code mail can be sent only to an address confirmed free.
				sendMailButton.setEnabled(emailOk);
				sendMailButton.setToolTipText(emailOk ?
					"Sends an email to \"" + email + "\"" +
					" with a validation code to input below" :
					null);
			}
			emailText.setForeground(foreground);
			emailText.setBackground(background);

			/*
			 * Recovery email:
			 */
			if (recoveryEmailText != null) {
				// An empty recovery email gives only an information hint, and only when the email
				// has no warning or error. An invalid one is an error, and one equal to the email
				// is a warning.
				foreground = background = null;
				if (recoveryEmail == null || recoveryEmail.isEmpty()) {
					if (email != null) {
						//If email is okay (to avoid multiple warnings/errors)
						if (warning == null && error == null) {
							detail = "Recovery email is highly recommended and can be used when you have forgotten your password.";
							foreground = appUi.infoForeground;
							background = appUi.infoBackground;
						}
					}
				} else if (!Utilities.isValidEmail(recoveryEmail)) {
					if (error == null) {
						error = "Recovery email address \"" + recoveryEmail + "\" is invalid.";
					}
					foreground = appUi.errorForeground;
					background = appUi.errorBackground;
				} else if (recoveryEmail.equals(email)) {
					if (warning == null)
						warning = "Email and Recovery email are the same";
					foreground = appUi.warningForeground;
					background = appUi.warningBackground;
				}
				recoveryEmailText.setForeground(foreground);
				recoveryEmailText.setBackground(background);
			}

			/*
			 * Verification code (the foreground carries over unless a state sets it):
			 */
			if (pageMode == 0 && codeText != null) {
				background = null;
				boolean codeEditable = false;
				boolean codeValidateButton = false;
				String tip = null;
				// Code states count only once the email is confirmed free; otherwise every flag
				// stays false and the code field is disabled.
				if (emailCheckState == 3 && emailOk) {
					if (!email.equals(validatedEmail))
						codeState = 0; //not validated (for this email)
					switch (codeState) {
						case 0:
							// Code entry opens only after a mail was requested for this exact
							// address.
							if (email.equals(sentCodeEmail)) {
								foreground = appUi.warningForeground;
								background = appUi.warningBackground;
								tip = "Verification code must be filled in and verified";
								codeValidateButton = codeEditable = true;
								if (warning == null)
									warning = tip;
							}
							break;
						case 1:
							foreground = appUi.infoForeground;
							background = appUi.infoBackground;
							tip = "Verification code is being verified";
							codeEditable = codeValidateButton = false;
							if (warning == null)
								warning = tip;
							break;
						case 2:
							foreground = appUi.errorForeground;
							background = appUi.errorBackground;
							tip = "Verification code does not match (you can always re-send a new mail)";
							codeValidateButton = codeEditable = true;
							if (error == null)
								error = tip;
							break;
						case 3:
							foreground = appUi.greenForeground;
							background = appUi.greenBackground;
							codeEditable = true;
							codeValidateButton = false;
							tip = "Verification code " + validatedCode + " is valid for email " + validatedEmail;
							break;
						case 4:
							foreground = null;
							codeEditable = true;
							codeValidateButton = false;
							tip = "Verification of email must be done within one week";
							break;
					}
				}

				// An editable but empty code field disables Validate now and leaves Validate later
				// with the state's setting. For example, in state 0 after the mail was sent with
				// no code typed, Validate now is disabled and Validate later is enabled.
				if (	codeEditable &&
						(validationCode == null || validationCode.isEmpty())
				) {
					if (validateLaterButton != null)
						validateLaterButton.setEnabled(codeValidateButton);
					codeValidateButton = false;
				} else if (validateLaterButton != null) {
					validateLaterButton.setEnabled(codeValidateButton);
				}

				codeText.setForeground(foreground);
				codeText.setBackground(background);
				codeText.setEnabled(codeEditable);
				codeText.setToolTipText(tip);
				validateButton.setEnabled(codeValidateButton);
			}

			/*
			 * Password & Sign Up:
			 */
			boolean canSignUpOrIn = false;
			// The password is checked on sign up only after the code is valid, and always on sign
			// in.
			if (	(pageMode == 0 && emailOk && codeState == 3) ||
					pageMode == 1
			) {
				boolean passwordValid = true;
				background = null;
				if (password == null || password.isEmpty()) {
					passwordValid = false;
					foreground = appUi.warningForeground;
					background = appUi.warningBackground;
					if (warning == null)
						warning = "Password must be filled in";
				} else if (!changingPassword) {
					String s = passwordPolicy.check(password);
					if (s != null) {
						passwordValid = false;
						warning = "Password policy requires a strong password. " + s;
						foreground = appUi.warningForeground;
						background = appUi.warningBackground;
					}
				}
				passwordText.setForeground(foreground);
				passwordText.setBackground(background);

				if (pageMode == 0) {
					background = null;
					// A mismatch is reported only when the first password is itself valid.
					if (	passwordValid &&
							(confirmPassword == null || !confirmPassword.equals(password))
					) {
						foreground = appUi.errorForeground;
						background = appUi.errorBackground;
						if (error == null)
							error = "The two passwords do not match";
					}
					confirmPasswordText.setForeground(foreground);
					confirmPasswordText.setBackground(background);
					// Sign Up is enabled only when no error or warning is left, and the prompt
					// then takes the warning slot.
					if (	(error == null && warning == null) && !signedUp
					) {
						canSignUpOrIn = true;
						warning = "Please Sign Up to continue";
					}
				} else {
					/*
					 * Change password page:
					 */
					if (pageMode == 1 && changingPassword) {
						// The new-password field gets its own colours, while the repeat field uses
						// the shared pair, which keeps the password field's foreground unless a
						// check below sets it.
						Color foreground_ = null, background_ = null;
						background = null;
						boolean newPasswordValid = true;
						if (newPassword == null || newPassword.isEmpty()) {
							newPasswordValid = false;
							foreground_ = appUi.warningForeground;
							background_ = appUi.warningBackground;
							if (warning == null)
								warning = "Password must be filled in";
						} else {
							String s = passwordPolicy.check(newPassword);
							if (s != null) {
								newPasswordValid = false;
								foreground_ = appUi.warningForeground;
								background_ = appUi.warningBackground;
								if (warning == null)
									warning = "Password policy requires a strong password. " + s;
							}
						}

						if (newPasswordValid) {
							if (repeatPassword != null && repeatPassword.equals(newPassword)) {
								// Matching passwords are still rejected when the new one equals
								// the current password.
								if (newPassword.equals(password)) {
									foreground = appUi.errorForeground;
									background = appUi.errorBackground;
									if (error == null)
										error = "The new password is the same as the old one";
								}
							} else {
								foreground = appUi.errorForeground;
								background = appUi.errorBackground;
								if (error == null)
									error = "The two passwords do not match";
							}
						}
						newPasswordText.setForeground(foreground_);
						newPasswordText.setBackground(background_);
						repeatPasswordText.setForeground(foreground);
						repeatPasswordText.setBackground(background);
					}

					/*
					 * Sign in page:
					 */
					if (	(error == null && warning == null) &&
							(!signedIn)
					) {
						// Sign In is enabled only with no error or warning, even while the
						// password is being changed.
						canSignUpOrIn = true;
						warning = "Please sign in to continue";
					}
				}
			}

			// Buttons are updated on every pass. On error canSignUpOrIn is false, so they are
			// disabled.
			if (signUpButton != null)
				signUpButton.setEnabled(canSignUpOrIn);
			if (signInButton != null)
				signInButton.setEnabled(canSignUpOrIn);
			if (offlineRegistrationButton != null)
				offlineRegistrationButton.setEnabled(error == null && warning == null);
		} else if (pageMode == 1) {
			// Reached when signed in: the forgot-password link is disabled.
			forgotPasswordLink.setEnabled(false);
		}

		/*
		 * Value for message (severity: 3 error, 2 warning, 1 information, 0 none):
		 */
		String message = null;
		int severityType = 0;
		if (error != null) {
			message = error;
			severityType = 3;
		} else if (warning != null) {
			message = warning;
			severityType = 2;
		} else if (detail != null) {
			message = detail;
			severityType = 1;
		}

		// Finishing needs canFinish and at most an information message. For example, offline with
		// a valid email and no recovery email gives severity 1 and canFinish true, so
		// finishEnabled is true.
		boolean finishEnabled = canFinish && severityType <= 1;
		if (finishEnabled) {
			/*
			 * Need to sign in if not doing offline registration, or
			 * need to sign up if not signed in or offline registration:
			 */
			if (pageMode == 1 && !signedIn) {
				message = "Please sign in.";
				severityType = 2;
				finishEnabled = false;
			} else if (pageMode == 0 && !signedUp) {
				message = "Please sign up.";
				severityType = 2;
				finishEnabled = false;
			}
		}
		validationMessage.setMessage(message, severityType);

		/*
		 * Enable "Finish" button, or block forward for sign up and sign in pages
		 * unless offline registration:
		 */
		validationMessage.onValidate(
			(finishEnabled && (pageMode != 2)) ||
			(pageMode == 2 && offlineContinued));

		/*
		 * Sign Out button:
		 */
		if (signOutButton != null)
			signOutButton.setEnabled(signedUp || signedIn);
	}

	/**
	 * Acts only while the offline layout is showing. It tells the user, notes whether the wizard
	 * is on its user page, and rebuilds the last online layout. A reset that was in progress
	 * resumes at sign in, and the user page is shown again if it was current.
	 */
	private void onLicenseConnected() {
		if (pageMode == 2) {
			boolean userPage = false;
			if (wizard != null) {
				MessageDialog.openConfirm(shell,
					"License Server Connected",
					"The License Server is connected and the normal Sign up or " +
					"Sign in procedure will continue.");
				userPage = (wizard.getContainer().getCurrentPage() == wizard.userPage);
			}

			// clearPage leaves lastPageMode unchanged here, because the mode being left is
			// offline.
			clearPage();
			if (lastPageMode == 1 || lastPageMode == 3) {
				buildSignInPage();
			} else {
				buildSignUpPage();
			}
			if (userPage)
				wizard.getContainer().showPage(wizard.userPage);

			layout(true, true);
			if (userPage) {
				if (emailText != null)
					emailText.setFocus();
			}
			refreshValidation();
			wizard.refreshButtons();
		}
	}

	/**
	 * Always disposes the wizard's registration. The layout switches to offline only from a
	 * sign-up or sign-in page not yet completed, or from the reset page. It stays the same if
	 * already offline or signed in or up.
	 */
	private void onLicenseClosed() {
		wizard.disposeRegistration();

		if (pageMode == 2) {
			return;
		}
		if (	(pageMode == 0 && signedUp) ||
				(pageMode == 1 && signedIn)
		)
			return;

		// Stored before clearPage so onLicenseConnected can return to this mode.
		lastPageMode = pageMode;

		clearPage();
		buildOfflinePage();
		layout(true, true);
		if (emailText != null)
			emailText.setFocus();
		refreshValidation();
		wizard.refreshButtons();
	}

	/**
	 * Lets the wizard force the offline handling when the server is not connected at that moment.
	 */
	void checkConnection() {
		if (!licenseSystem.isConnected()) {
			onLicenseClosed();
		}
	}

	/**
	 * The callbacks may run off the UI thread, so each one only sets the flag and posts the widget
	 * work through asyncExec.
	 */
	private final ILicenseServerListener licenseServerListener = new ILicenseServerListener() {
		@Override
		public void onConnected(ILicenceSystemComm lsComm) {
			connected = true;
			display.asyncExec(() -> {
				onLicenseConnected();
			});
		}

		@Override
		public void onClosed(ILicenceSystemComm lsComm) {
			connected = false;
			display.asyncExec(() -> {
				onLicenseClosed();
			});
		}
	};

	/**
	 * Takes the license system's details map, puts the current email under "IZS-Email", optionally
	 * stores the recovery email, and passes the map with this page to offline registration. It
	 * returns the same map.
	 */
	private Map<String, String> collectDetails(boolean setAdditionalDetails) {
		Map<String, String> details = licenseSystem.getDetails();
		details.put("IZS-Email", email);

		/*
		 * Recovery email:
		 */
		if (setAdditionalDetails)
			licenseSystem.setRecoveryEmail(recoveryEmail);

		licenseSystem.performOfflineRegistration(details, this);
		return details;
	}

	/**
	 * Offline mode reports no password, since no server account was used.
	 */
	String getPassword() {
		return pageMode != 2 ? password : null;
	}
}
