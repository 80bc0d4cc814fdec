/*
 * Exercises the ProjectManager singleton against the live workspace: the start-up job that loads
 * the projects already there, the resource-change listener that keeps each ModuleModel in step
 * with its files, settings, class path, closing, reopening and re-creation, and the background
 * check of annotation references in Java projects that a module requires. Job change listeners
 * record job names and results to show when the manager's work happened, while await and idle poll
 * until the workspace settles. The first test detaches the manager from the workspace for its
 * setup and re-adds it in a finally block, so the other tests rely on that step running.
 */
package com.zaltenex.project;

import static com.zaltenex.JavaModuleProjects.await;
import static com.zaltenex.JavaModuleProjects.build;
import static com.zaltenex.JavaModuleProjects.consoleText;
import static com.zaltenex.JavaModuleProjects.idle;
import static com.zaltenex.JavaModuleProjects.javaProject;
import static com.zaltenex.JavaModuleProjects.loaded;
import static com.zaltenex.JavaModuleProjects.markers;
import static com.zaltenex.JavaModuleProjects.moduleProject;
import static com.zaltenex.JavaModuleProjects.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.BehindTheGate;
import com.zaltenex.java.JavaManager;
import com.zaltenex.java.classpath.IzClasspathContainer;
import com.zaltenex.java.classpath.IzClasspathContainerInitializer;
import com.zaltenex.java.problem.AnnotationProblem;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.StringProp;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** C-J1, C-J2, C-J4: the project manager loads the module projects, follows the workspace, validates references. */
@ExtendWith(BehindTheGate.class)
class ProjectManagerTest {
	/**
	 * The same instance the workspace notifies, so calls here act on the manager's live state.
	 */
	private static final ProjectManager PM = ProjectManager.getInstance();

