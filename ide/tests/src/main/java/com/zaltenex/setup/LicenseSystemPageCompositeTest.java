/*
 * Checks the licensee preference page against a license system filled with known details and a
 * profile picture. It covers the fields, the state text, the address block, the disabled server
 * actions and the picture's warnings. A second opening uses a file that is not an image. The page
 * is reached through open, which starts the preference dialog asynchronously and waits for its
 * shell. Each block of checks closes that shell itself, and finally removes the pictures and
 * clears the details again.
 */
package com.zaltenex.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.BehindTheGate;
import com.zaltenex.JobsA;
import com.galvedor.license.DesignerLicenseGate;
import com.galvedor.license.IDesignerLicenseSystem;
import com.galvedor.license.ProfilePicture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(BehindTheGate.class)
class LicenseSystemPageCompositeTest {
	/** A-J4: the licensee page shows the licensee's details, the state and the picture's faults; the server actions are off. */
	@Test
	void licenseePageShowsTheDetailsAndTheState() throws Exception {
		IDesignerLicenseSystem ls = JobsA.licenseSystem();
		Map<String, String> details = ls.getDetails();
		// The returned map is cleared and filled in place, and cleared once more in finally.
		details.clear();
		details.putAll(Map.of("IZS-Email", "ann@b.cc", "IZS-FirstName", "Ann", "IZS-LastName", "Lee", "IZS-ZipCode", "123 45",
				"IZS-City", "Town", "IZS-WorkPhone", "+46 1"));
		// A 100x60 PNG is both smaller than 250x250 and not square, so the tooltip below must
		// carry both lines.
		File picture = new File(System.getProperty("user.home"), "a4.png");
		ImageIO.write(new BufferedImage(100, 60, BufferedImage.TYPE_INT_RGB), "png", picture);
		ls.setProfilePicture(new ProfilePicture(picture));
		try {
			LicenseSystemPageComposite page = open();
			JobsA.run(() -> {
				assertEquals("ann@b.cc", JobsA.field(page, "Email:").getText());
				assertEquals(ls.getInstallationID(), JobsA.field(page, "Install ID:").getText());
				assertEquals(DesignerLicenseGate.describe(SetupWizard.collectFacts(ls)), JobsA.field(page, "License state:").getText());
				// The multi-line text joins first and last name, then zip code and city, then a
				// blank line and the work phone.
				assertEquals("Ann Lee\n123 45 Town\n\nWork phone: +46 1", JobsA.find(page, Text.class, t -> (t.getStyle() & SWT.MULTI) != 0).getText());
				assertTrue(JobsA.texts(page).contains("License Server not configured"));
				// With no License Server configured, each of the three server buttons must be
				// disabled.
				for (String button : new String[] { "Activate", "Change user or password", "Release this installation" })
					assertFalse(JobsA.find(page, Button.class, button).isEnabled(), button);
				Label image = JobsA.find(page, Label.class, l -> l.getImage() != null);
				assertEquals("File a4.png\nImage size must be at least 250x250 pixels and is 100x60 pixels\n"
						+ "Warning: image is not square, its size is 100x60 pixels", image.getToolTipText());
				page.getShell().close();
			});

			// Overwriting the same file with plain text makes it fail to load, so the second
			// page's tooltip reports the failure instead of size warnings.
			Files.writeString(picture.toPath(), "not an image");
			ls.setProfilePicture(new ProfilePicture(picture));
			LicenseSystemPageComposite again = open();
			JobsA.run(() -> {
				Label image = JobsA.find(again, Label.class, l -> l.getToolTipText() != null && l.getToolTipText().startsWith("Failed loading image:"));
				assertNotNull(image);
				again.getShell().close();
			});
		} finally {
			ls.removeProfilePictures();
			details.clear();
		}
	}

	/** The root preference page "zalteNex", the licensee page. */
	private static LicenseSystemPageComposite open() throws InterruptedException {
		// The dialog is opened asynchronously so the test thread can wait for the Preferences
		// shell and then find the page inside it.
		JobsA.async(() -> PreferencesUtil.createPreferenceDialogOn(JobsA.shell(), "com.zaltenex.preferences", null, null).open());
		Shell shell = JobsA.awaitShell("Preferences");
		return JobsA.sync(() -> JobsA.find(shell, LicenseSystemPageComposite.class, (String) null));
	}
}
