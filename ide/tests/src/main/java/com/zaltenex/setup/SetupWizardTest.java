/*
 * Drives the setup wizard through its start, account and project pages, checking page messages,
 * enabled buttons, the answers in message boxes and the values left in the license system's
 * details. Each test opens the wizard asynchronously, finds it through awaitWizard and acts on it
 * on the UI thread. Boxes raised by refusals or by Cancel are answered with JobsA.answer. Every
 * test but the Finish one ends with cancel, so no wizard stays open. Private members are reached
 * by reflection, through call and openOnAccountPage.
 */
package com.zaltenex.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.Activator;
import com.zaltenex.BehindTheGate;
import com.zaltenex.JobsA;
import com.zaltenex.project.ModuleNature;
import com.zaltenex.project.NewModuleProjectWizardStartupPage1;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.server.ServerConfigFile;
import com.zaltenex.swt.WizardDialog;
import com.galvedor.license.IDesignerLicenseSystem;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The setup wizard behind the gate: opened directly with the refusing licence-server stand-in, as the licensee
 * page's "Change user" opens it (the modal variant) and as the gate opens it (the gate variant, by its own method);
 * the stand-in is never connected and refuses every request, so the account page turns to offline registration at
 * once; the tests of signing up and in bring its Sign Up page back by the method its link calls.
 */
@ExtendWith(BehindTheGate.class)
class SetupWizardTest {
	/**
	 * Matched with contains, so it may be only part of a longer box message.
	 */
	private static final String REFUSED = "The License Server cannot be reached";

	/** A-J3: the wizard opens on its start page, goes to the account page, and a confirmed Cancel logs off. */
	@Test
	void wizardShowsItsPagesAndCancelAsksFirst() throws Exception {
		// The async thread sets the dialog's result; the value open means it has not returned yet,
		// which the later wait polls on.
		AtomicReference<String> result = new AtomicReference<>("open");
		IDesignerLicenseSystem ls = JobsA.licenseSystem();
		JobsA.async(() -> result.set(SetupWizard.runRegistrationDialog(JobsA.shell(), ls)));
		SetupWizard wizard = awaitWizard();
		JobsA.run(() -> {
			assertSame(wizard.startPage, wizard.dialog.getCurrentPage());
			assertEquals(3, wizard.getPageCount());
			assertNull(wizard.projectPage);
			String texts = JobsA.texts((Composite) wizard.startPage.getControl());
			assertTrue(texts.contains("The License Server is not connected: you can continue the registration offline."), texts);
			next(wizard);
			assertSame(wizard.userPage, wizard.dialog.getCurrentPage());
			assertTrue(wizard.userPage.accountPage.isOfflineMode());
		});
		// Cancel is clicked asynchronously because it raises a confirmation box. Answering Cancel
		// in that box keeps the wizard open, as the unchanged result shows.
		JobsA.async(() -> JobsA.click(JobsA.find(wizard.dialog.getShell(), Button.class, "Cancel")));
		assertTrue(JobsA.answer("Confirm Cancel", "Cancel").contains("If you cancel the Setup Wizard, zalteNex will exit."));
		assertEquals("open", result.get());
		// The second Cancel, confirmed with OK, closes the wizard, and the result becomes the
		// logoff marker.
		cancel(wizard);
		JobsA.waitFor(() -> !"open".equals(result.get()), "the wizard to close");
		assertEquals("*LOGOFF*", result.get());
	}

