/*
 * Plugs a test runtime builder into the launcher and checks the two ways the build file is used:
 * opening it in the workbench, and loading it for a build in its module. Opening goes through
 * IDE.openEditor, whose default editor for the build file name is the launcher. It refuses while
 * no builder is set, then lists template settings that are not defined and lets the user stop, and
 * it only builds once the templates resolve. Loading resolves the output folder, assets folder and
 * text table against the module, and joins the builder's verify errors to the settings' own. The
 * first test installs the builder globally through Activator.setRuntimeCreation and clears it in
 * finally.
 */
package com.zaltenex.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.Activator;
import com.zaltenex.BehindTheGate;
import com.zaltenex.JobsA;
import com.zaltenex.project.Folder;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.zaltenex.run.prop.CertificateExtender;
import com.zaltenex.run.prop.EditorRuntimeBuilderProps;
import com.zaltenex.text.prop.EditorTextTable;
import com.galvedor.event.RemoteEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.RuntimeBuilderProps;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.TextTableReference;
import com.galvedor.run.RuntimeBuilderSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.ui.IFileEditorMapping;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(BehindTheGate.class)
class RuntimeBuilderLauncherTest {
	/** The builder plug-in (outside the tree): templates as set, refuses the app name "bad", builds a file into the output folder. */
	static class Builder implements IRuntimeBuilder {
		/**
		 * Volatile because the test replaces the templates while the launcher may read them from
		 * another thread.
		 */
		volatile Map<String, String> templates = Map.of();

		@Override
		public Map<String, String> getTemplateTexts(RuntimeBuilderSettings settings) {
			// Returns the map as it stands, so the launcher sees exactly the templates of the
			// current step.
			return templates;
		}

		@Override
		public List<TooltipItem> getTooltipPropertyList() {
			// A single separator is enough for the second test to recognise this list when it
			// comes back through the loaded props.
			return List.of(TooltipItem.SEPARATOR);
		}

		@Override
		public boolean processRemoteEvent(EditorRuntimeBuilderProps props, File projectDir, RemoteEvent event) {
			return false;
		}

		@Override
		public void verify(EditorRuntimeBuilderProps props, File projectDir, PropVerification verification) {
			// Only the name bad yields an error, which lets the second test show the builder's
			// checks joined with the settings' own.
			if ("bad".equals(props.getString("app_name")))
				verification.add(new PropVerificationError(props, "app_name", PropVerificationError.Severity.ERROR, "App name", "The builder refuses this name"));
		}

		@Override
		public IStatus build(IProject project, RuntimeBuilderSettings settings, IProgressMonitor monitor) {
			try {
				// Writes into dist under the project's location, the folder the first test waits
				// on for dist/app.txt.
				File out = new File(project.getLocation().toFile(), "dist");
				out.mkdirs();
				Files.writeString(new File(out, "app.txt").toPath(), "built");
				return Status.OK_STATUS;
			} catch (Exception e) {
				return Status.error("build failed", e);
			}
		}
	}

	/** A-J19: opening the build file of a module checks the builder, the settings and the templates, then builds. */
	@Test
	void openingTheBuildFileChecksItThenBuilds() throws Exception {
		IProject project = JobsA.moduleProject("a19");
		// The name comes from the editor registry, so the file opens with the launcher as its
		// default editor.
		IFile file = project.getFile(buildFileName());
		EditorRuntimeBuilderProps props = new EditorRuntimeBuilderProps(Atom.DATA_CONTAINER);
		props.setString(RuntimeBuilderProps.OUTPUT_FOLDER, "dist");
		props.setString("app_name", "A19");
		Activator.savePropertiesFile(props, file, null);
		Builder builder = new Builder();
		try {
			// Without a builder, opening must end at the message that it is not loaded or
			// installed.
			Activator.setRuntimeCreation(null);
			ErrorDialog.AUTOMATED_MODE = false; // the harness's setting: error dialogs only logged
			// Opened asynchronously because the launcher answers with a modal message, which
			// answerWith waits for and closes.
			JobsA.async(() -> IDE.openEditor(JobsA.page(), file));
			JobsA.answerWith("Builder plugin is not loaded or installed", "OK");
			ErrorDialog.AUTOMATED_MODE = true;
			Activator.setRuntimeCreation(builder);
			// app_version is used but never set, so the check lists it as not defined.
			builder.templates = Map.of("main", "${app_name} ${app_version}");
			JobsA.async(() -> IDE.openEditor(JobsA.page(), file));
			// Answering No stops the build, which is why dist must not exist afterwards.
			String problems = JobsA.answerWith("contains errors", "No");
			assertTrue(problems.contains("Error: main/app_version - Setting 'app_version' is not defined"), problems);
			assertFalse(project.getFolder("dist").exists());
			builder.templates = Map.of("main", "${app_name} in ${output_folder}");
			// With only app_name and output_folder in the template, opening passes the check with
			// no question, so it can run synchronously.
			JobsA.run(() -> IDE.openEditor(JobsA.page(), file));
			JobsA.waitFor(() -> project.getFile("dist/app.txt").exists(), "the build in the workspace");
		} finally {
			// Both the error dialog mode and the builder are global, so they are restored even
			// when an assertion fails.
			ErrorDialog.AUTOMATED_MODE = true;
			Activator.setRuntimeCreation(null);
		}
	}

