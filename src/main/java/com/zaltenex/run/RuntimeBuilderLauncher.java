/*
 * Opens a runtime-builder settings file from the workbench and, where possible, starts a build
 * from it. `open` first maps the path to a workspace file; if that file belongs to a module model,
 * control passes to `launchBuild`. Otherwise the file is loaded directly and only a message about
 * its validity is shown. `launchBuild` runs its checks in a fixed order: file name, module,
 * accessibility, loading through `loadForBuild`, property-tree verification and then template
 * verification. It either offers the property page for fixing problems or schedules an
 * `EditorRuntimeBuilderJob`.
 */
package com.zaltenex.run;

import com.zaltenex.Activator;
import com.zaltenex.color.DesignerPalette;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.StandalonePageRoot;
import com.zaltenex.run.prop.EditorRuntimeBuilderProps;
import com.galvedor.app.CancelException;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.run.BuilderError;
import com.galvedor.run.RuntimeBuilderSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorLauncher;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class RuntimeBuilderLauncher implements IEditorLauncher {

	@Override
	public void open(IPath path) {
		// The absolute path is used both for the workspace lookup and for the `java.io.File`
		// fallback below.
		path = path.makeAbsolute();
		Shell shell = Activator.getSomeShell();
		
		try {
			// `getFileForLocation` returns null for locations outside the workspace. Any exception
			// from the lookup or from `launchBuild`, including its `CancelException`, ends up in
			// the empty catch and falls through to the standalone handling.
			IFile iFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(path);
			
			// The result of `launchBuild` is not checked; once a module is found, `open` returns
			// whether or not a job was scheduled.
			if (ProjectManager.getInstance().getModuleModel(iFile) != null) {
				launchBuild(shell, iFile);
				return;
			}
		} catch (Exception e) {
		}

		File file = path.toFile();
		try {
			PropCnr props = Activator.loadPropertiesFile(file);
			
			if (props instanceof EditorRuntimeBuilderProps) {
				// The extra text is appended to both messages when the name differs, because
				// `launchBuild` rejects any other name.
				String extra = file.getName().equals(".iiziRun") ? "" : " and the file name is not \".iiziRun\"";
				EditorRuntimeBuilderProps editorProps = (EditorRuntimeBuilderProps) props;
				List<String> problems = editorProps.verifyTree(Activator.getInstance().getKStringInfoProvider());
				// A positive severity or any non-null problem list marks the file as erroneous,
				// even if that list is empty; a null list means no problems.
				if (editorProps.getPropTreeErrorSeverity(true) > 0 || problems != null) {
					StringBuilder stringBuilder = new StringBuilder();
					
					if (problems != null) {
						stringBuilder.append("\n\nProblems:");
						for (String s : problems) {
							stringBuilder.append("\n - ").append(s);
						}
					}

					MessageDialog.openError(shell,
							"iiziRun Builder",
							"The iiziRun Builder file contains errors and can therefore not be used. As the file is not inside an open IIZI Module project" + extra + ", it cannot be opened for editing." + stringBuilder);
					
				} else {
					MessageDialog.openInformation(shell,
							"iiziRun Builder",
							"The iiziRun Builder file is not inside an open IIZI Module project" + extra + ", it can therefore not run inside the workbench. It can however run using the iiziRun Builder Command Line utility. This is however not yet supported, but can be done manually with a normal Java JRE without Eclipse.");
				}
			} else {
				// Any other loaded content becomes a `PropException`, so it is reported through
				// the same error dialog as I/O failures.
				throw new PropException((GProp)props, "iiziRun Builder property not found in file " + file.getAbsolutePath());
			}

		} catch (IOException | PropException e) {
			Activator.openError(shell, "Open iiziRun Builder", "Failed to load the iiziRun Builder file.", e);
		}
	}

    /**
     * `setup` gives the props their module and builder, which their `verify`, remote-event and
     * tooltip hooks depend on. They are then attached to a new `StandalonePageRoot` and the
     * palette is installed. A file that does not hold the expected props type throws
     * `CoreException`.
     */
    public static EditorRuntimeBuilderProps loadForBuild(IFile iFile, ModuleModel moduleModel, IRuntimeBuilder runtimeBuilder) throws CoreException {

		if (Activator.loadPropertiesFile(iFile) instanceof EditorRuntimeBuilderProps runtimeBuilderProps) {
			runtimeBuilderProps.setup(moduleModel, runtimeBuilder);

			new StandalonePageRoot().addProp2(runtimeBuilderProps);
			DesignerPalette.install();

			return runtimeBuilderProps;
		} else {
			throw new CoreException(Activator.createErrorStatus("iiziRun Builder property not found in Runtime Builder file " + iFile.getFullPath()));
		}
	}

	/**
	 * Returns true only when a build job was scheduled. A wrong name or a missing module throws
	 * `CancelException` to the caller. Every later failure returns false after showing a dialog.
	 */
	public static boolean launchBuild(Shell shell, IFile iFile) throws CancelException {
		
		ModuleModel moduleModel = null;
		
		// Check file
		if (!iFile.getName().equals(".iiziRun")) {
			throw new CancelException("File name is not \".iiziRun\"");
		}
		
		// Check module
		moduleModel = ProjectManager.getInstance().getModuleModel(iFile.getProject());
		if (moduleModel == null) {
			throw new CancelException("File is not inside an open Module project");
		}
		
		// Check if file can be read
		if (!iFile.isAccessible()) {
			// Both answers return false; answering yes additionally opens the property page.
			if (MessageDialog.openQuestion(shell,
					"iiziRun Builder",
					"Project is not enabled for iiziRun Builder.\n\nDo you wish to open the configuration for editing?")) {
				PreferencesUtil.createPropertyDialogOn(shell, iFile, EditorRuntimeBuilderPropertyPage.ID, null, null).open();
				return false;
			}
			return false;
		}

		try {
			IRuntimeBuilder runtimeBuilder = Activator.getRuntimeCreation();
			// A missing builder becomes a `CoreException`, so it is shown by the catch at the end
			// like a load failure.
			if (runtimeBuilder == null) {
				throw new CoreException(Activator.createErrorStatus("iiziRun Builder plugin is not loaded or installed"));
			}

			// Load file
			EditorRuntimeBuilderProps runtimeBuilderProps = loadForBuild(iFile, moduleModel, runtimeBuilder);

			// Get runtime builder settings from props
			RuntimeBuilderSettings settings = new RuntimeBuilderSettings(runtimeBuilderProps);

			// Check props for errors
			StringBuilder stringBuilder = null;
			List<String> problems = runtimeBuilderProps.verifyTree(Activator.getInstance().getKStringInfoProvider());
			// Property-tree problems take precedence; the template check runs only when the tree
			// is clean.
			if (runtimeBuilderProps.getPropTreeErrorSeverity(true) > 0 || problems != null) {
				stringBuilder = new StringBuilder();

				if (problems != null) {
					stringBuilder.append("\n\nProblems:");
					for (String s : problems) {
						stringBuilder.append("\n - ").append(s);
					}
				}
				
			} else { // Check template
				Map<String, String> templateMap = runtimeBuilder.getTemplateTexts(settings);
				ArrayList<BuilderError> errors = new ArrayList<>();
				// `verify` collects findings into `errors`, and warnings are collected along with
				// errors. So a single warning is enough to stop the build here.
				settings.verify(true, true, iFile.getProject().getLocation().toFile(), templateMap, errors);
				if (!errors.isEmpty()) {
					stringBuilder = new StringBuilder();
					stringBuilder.append("\n\nProblems:");
					for (BuilderError err : errors) {
						stringBuilder.append("\n - ").append(err.isError ? "Error: " : "Warning: ").append(err.location).append(" - ").append(err.error);
					}
				}
			}
			// A non-null builder means some problem was found. The user may open the
			// configuration, but false is returned either way.
			if (stringBuilder != null) {
				if (MessageDialog.openQuestion(shell,
						"iiziRun Builder",
						"The iiziRun Builder file contains errors and can therefore not run.\n\nDo you wish to open the configuration for editing?" + stringBuilder)) {
					PreferencesUtil.createPropertyDialogOn(shell, iFile, EditorRuntimeBuilderPropertyPage.ID, null, null).open();
				}
				
				return false;
			}

			// Schedule the build job
			EditorRuntimeBuilderJob job = new EditorRuntimeBuilderJob(iFile.getProject(), settings, runtimeBuilder);
			// The job runs asynchronously, so true means scheduled, not finished.
			job.schedule();
			
			return true;
		} catch (CoreException ex) {
			// Only `CoreException` is caught here; `CancelException` from the early checks
			// propagates to the caller.
			Activator.openError(shell, "Open iiziRun Builder", ex);
		}
		
		return false;
	}

}
