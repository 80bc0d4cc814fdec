/*
 * Tests the server configuration view in two ways: a file made by the new-configuration wizard is
 * edited and saved, and a default file gets an app, a map key check and a tooltip. Each test
 * writes to its own temporary file and reads the view's settings through the view's field named
 * file. Properties are set through the view's property editor, and each setRow result is asserted
 * to be null. After each test the view is saved and hidden, so the next test finds it closed.
 */
package com.zaltenex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.Activator;
import com.zaltenex.BehindTheGate;
import com.zaltenex.D2;
import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.server.config.EditorServerAppConfig;
import com.zaltenex.server.config.EditorServerSettings;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropErrorItemOrigin;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IViewPart;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Jobs D2-J21 and J22: server configuration files in their view, and their model. */
@ExtendWith(BehindTheGate.class)
class ServerJobsTest {
	/**
	 * Each call makes a new temporary directory, so the two tests never share a folder even if
	 * they use the same file name.
	 */
	private static File newFile(String name) throws Exception {
		File file = new File(Files.createTempDirectory("d2-server").toFile(), name);
		file.deleteOnExit();
		return file;
	}

	private static EditorServerSettings settings(ServerConfigView view) throws Exception {
		ServerConfigFile file = D2.field(view, "file");
		return file.getSettings();
	}

	/**
	 * Saves before hiding; when no view is open, nothing is done.
	 */
	@AfterEach
	void hide() {
		D2.run(() -> {
			var page = D2.page();
			IViewPart view = page.findView(ServerConfigView.ID);
			if (view != null) {
				((ServerConfigView) view).doSave(null);
				page.hideView(view);
			}
		});
	}

	@Test
	void newConfigurationOpensInTheViewIsEditedAndSaved() throws Exception {
		File file = newFile("d2.iiziServer");
		WizardDialog dialog = D2.sync(() -> {
			WizardDialog d = new WizardDialog(D2.shell(), new NewServerConfigWizard());
			// With blocking off, open returns at once, so the test can fill in the wizard while it
			// stays open.
			d.setBlockOnOpen(false);
			d.open();
			return d;
		});
		D2.run(() -> {
			// A name ending in .txt must raise the page's error before the right name is typed and
			// Finish pressed.
			Text path = D2.controls(dialog.getShell(), Text.class).get(0);
			path.setText(file.getPath() + ".txt");
			assertEquals("The file name must end with .iiziServer", dialog.getCurrentPage().getErrorMessage());
			path.setText(file.getPath());
			D2.click(D2.button(dialog.getShell(), "Finish"));
		});
		// Finish is expected to have shown the new file in the view. Canonical forms are compared
		// because the temporary path may be written in another form.
		ServerConfigView view = D2.sync(() -> (ServerConfigView) D2.page()
				.findView(ServerConfigView.ID));
		EditorServerSettings settings = settings(view);
		assertEquals(file.getCanonicalFile(), settings.getConfigFile().getCanonicalFile());
		D2.run(() -> {
			assertNull(D2.setRow(D2.field(view, "propertyEditor"), settings, "$descr", "D2 server"));
		});
		// The dirty mark is polled for before saving, and it must be cleared once the save is
		// done.
		D2.waitFor("the dirty mark", view::isDirty);
		D2.run(() -> view.doSave(null));
		assertFalse(view.isDirty());
		assertTrue(Files.readString(file.toPath()).contains("D2 server"), Files.readString(file.toPath()));
		// The history may hold the file in its given or canonical form, so either one is accepted.
		// The preference value must name the file as well.
		assertTrue(ServerConfigFile.getHistory().contains(file.getCanonicalFile()) || ServerConfigFile.getHistory().contains(file), ServerConfigFile.getHistory().toString());
		assertTrue(Activator.getInstance().getPreferenceStore().getString("com.zaltenex.serverConfig.history").contains("d2.iiziServer"));
	}

	@Test
	void environmentsHoldAppsAndCheckTheirGoogleMapsKey() throws Exception {
		File file = newFile("model.iiziServer");
		// The default configuration is written first, so the view opens a file that already has an
		// environment named default.
		NewServerConfigWizard.createDefault(file);
		D2.run(() -> ServerConfigView.show(file));
		ServerConfigView view = D2.sync(() -> (ServerConfigView) D2.page()
				.findView(ServerConfigView.ID));
		EditorServerSettings settings = settings(view);
		GProp<?> env = settings.getServerConfigEnvironment("default");
		D2.run(() -> {
			Tree tree = D2.<FilteredCommonViewer>field(view, "viewer").getTree();
			// With apps selected, the context menu item starting with New adds an app, which is
			// later taken as the first EditorServerAppConfig in the environment.
			D2.select(tree, "apps");
			D2.contextMenu(tree, "New ");
			D2.select(tree, "default");
			// The key is 41 characters: one space, the four letters AIza, 35 copies of x, one
			// space. The outer spaces are what the expected error message below names.
			assertNull(D2.setRow(D2.field(view, "propertyEditor"), env, "keyGoogleMaps", " AIza" + "x".repeat(35) + " "));
		});
		EditorServerAppConfig app = ((com.galvedor.prop.PropCnr) env).getAllProps(EditorServerAppConfig.class)[0];
		D2.run(() -> {
			D2.select(D2.<FilteredCommonViewer>field(view, "viewer").getTree(), app.getPropName());
			assertNull(D2.setRow(D2.field(view, "propertyEditor"), app, "fileName", "shop.jar"));
		});
		// The app's server directory must be the folder holding the configuration file.
		assertEquals(file.getCanonicalFile().getParentFile(), app.getServerDirectory().getCanonicalFile());
		// The errored items are collected afresh on each poll until the message about the spaces
		// appears.
		D2.waitFor("the key's verification", () -> {
			ArrayList<PropErrorItemOrigin> errors = new ArrayList<>();
			settings.getErroredPropItems(errors, true);
			return errors.stream().anyMatch(e -> e.item().getMessage().equals("Remove the leading or trailing spaces from the key"));
		});
		D2.run(() -> {
			// A temporary shell holds the tooltip's controls. The test checks them for the label
			// and the jar name set above, then disposes the shell.
			Shell tip = new Shell(D2.shell());
			DesignerProp.createCNToolTip(app, null, null, tip);
			assertTrue(D2.controls(tip, Label.class).stream().map(Label::getText).toList().containsAll(java.util.List.of("Jar file name:", "shop.jar")),
					"the jar file name in the tooltip");
			tip.dispose();
		});
	}
}
