/*
 * Drives the add-module-nature command through its wizard on two projects: a Java project, where
 * Finish should turn it into a module project, and a plain project, where the wizard shows an
 * error and disables Finish. Each test runs the command with execute, finds the wizard shell with
 * wizard(), then presses buttons on the UI thread inside ui(...). The assertions afterwards read
 * the project description, the raw class path, the module folders and the active perspective. The
 * first test saves the workbench perspective and restores it in a finally block, so a failing
 * assertion still leaves the page as it found it.
 */
package com.zaltenex.project;

import static com.zaltenex.JavaModuleProjects.awaitShell;
import static com.zaltenex.JavaModuleProjects.button;
import static com.zaltenex.JavaModuleProjects.execute;
import static com.zaltenex.JavaModuleProjects.javaProject;
import static com.zaltenex.JavaModuleProjects.page;
import static com.zaltenex.JavaModuleProjects.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.BehindTheGate;
import com.zaltenex.JavaModuleProjects;
import com.zaltenex.java.classpath.IzClasspathContainer;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** C-J3: "Configure > Add Module Nature..." (command com.zaltenex.project.addModuleNature) on a project. */
@ExtendWith(BehindTheGate.class)
class AddModuleNatureTest {
	/**
	 * Command id passed to execute by both tests.
	 */
	private static final String COMMAND = "com.zaltenex.project.addModuleNature";

	@Test
	void finishMakesTheJavaProjectAModuleProject() throws Exception {
		IProject p = javaProject("natureJava").getProject();
		// Captured before the switch below so the finally block can put this perspective back.
		IPerspectiveDescriptor before = ui(() -> page().getPerspective());
		// in the module perspective already, the wizard asks no question about switching to it
		ui(() -> {
			page().setPerspective(PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(ModulePerspective.PERSPECTIVE_ID));
			return null;
		});
		try {
			// The returned holder is read only after Finish and the model load below; a null value
			// there means the command reported no failure.
			var failure = execute(COMMAND, p);
			Shell s = wizard();
			ui(() -> {
				// A null error message means the page accepted the Java project; Finish is pressed
				// by sending a Selection event straight to the button rather than a real click.
				assertNull(((WizardDialog) s.getData()).getCurrentPage().getErrorMessage());
				button(s, "Finish").notifyListeners(SWT.Selection, new Event());
				return null;
			});
			// The model returned here is compared by identity with the one the nature hands out,
			// so both must be the same object.
			ModuleModel m = JavaModuleProjects.loaded(p);
			assertNull(failure.get());
			// List equality also checks order: the module nature must come first and the Java
			// nature second.
			assertEquals(List.of(ModuleNature.NATURE_ID, JavaCore.NATURE_ID), List.of(p.getDescription().getNatureIds()));
			assertTrue(ModuleModel.from(p) == m, "the nature holds the model the project manager loaded");
			boolean container = false;
			for (IClasspathEntry e : JavaCore.create(p).getRawClasspath()) {
				// The |= keeps the flag true once any raw entry is a container whose path starts
				// with the IzClasspathContainer ID; other entries leave it as it was.
				container |= e.getEntryKind() == IClasspathEntry.CPE_CONTAINER && IzClasspathContainer.ID.equals(e.getPath().segment(0));
			}
			assertTrue(container, "the runtime container is on the build path");
			// Every Folder value must exist on disk under the module folder, and the model's
			// container for it must sit directly under the root container.
			for (Folder f : Folder.values()) {
				assertTrue(p.getFolder(ModuleModel.MODULE_FOLDER + "/" + f.folderName).exists(), f.folderName);
				assertTrue(m.getModuleFolder(f.folderName).getContainer().getParent() == m.getRootContainer(), f.folderName);
			}
			// The module perspective, already active before the command, is still the active one
			// after Finish.
			assertEquals(ModulePerspective.PERSPECTIVE_ID, ui(() -> page().getPerspective().getId()));
		} finally {
			ui(() -> {
				page().setPerspective(before);
				return null;
			});
		}
	}

	@Test
	void aProjectWithoutJavaIsRefused() throws Exception {
		// The project may be left over in the workspace, so it is created only when missing and
		// opened either way.
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject("natureNoJava");
		if (!p.exists()) {
			p.create(null);
		}
		p.open(null);
		// The command's outcome is not checked here because the wizard is cancelled.
		execute(COMMAND, p);
		Shell s = wizard();
		ui(() -> {
			var page = ((WizardDialog) s.getData()).getCurrentPage();
			assertEquals("The project is not a Java project", page.getErrorMessage());
			assertFalse(button(s, "Finish").isEnabled());
			button(s, "Cancel").notifyListeners(SWT.Selection, new Event());
			return null;
		});
		// Cancel leaves the project untouched: no nature added and no module folder created.
		assertFalse(p.hasNature(ModuleNature.NATURE_ID));
		assertFalse(p.getFolder(ModuleModel.MODULE_FOLDER).exists());
	}

	/**
	 * Only a shell whose data is a WizardDialog currently showing a ModuleNaturePage matches,
	 * which tells this wizard apart from other open shells.
	 */
	private static Shell wizard() {
		return awaitShell("the Add Module Nature wizard",
				s -> s.getData() instanceof WizardDialog d && d.getCurrentPage() instanceof ModuleNaturePage);
	}
}