	/** A-J20: the build settings resolve their output, assets and text table in the module; the builder's checks join theirs. */
	@Test
	void buildSettingsResolveInTheirModule() throws Exception {
		IProject project = JobsA.moduleProject("a20");
		ModuleModel model = ProjectManager.getInstance().getModuleModel(project);
		// The text table goes into the module folder's text folder with that folder's registered
		// extension.
		IFile tableFile = project.getFolder(ModuleModel.MODULE_FOLDER + "/" + Folder.TEXT.folderName).getFile("t." + Folder.TEXT.fileExtension.extension);
		Activator.savePropertiesFile(new EditorTextTable(Atom.DATA_CONTAINER), tableFile, null);
		// The model picks up the new table later, so the reference below waits until it can be
		// found.
		JobsA.waitFor(() -> table(model, tableFile) != null, "the text table");
		IFolder img = model.getAssetsModuleFolder().getDirectory().getFolder("img");
		img.create(true, true, null);
		EditorRuntimeBuilderProps props = new EditorRuntimeBuilderProps(Atom.DATA_CONTAINER);
		props.setString(RuntimeBuilderProps.OUTPUT_FOLDER, "out");
		props.setString("assets_folder", "img");
		// The reference is qualified with the project name a20 and the table's reference name.
		props.addProp2(new TextTableReference(Atom.get("app_textTable"), "a20:" + table(model, tableFile).getReferencePropName()));
		IFile file = project.getFile(buildFileName());
		Activator.savePropertiesFile(props, file, null);

		EditorRuntimeBuilderProps loaded = RuntimeBuilderLauncher.loadForBuild(file, model, new Builder());
		assertEquals(project.getFolder("out"), loaded.getOutputIFolder());
		// assets_folder resolves under the module's assets directory: img gives that folder, "."
		// gives the assets directory itself, and no value gives null.
		assertEquals(img.getLocation().toFile(), loaded.getAssetsSubFolder());
		loaded.setString("assets_folder", ".");
		assertEquals(img.getParent().getLocation().toFile(), loaded.getAssetsSubFolder());
		loaded.setString("assets_folder", null);
		assertNull(loaded.getAssetsSubFolder());
		// Tables are compared through their files, so two objects for the same file count as
		// equal.
		assertEquals(JobsA.file(table(model, tableFile)), JobsA.file(loaded.getTextTable()));
		// Both certificate props get a CertificateExtender, and other props such as app_name get
		// none.
		assertInstanceOf(CertificateExtender.class, loaded.getEditorExtender(null, Atom.get("android_cert_release_p12")));
		assertInstanceOf(CertificateExtender.class, loaded.getEditorExtender(null, Atom.get("android_cert_debug_p12")));
		assertNull(loaded.getEditorExtender(null, Atom.get("app_name")));
		// The tooltip list is the builder's own, passed through the loaded props.
		assertEquals(List.of(TooltipItem.SEPARATOR), loaded.getTooltipPropertyList());

		// Valid settings verify to null; after the two changes below, both the builder's error and
		// the settings' own output folder check must appear.
		assertNull(loaded.verifyTree(null));
		loaded.setString("app_name", "bad");
		// ../x points outside the project and is therefore refused.
		loaded.setString(RuntimeBuilderProps.OUTPUT_FOLDER, "../x");
		String problems = String.valueOf(loaded.verifyTree(null));
		assertTrue(problems.contains("The builder refuses this name") && problems.contains("The output folder must be a folder inside the project: ../x"), problems);
	}

	private static TextTable table(ModuleModel model, IFile file) {
		// Finds the table whose file is the given one, or returns null while the model has not
		// picked it up yet.
		for (TextTable t : model.getRootContainer().getAllProps(TextTable.class))
			if (file.equals(JobsA.file(t)))
				return t;
		return null;
	}

	/** @return the name of the build file, as plugin.xml gives it to the launcher */
	static String buildFileName() {
		// Takes the first mapping whose default editor is the launcher; a name of * stands for any
		// name, so *.abc gives just .abc.
		for (IFileEditorMapping m : PlatformUI.getWorkbench().getEditorRegistry().getFileEditorMappings())
			if (m.getDefaultEditor() != null && RuntimeBuilderLauncher.class.getName().equals(m.getDefaultEditor().getId()))
				return (m.getName().equals("*") ? "" : m.getName()) + (m.getExtension().isEmpty() ? "" : "." + m.getExtension());
		// Without such a mapping no file would open with the launcher, so neither test could
		// proceed.
		throw new IllegalStateException("no file name for the launcher");
	}
}