	/** A-J3a: sign-up filters and checks the email; the server's refusal of the free-email check is shown. */
	@Test
	void signUpChecksTheEmailAndShowsTheRefusal() throws Exception {
		SetupWizard wizard = openOnAccountPage(true);
		AccountPage page = wizard.userPage.accountPage;
		JobsA.run(() -> {
			// call reaches the page's private showSignUp by reflection, so the Sign Up fields
			// exist before they are looked up.
			call(page, "showSignUp");
			assertTrue(JobsA.texts(page).contains("Sign Up:"));
			Text email = JobsA.field(page, "Email:");
			// Typed text is lower-cased as it goes in: Ann@B is read back as ann@b, which the page
			// reports as invalid with an error type.
			email.setText("Ann@B");
			assertEquals("ann@b", email.getText());
			assertEquals("Email address \"ann@b\" is invalid.", wizard.userPage.getMessage());
			assertEquals(IMessageProvider.ERROR, wizard.userPage.getMessageType());
		});
		// A full address starts the server check, whose refusal appears in a box. setText runs
		// asynchronously so answer can dismiss that box.
		JobsA.async(() -> JobsA.field(page, "Email:").setText("ann@b.cc"));
		assertTrue(JobsA.answer("Verify Email error", "OK").contains(REFUSED));
		JobsA.run(() -> {
			// Using the same address for recovery gives the equality message and disables both the
			// validation and Sign Up buttons.
			JobsA.field(page, "Recovery email:").setText("ann@b.cc");
			assertEquals("Email and Recovery email are the same", wizard.userPage.getMessage());
			assertFalse(JobsA.find(page, Button.class, "Send email validation mail").isEnabled());
			assertFalse(JobsA.find(page, Button.class, "Sign Up").isEnabled());
		});
		cancel(wizard);
	}

	/** A-J3b: sign-in checks the passwords and shows the server's refusal; the details are kept for the registration. */
	@Test
	void signInChecksThePasswordsAndShowsTheRefusal() throws Exception {
		SetupWizard wizard = openOnAccountPage(true);
		AccountPage page = wizard.userPage.accountPage;
		// One password that passes the strength rule, used as the old and the new password alike.
		String strong = "Str0ng!Passw0rd#2";
		JobsA.run(() -> {
			call(page, "showSignUp");
			JobsA.click(JobsA.find(page, Link.class, l -> l.getText().contains("choose to Sign In")));
			assertTrue(JobsA.texts(page).contains("Sign In:"));
			JobsA.field(page, "Email:").setText("bea@b.cc");
			// abc fails the policy and keeps Sign In disabled; the strong password replaces the
			// message with the plain sign-in prompt.
			JobsA.field(page, "Password:").setText("abc");
			assertTrue(wizard.userPage.getMessage().startsWith("Password policy requires a strong password. "), wizard.userPage.getMessage());
			assertFalse(JobsA.find(page, Button.class, "Sign In").isEnabled());
			JobsA.field(page, "Password:").setText(strong);
			assertEquals("Please sign in to continue", wizard.userPage.getMessage());
			// An address with nothing after @ disables Sign In again, even with a strong password.
			JobsA.field(page, "Email:").setText("bea@");
			assertFalse(JobsA.find(page, Button.class, "Sign In").isEnabled());
			JobsA.field(page, "Email:").setText("bea@b.cc");
			// Between the two Change password clicks, a new password equal to the old one gives
			// its message; after the second click Sign In is enabled again.
			JobsA.click(JobsA.find(page, Button.class, "Change password"));
			JobsA.field(page, "New password:").setText(strong);
			JobsA.field(page, "Again:").setText(strong);
			assertEquals("The new password is the same as the old one", wizard.userPage.getMessage());
			JobsA.click(JobsA.find(page, Button.class, "Change password"));
			assertTrue(JobsA.find(page, Button.class, "Sign In").isEnabled());
		});
		JobsA.async(() -> JobsA.click(JobsA.find(page, Button.class, "Sign In")));
		assertTrue(JobsA.answer("Sign In error", "OK").contains(REFUSED));
		// After the refusal Sign In stays enabled, and the typed email is kept in the license
		// system's details.
		assertTrue(JobsA.sync(() -> JobsA.find(page, Button.class, "Sign In").isEnabled()));
		assertEquals("bea@b.cc", wizard.licenseSystem.getDetails().get("IZS-Email"));
		cancel(wizard);
	}