	/** C-J1: the projects the workspace holds when Eclipse starts are loaded by the start-up job. */
	@Test
	void startupLoadsTheProjectsOfTheWorkspace() throws Exception {
		AtomicReference<IStatus> result = new AtomicReference<>();
		IJobChangeListener jobs = new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				// Only the manager's jobs of the PROJECT_JOBS family whose name starts with
				// "Loading " are recorded; a later matching job overwrites an earlier result.
				if (event.getJob().belongsTo(ProjectManager.PROJECT_JOBS) && event.getJob().getName().startsWith("Loading ")) {
					result.set(event.getResult());
				}
			}
		};
		// the workspace as Eclipse finds it at a start: no listener of the project manager yet
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(PM);
		Job.getJobManager().addJobChangeListener(jobs);
		try {
			javaProject("bootJava");
			// bootMod gets a virtual space file, while bootBroken has the natures but none of the
			// model's files; the start-up job is then expected to report bootBroken as its one
			// failure.
			IProject p = moduleNatured("bootMod");
			write(p, ModuleModel.MODULE_FOLDER + "/vs/main.izivs", new EditorVirtualSpace(Atom.DATA_CONTAINER));
			moduleNatured("bootBroken");
			// With the listener removed, the manager has either no model for bootMod or one that
			// has not finished loading.
			assertFalse(PM.getModuleModel(p) != null && PM.getModuleModel(p).hasCompletedLoading());
			CountDownLatch started = new CountDownLatch(1);
			// The latch shows the callback ran; the loading job's own result is awaited separately
			// through the job listener.
			PM.startup(started::countDown);
			assertTrue(started.await(60, TimeUnit.SECONDS));
			await("the start-up job done", () -> result.get() != null);
		} finally {
			// Re-adds the manager with this event mask, which is what it listens with for the
			// tests that follow.
			ResourcesPlugin.getWorkspace().addResourceChangeListener(PM, IResourceChangeEvent.PRE_DELETE | IResourceChangeEvent.PRE_CLOSE
					| IResourceChangeEvent.POST_CHANGE | IResourceChangeEvent.PRE_BUILD | IResourceChangeEvent.POST_BUILD);
			Job.getJobManager().removeJobChangeListener(jobs);
		}
		ModuleModel m = PM.getModuleModel("bootMod");
		assertTrue(m.hasCompletedLoading());
		assertNotNull(m.getVirtualSpaceModuleFolder().getContainer().getProp("main"));
		assertNotNull(JavaManager.getInstance().getJavaProject(ResourcesPlugin.getWorkspace().getRoot().getProject("bootJava")));
		IStatus status = result.get();
		// The job's status is named "Loading ... failed" and holds one child message per failed
		// project.
		assertTrue(status.getMessage().startsWith("Loading ") && status.getMessage().endsWith(" failed"), status.getMessage());
		List<String> failures = List.of(status.getChildren()).stream().map(IStatus::getMessage).toList();
		// An exact list: bootJava and bootMod loaded, and only bootBroken failed.
		assertEquals(List.of("Failed loading project 'bootBroken'"), failures);
	}

	/** C-J2: the module models follow the changes of their files, class path and projects. */
	@Test
	void modelsFollowTheWorkspace() throws Exception {
		ModuleModel m = moduleProject("lsnMod");
		IProject p = m.getProject();
		// The .izivs files of the vs folder show up in this container under their name without
		// extension, so "a.izivs" is looked up as "a".
		PropCnr vsFolder = m.getVirtualSpaceModuleFolder().getContainer();
		EditorVirtualSpace vs = new EditorVirtualSpace(Atom.DATA_CONTAINER);
		IFile file = write(p, ModuleModel.MODULE_FOLDER + "/vs/a.izivs", vs);
		await("the added file in the tree", () -> vsFolder.getProp("a") != null);
		vs.setProp2(new StringProp(Atom.DESCR, "changed"));
		write(p, ModuleModel.MODULE_FOLDER + "/vs/a.izivs", vs);
		// Reading the description at "a/" + DATA_CONTAINER shows the file's content was reloaded,
		// not only its entry.
		await("the changed file in the tree", () -> "changed".equals(((PropCnr) vsFolder.getPropFromPath("a/" + Atom.DATA_CONTAINER)).getString(Atom.DESCR)));
		file.delete(true, null);
		await("the removed file out of the tree", () -> vsFolder.getProp("a") == null);

		// settings that hold no module settings are not taken
		write(p, ModuleModel.SETTINGS_FILE, new EditorVirtualSpace(Atom.DATA_CONTAINER));
		// The warning names the settings file's path and the class it actually holds.
		await("the warning about the settings",
				() -> consoleText().contains("Module settings /lsnMod/" + ModuleModel.SETTINGS_FILE + " hold " + EditorVirtualSpace.class.getName()));
		// The settings still give a ModuleApp, so the rejected file did not replace them.
		assertNotNull(m.getSettings().getModuleApp());

		// a changed build path: the module is cleaned and built again
		Set<String> jobs = ConcurrentHashMap.newKeySet();
		IJobChangeListener listener = new JobChangeAdapter() {
			@Override
			public void scheduled(IJobChangeEvent event) {
				jobs.add(event.getJob().getName());
			}
		};
		Job.getJobManager().addJobChangeListener(listener);
		try {
			IJavaProject jp = JavaCore.create(p);
			p.getFolder("src2").create(true, true, null);
			// The raw class path is copied into a mutable list, src2 is added as a source entry,
			// and the array is written back; that change is what schedules the clean and rebuild
			// job.
			List<IClasspathEntry> cp = new java.util.ArrayList<>(List.of(jp.getRawClasspath()));
			cp.add(JavaCore.newSourceEntry(p.getFolder("src2").getFullPath()));
			jp.setRawClasspath(cp.toArray(new IClasspathEntry[0]), null);
			await("the clean and rebuild", () -> jobs.contains("Clean and rebuild project 'lsnMod'"));
		} finally {
			Job.getJobManager().removeJobChangeListener(listener);
		}
		// Lets the rebuild finish before the project is closed.
		idle();

		// Closing unregisters the project and disposes its model.
		p.close(null);
		assertFalse(PM.isRegistered(p));
		assertTrue(m.isDisposed());
		p.open(null);
		// Reopening yields a new model; a.izivs was deleted earlier, so "a" is absent.
		ModuleModel reopened = loaded(p);
		assertTrue(reopened != m && reopened.getVirtualSpaceModuleFolder().getContainer().getProp("a") == null);

		// a module project imported into the workspace (made and opened in one operation) is loaded
		IProjectDescription d = p.getDescription();
		p.close(null);
		p.delete(false, true, null);
		// workspace.run batches create and open into one operation, so the manager sees both in a
		// single change.
		ResourcesPlugin.getWorkspace().run(monitor -> {
			p.create(d, null);
			p.open(null);
		}, null);
		loaded(p);
	}

	/** C-J4: references of the Java sources of a project that a module requires are validated in the background. */
	@Test
	void referencesAreValidatedInTheBackground() throws Exception {
		IProject lib = javaProject("valLib").getProject();
		// the library's code uses the annotations of the runtime container, as a module project's does
		IzClasspathContainerInitializer.addContainer(IzClasspathContainer.Type.RUNTIME, JavaCore.create(lib), null);
		build();
		// a Java project built before the module that requires it is loaded is then checked too
		IProject p = moduleProject("valMod", "valLib").getProject();
		// Lib and Other refer to valMod:/vs/main, which does not exist yet; Bad uses a reference
		// with no project part.
		IFile src = write(lib, "src/lib/Lib.java", "package lib;\n@com.galvedor.api.vs.VS(ref=\"valMod:/vs/main\", refOnly=true)\npublic class Lib {}\n");
		write(lib, "src/lib/Other.java", "package lib;\n@com.galvedor.api.vs.VS(ref=\"valMod:/vs/main\")\npublic class Other {}\n");
		IFile bad = write(lib, "src/lib/Bad.java", "package lib;\n@com.galvedor.api.vs.VS(ref=\"main\", refOnly=true)\npublic class Bad {}\n");
		build();
		// Lib's reference cannot resolve because valMod has no vs/main yet.
		assertEquals(List.of("Reference 'valMod:/vs/main' not found"), markers(src, AnnotationProblem.MARKER_TYPE));

		EditorVirtualSpace vs = new EditorVirtualSpace(Atom.DATA_CONTAINER);
		// The new virtual space's class reference points at lib.Other.
		vs.getClassReference(null, true).setPropValue("lib.Other");
		write(p, ModuleModel.MODULE_FOLDER + "/vs/main.izivs", vs);
		await("the new item in the tree", () -> PM.getModuleModel(p).getVirtualSpaceModuleFolder().getContainer().getProp("main") != null);
		// The library itself did not change, so validation is started by hand for all Java
		// projects.
		PM.triggerReferenceValidationAllJavaProjects();
		await("the reference resolved", () -> {
			try {
				// idle can throw; an exception counts as not resolved yet and the poll goes on.
				idle();
				return markers(src, AnnotationProblem.MARKER_TYPE).isEmpty();
			} catch (Exception e) {
				return false;
			}
		});
		// The malformed reference stays reported with the message about the expected form.
		assertEquals(List.of("Reference 'main' not found, the reference should be in form of 'project:/path/ref'"),
				markers(bad, AnnotationProblem.MARKER_TYPE));
	}

	/** A project with the Java and the module nature (and without the model's files), created outside the model. */
	private static IProject moduleNatured(String name) throws Exception {
		// The natures are set straight on the description, module nature first, so none of the
		// model's files are created.
		IProject p = javaProject(name).getProject();
		IProjectDescription d = p.getDescription();
		d.setNatureIds(new String[] { ModuleNature.NATURE_ID, JavaCore.NATURE_ID });
		p.setDescription(d, null);
		return p;
	}
}
