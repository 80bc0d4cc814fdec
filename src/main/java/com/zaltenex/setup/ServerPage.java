package com.zaltenex.setup;

import com.zaltenex.server.config.EditorLetsEncryptDomain;
import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.license.ProfilePicture;
import com.galvedor.user.IBasicUserInfoDetailNames;

import java.io.IOException;
import java.util.Map;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The development server page of the setup wizard: the licensee, and whether the web server of the
 * development server serves the licensee's own domain over HTTPS with a Let's Encrypt certificate
 * (the domain and the e-mail for Let's Encrypt). The default server configuration itself is written
 * when the wizard finishes.
 */
final class ServerPage extends WizardPage implements IBasicUserInfoDetailNames {
	/** A host name with at least one dot, e.g. "apps.example.com". */
	private static final String DOMAIN_PATTERN = "(?i)([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}";
	private final SetupWizard wizard;
	/** Serve the domain over HTTPS with a Let's Encrypt certificate. */
	volatile boolean webServerEnabled;
	/** The domain to serve. */
	volatile String domain = "";
	/** The name of the web server's key: the domain, or "localhost" without one (set by collectSettings). */
	volatile String keyName = "localhost";
	private volatile String email = "";
	private Label licenseeLabel, pictureLabel;
	private Text domainText, emailText;
	private Image picture;

	ServerPage(SetupWizard wizard, boolean exitOnCancel) {
		super("server", exitOnCancel ? "Server" : "Development Server", wizard.serverConfigImage);
		this.wizard = wizard;
		setDescription("The development server runs your apps on this machine.");
	}

	@Override
	public void createControl(Composite parent) {
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new GridLayout(2, false));
		c.addListener(SWT.Dispose, e -> disposePicture());
		pictureLabel = new Label(c, SWT.NONE);
		pictureLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		licenseeLabel = new Label(c, SWT.WRAP);
		licenseeLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd.widthHint = wizard.pageWidth;
		Label intro = new Label(c, SWT.WRAP);
		intro.setLayoutData(gd);
		intro.setText("A default configuration of the development server is created when the setup finishes. "
				+ "Its web server can also serve your own domain over HTTPS, with a certificate from Let's Encrypt.");
		Button enable = new Button(c, SWT.CHECK);
		enable.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		enable.setText("Serve my domain over HTTPS with a Let's Encrypt certificate");
		new Label(c, SWT.NONE).setText("&Domain:");
		domainText = new Text(c, SWT.BORDER | SWT.SINGLE);
		domainText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		domainText.setMessage("e.g. apps.example.com");
		new Label(c, SWT.NONE).setText("&Email:");
		emailText = new Text(c, SWT.BORDER | SWT.SINGLE);
		emailText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		emailText.setMessage("for the notices of Let's Encrypt");
		emailText.setText(email);
		enable.addListener(SWT.Selection, e -> {
			webServerEnabled = enable.getSelection();
			validate();
		});
		domainText.addListener(SWT.Modify, e -> {
			domain = domainText.getText().trim().toLowerCase();
			validate();
		});
		emailText.addListener(SWT.Modify, e -> {
			email = emailText.getText().trim();
			validate();
		});
		setControl(c);
		validate();
	}

	private void validate() {
		domainText.setEnabled(webServerEnabled);
		emailText.setEnabled(webServerEnabled);
		String error = null;
		if (webServerEnabled) {
			if (!domain.matches(DOMAIN_PATTERN))
				error = domain.isEmpty() ? "Enter the domain to serve." : "\"" + domain + "\" is not a domain name.";
			else if (!Utilities.isValidEmail(email))
				error = email.isEmpty() ? "Enter the email for Let's Encrypt." : "Email address \"" + email + "\" is invalid.";
		}
		setErrorMessage(error);
		setPageComplete(error == null);
	}

	/** Shows the licensee, and takes the licensee's email for Let's Encrypt unless one is typed. */
	void updateFrom(Map<String, String> details, ProfilePicture profilePicture) {
		String name = null, mail = null;
		if (details != null) {
			mail = details.get(EMAIL);
			name = details.get(FULL_NAME);
			if (name == null || name.isEmpty())
				name = ((details.getOrDefault(FIRST_NAME, "") + " " + details.getOrDefault(LAST_NAME, "")).trim());
		}
		if (email.isEmpty() && mail != null && emailText != null)
			emailText.setText(mail);
		if (licenseeLabel == null || licenseeLabel.isDisposed())
			return;
		String licensee = ((name != null ? name : "") + (mail != null ? " <" + mail + ">" : "")).trim();
		licenseeLabel.setText("Licensee: " + (licensee.isEmpty() ? "unknown" : licensee));
		disposePicture();
		if (profilePicture != null) {
			try {
				ImageData data = new ImageData(profilePicture.getFile().getPath());
				int size = wizard.applicationUI.cx(64);
				picture = new Image(getShell().getDisplay(), data.scaledTo(size, Math.max(1, data.height * size / Math.max(1, data.width))));
			} catch (IOException | SWTException e) {
				ILog.WARNING(getClass(), "Profile picture {} not shown: {}", profilePicture.getName(), e.getMessage());
			}
		}
		pictureLabel.setImage(picture);
		licenseeLabel.getParent().layout(true);
	}

	private void disposePicture() {
		if (picture != null) {
			if (pictureLabel != null && !pictureLabel.isDisposed())
				pictureLabel.setImage(null);
			picture.dispose();
			picture = null;
		}
	}

	/** Sets up the Let's Encrypt domain of the server configuration with this page's email. */
	void applyLetsEncrypt(EditorLetsEncryptDomain letsEncryptDomain) {
		letsEncryptDomain.setString("email", email);
	}

	/** Takes over the settings before the registration (may be called on any thread). */
	void collectSettings() {
		keyName = webServerEnabled && !domain.isEmpty() ? domain : "localhost";
	}
}