	/** A-J3c: a reset code is asked for a valid email only, and the server's refusal to send it is shown. */
	@Test
	void forgottenPasswordAsksForACodeAndShowsTheRefusal() throws Exception {
		SetupWizard wizard = openOnAccountPage(true);
		AccountPage page = wizard.userPage.accountPage;
		JobsA.run(() -> {
			call(page, "showSignUp");
			JobsA.click(JobsA.find(page, Link.class, l -> l.getText().contains("choose to Sign In")));
			JobsA.field(page, "Email:").setText("cid");
			assertFalse(JobsA.find(page, Link.class, l -> l.getText().startsWith("Forgotten")).isEnabled());
			JobsA.field(page, "Email:").setText("cid@b.cc");
			assertTrue(JobsA.find(page, Link.class, l -> l.getText().startsWith("Forgotten")).isEnabled());
		});
		JobsA.async(() -> JobsA.click(JobsA.find(page, Link.class, l -> l.getText().startsWith("Forgotten"))));
		// Two boxes come in order: a confirmation naming the address, answered Yes, then the
		// refusal, answered OK. The page stays on Sign In afterwards.
		assertTrue(JobsA.answer("Forgotten password", "Yes").contains("a verification code will be sent to \"cid@b.cc\""));
		assertTrue(JobsA.answer("Forgotten password", "OK").contains(REFUSED));
		assertTrue(JobsA.sync(() -> JobsA.texts(page)).contains("Sign In:"));
		cancel(wizard);
	}

	/** A-J3d: without a License Server the account page registers offline with the emails typed. */
	@Test
	void offlineRegistrationTakesTheEmails() throws Exception {
		SetupWizard wizard = openOnAccountPage(false);
		AccountPage page = wizard.userPage.accountPage;
		// Offline registration moves on to the project page and stores the two emails under
		// IZS-Email and IZS-AdditionalEmail.
		offline(wizard, page, "dan@b.cc", "dan.backup@b.cc");
		assertEquals("dan@b.cc", wizard.licenseSystem.getDetails().get("IZS-Email"));
		assertEquals("dan.backup@b.cc", wizard.licenseSystem.getDetails().get("IZS-AdditionalEmail"));
		assertSame(wizard.projectPage, JobsA.sync(() -> wizard.dialog.getCurrentPage()));
		cancel(wizard);
	}

	/** A-J3e: Finish writes the default server configuration, registers offline and creates the quickstart project. */
	@Test
	void finishWritesTheServerConfigurationAndCreatesTheProject() throws Exception {
		// An existing project named a3e-taken gives the name clash checked below.
		IProject taken = JobsA.moduleProject("a3e-taken");
		SetupWizard wizard = openOnAccountPage(false);
		offline(wizard, wizard.userPage.accountPage, "eve@b.cc", "");
		NewModuleProjectWizardStartupPage1 projectPage = wizard.projectPage;
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("a3e-quick");
		// The server folder is emptied first, so after Finish it must hold exactly one
		// configuration file, and that file must load.
		File serverDir = new File(Activator.getUserPrivateDirectory(), "server");
		for (File f : serverDir.exists() ? serverDir.listFiles() : new File[0])
			f.delete();
		JobsA.run(() -> {
			Composite c = (Composite) projectPage.getControl();
			Text name = JobsA.find(c, Text.class, (String) null);
			name.setText(taken.getName());
			assertEquals("A project 'a3e-taken' exists already", projectPage.getErrorMessage());
			// A taken name blocks Finish; after a free name is typed and the text tables option
			// clicked, Finish is allowed.
			assertFalse(wizard.canFinish());
			name.setText(project.getName());
			JobsA.click(JobsA.find(c, Button.class, "Create text tables"));
			assertTrue(wizard.canFinish());
		});
		JobsA.async(() -> JobsA.click(JobsA.find(wizard.dialog.getShell(), Button.class, "Finish")));
		// The dialog's shell reads as null once the wizard has closed, which marks Finish as done.
		JobsA.waitFor(() -> JobsA.sync(() -> wizard.dialog.getShell() == null), "the wizard to finish");
		assertTrue(project.hasNature(ModuleNature.NATURE_ID));
		// The project must have the module nature and the Java builder in its build spec. The
		// module model comes later, so it is polled for.
		assertTrue(Arrays.stream(project.getDescription().getBuildSpec()).anyMatch(c -> JavaCore.BUILDER_ID.equals(c.getBuilderName())), "Java builder");
		JobsA.waitFor(() -> ProjectManager.getInstance().getModuleModel(project) != null, "the quickstart module");
		File[] configs = serverDir.listFiles();
		assertEquals(1, configs.length);
		assertNotNull(ServerConfigFile.loadFile(configs[0]));
		assertEquals("eve@b.cc", wizard.licenseSystem.getDetails().get("IZS-Email"));
	}

