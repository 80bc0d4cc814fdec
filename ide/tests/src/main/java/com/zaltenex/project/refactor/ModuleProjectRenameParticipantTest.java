/*
 * Renames a module project through the LTK resource rename descriptor and checks the module
 * project's participant. An unsaved editor on a project file makes the rename stop with a fatal
 * status and leaves the project in place. A clean rename registers the module under the new name
 * only, keeps the settings file, and rewrites the project part of @VS annotation references in the
 * project's Java sources. rename() builds the descriptor that refactor runs; each call to refactor
 * gets its own list.
 */
package com.zaltenex.project.refactor;

import static com.zaltenex.JavaModuleProjects.await;
import static com.zaltenex.JavaModuleProjects.build;
import static com.zaltenex.JavaModuleProjects.idle;
import static com.zaltenex.JavaModuleProjects.loaded;
import static com.zaltenex.JavaModuleProjects.moduleProject;
import static com.zaltenex.JavaModuleProjects.page;
import static com.zaltenex.JavaModuleProjects.read;
import static com.zaltenex.JavaModuleProjects.refactor;
import static com.zaltenex.JavaModuleProjects.ui;
import static com.zaltenex.JavaModuleProjects.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.BehindTheGate;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.prop.Atom;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ltk.core.refactoring.RefactoringCore;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.resource.RenameResourceDescriptor;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** C-J10: a module project is renamed (LTK resource rename with the module project's participant). */
@ExtendWith(BehindTheGate.class)
class ModuleProjectRenameParticipantTest {
	@Test
	void renameReloadsTheModuleAndItsReferences() throws Exception {
		IProject p = moduleProject("prjOld").getProject();
		EditorVirtualSpace vs = new EditorVirtualSpace(Atom.DATA_CONTAINER);
		// The virtual space's class reference points at demo.Main, whose annotation refers to
		// prjOld:/vs/main, giving the rename one reference to rewrite.
		vs.getClassReference(null, true).setPropValue("demo.Main");
		write(p, ModuleModel.MODULE_FOLDER + "/vs/main.izivs", vs);
		IFile main = write(p, "src/demo/Main.java", "package demo;\n@com.galvedor.api.vs.VS(ref=\"prjOld:/vs/main\")\npublic class Main {}\n");
		build();

		// an unsaved editor of the project stops the rename
		ITextEditor editor = ui(() -> {
			ITextEditor e = (ITextEditor) IDE.openEditor(page(), main);
			// Inserting a space at offset 0 makes the editor dirty without saving the file.
			e.getDocumentProvider().getDocument(e.getEditorInput()).replace(0, 0, " ");
			return e;
		});
		RefactoringStatus status = refactor(rename(p, "prjNew"), new ArrayList<>());
		assertTrue(status.hasFatalError());
		// Only the end of the fatal message is checked; its start is not fixed by this test.
		assertTrue(status.getMessageMatchingSeverity(RefactoringStatus.FATAL)
				.endsWith(" 'prjOld' has unsaved changes in 'Main.java' (src/demo/Main.java). Save them, then rename the project."), status.toString());
		assertTrue(p.exists());
		// Closing without saving drops the inserted space, so the file on disk stays unchanged for
		// the second attempt.
		ui(() -> page().closeEditor(editor, false));

		List<String> changes = new ArrayList<>();
		status = refactor(rename(p, "prjNew"), changes);
		assertFalse(status.hasError(), status.toString());
		IProject renamed = ResourcesPlugin.getWorkspace().getRoot().getProject("prjNew");
		ModuleModel m = loaded(renamed);
		// The old name is no longer registered once the model is loaded under the new one.
		assertFalse(ProjectManager.getInstance().isRegistered("prjOld"));
		assertTrue(renamed.getFile(ModuleModel.SETTINGS_FILE).exists(), "the module settings were saved before the rename");
		IFile source = renamed.getFile("src/demo/Main.java");
		// The rewrite may land after refactor returns, so the file is polled; a failed read counts
		// as not yet.
		await("the annotation renamed", () -> {
			try {
				return read(source).contains("prjNew:/vs/main");
			} catch (Exception e) {
				return false;
			}
		});
		idle();
		// The whole content is compared, so nothing but the project part of the reference may
		// change.
		assertEquals("package demo;\n@com.galvedor.api.vs.VS(ref=\"prjNew:/vs/main\")\npublic class Main {}\n", read(source));
		assertTrue(m.getVirtualSpaceModuleFolder().getContainer().getProp("main") != null);
	}

	/**
	 * The descriptor comes from the contribution registered for RenameResourceDescriptor.ID and
	 * targets the project by its full path.
	 */
	private static RenameResourceDescriptor rename(IProject p, String newName) {
		RenameResourceDescriptor d = (RenameResourceDescriptor) RefactoringCore.getRefactoringContribution(RenameResourceDescriptor.ID)
				.createDescriptor();
		d.setResourcePath(p.getFullPath());
		d.setNewName(newName);
		return d;
	}
}