	private static SetupWizard awaitWizard() throws InterruptedException {
		// Waits for a shell whose data is a WizardDialog with a current page from a SetupWizard.
		// The pattern variable d lets one condition test both.
		Shell shell = JobsA.awaitShell(s -> s.getData() instanceof WizardDialog d && d.getCurrentPage() != null
				&& d.getCurrentPage().getWizard() instanceof SetupWizard, "the setup wizard");
		return JobsA.sync(() -> (SetupWizard) ((WizardDialog) shell.getData()).getCurrentPage().getWizard());
	}

	/** @param modal true: the modal variant (the licensee page's "Change user"), false: the gate's variant */
	private static SetupWizard openOnAccountPage(boolean modal) throws Exception {
		IDesignerLicenseSystem ls = JobsA.licenseSystem();
		if (modal) {
			JobsA.async(() -> SetupWizard.runRegistrationDialog(JobsA.shell(), ls));
		} else {
			// The gate variant's method is private; it is found by its exact parameter types, made
			// accessible and invoked statically with an empty builder and false.
			Method open = SetupWizard.class.getDeclaredMethod("openRegistrationDialog", Shell.class, IDesignerLicenseSystem.class, StringBuilder.class,
					boolean.class);
			open.setAccessible(true);
			JobsA.async(() -> open.invoke(null, JobsA.shell(), ls, new StringBuilder(), false));
		}
		SetupWizard wizard = awaitWizard();
		// One Next moves from the start page to the account page.
		JobsA.run(() -> next(wizard));
		return wizard;
	}

	/**
	 * Checks the offline form's rules, then registers. An empty email gives the must-specify
	 * message and disables the button; once an email is set, the button is enabled whatever the
	 * recovery value is, the empty one in the Finish test included.
	 */
	private static void offline(SetupWizard wizard, AccountPage page, String email, String recovery) {
		JobsA.run(() -> {
			assertTrue(page.isOfflineMode());
			assertTrue(JobsA.texts(page).contains("Offline:"));
			Button go = JobsA.find(page, Button.class, "Continue offline registration");
			JobsA.field(page, "Email:").setText("");
			assertEquals("You must specify your email.", wizard.userPage.getMessage());
			assertFalse(go.isEnabled());
			JobsA.field(page, "Email:").setText(email);
			JobsA.field(page, "Recovery email:").setText(recovery);
			assertTrue(go.isEnabled());
			JobsA.click(go);
		});
	}

	private static void next(SetupWizard wizard) {
		JobsA.click(JobsA.find(wizard.dialog.getShell(), Button.class, "Next"));
	}

	/**
	 * The click is asynchronous because the confirmation box has to be answered from this thread.
	 * The wait ends when the dialog's shell is gone.
	 */
	private static void cancel(SetupWizard wizard) throws InterruptedException {
		JobsA.async(() -> JobsA.click(JobsA.find(wizard.dialog.getShell(), Button.class, "Cancel")));
		JobsA.answer("Confirm Cancel", "OK");
		JobsA.waitFor(() -> JobsA.sync(() -> wizard.dialog.getShell() == null), "the wizard to close");
	}

	/**
	 * Invokes a no-argument method declared on the object's own class, private ones included;
	 * getDeclaredMethod does not find a method declared only on a superclass.
	 */
	private static void call(Object o, String method) throws Exception {
		Method m = o.getClass().getDeclaredMethod(method);
		m.setAccessible(true);
		m.invoke(o);
	}
}
