package com.zaltenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.text.TextTableEditor;
import com.zaltenex.text.prop.EditorTextTable;
import com.galvedor.prop.Atom;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The early startup itself passes the licence gate, which locks with the refusing licence-server stand-in (session
 * "gate", LicenceGateTest); behind the gate these tests take the start's own steps: while starting up, callbacks are
 * queued and build jobs paused; the end of the start (what Startup's project-manager callback does) runs and
 * releases them.
 */
@ExtendWith(BehindTheGate.class)
class StartupTest {
	/** A-J2: callbacks queued while starting up run after it, those of isStartingUp first; a failing one is skipped. */
	@Test
	void callbacksQueuedDuringTheStartRunWhenItEnds() throws Exception {
		List<String> ran = Collections.synchronizedList(new ArrayList<>());
		startingUp(true);
		try {
			assertTrue(Startup.isStartingUp2(() -> ran.add("late")));
			assertTrue(Startup.isStartingUp(() -> ran.add("first")));
			assertTrue(Startup.isStartingUp(() -> {
				throw new IllegalStateException("a failing callback");
			}));
			Startup.callOnStart(() -> ran.add("second"));
			assertEquals(List.of(), ran);
		} finally {
			endStart();
		}
		assertEquals(List.of("first", "second", "late"), ran);
		assertFalse(Startup.isStartingUp(() -> ran.add("not queued")));
		JobsA.run(() -> Startup.callOnStart(() -> ran.add("at once")));
		assertEquals(List.of("first", "second", "late", "at once"), ran);
	}

	/** A-J10: while starting up, workspace build jobs sleep (not user jobs, exception jobs or others) until the start ends. */
	@Test
	void buildJobsSleepUntilTheStartEnds() throws Exception {
		List<String> ran = Collections.synchronizedList(new ArrayList<>());
		startingUp(true);
		Job build, manual;
		try {
			StartupJobRescheduler.start();
			build = job("auto build", ResourcesPlugin.FAMILY_AUTO_BUILD, false, ran);
			manual = job("manual build", ResourcesPlugin.FAMILY_MANUAL_BUILD, false, ran);
			Job user = job("user build", ResourcesPlugin.FAMILY_AUTO_BUILD, true, ran);
			Job excepted = job("excepted build", ResourcesPlugin.FAMILY_AUTO_BUILD, false, ran);
			Job other = job("other", null, false, ran);
			StartupJobRescheduler.getRunnningInstance().addExceptionJob(excepted);
			for (Job j : new Job[] { build, manual, user, excepted, other })
				j.schedule();
			for (Job j : new Job[] { user, excepted, other })
				assertTrue(j.join(10000, null), j.getName());
			JobsA.waitFor(() -> build.getState() == Job.SLEEPING && manual.getState() == Job.SLEEPING, "the build jobs to sleep");
			Thread.sleep(300);
			assertEquals(Job.SLEEPING, build.getState());
			assertFalse(ran.contains("auto build") || ran.contains("manual build"), ran.toString());
		} finally {
			endStart();
		}
		assertTrue(build.join(10000, null) && manual.join(10000, null));
		assertTrue(ran.containsAll(List.of("auto build", "manual build")), ran.toString());
	}

	/** A-J3: an editor opened while the designer is not yet enabled shows the lock, and its content once the start ends. */
	@Test
	void anEditorOpenedBeforeTheDesignerIsEnabledShowsTheLockUntilTheStartEnds() throws Exception {
		IFile file = JavaModuleProjects.write(TestUI.newProject("early"), "texts.izitext", new EditorTextTable(Atom.DATA_CONTAINER));
		Field enabled = Activator.class.getDeclaredField("enabled");
		enabled.setAccessible(true);
		startingUp(true);
		enabled.set(null, null);
		try {
			JobsA.run(() -> IDE.openEditor(TestUI.page(), file));
			assertNotNull(JobsA.sync(() -> LicenceGateTest.find(TestUI.shell(), "The zalteNex functionality is disabled.")));
		} finally {
			enabled.set(null, Boolean.TRUE);
			endStart();
		}
		assertNull(JobsA.sync(() -> LicenceGateTest.find(TestUI.shell(), "The zalteNex functionality is disabled.")));
		assertTrue(JobsA.sync(() -> TestUI.page().getActiveEditor() instanceof TextTableEditor e && e.getSite().getSelectionProvider() != null));
		TestUI.closeAllEditors();
	}

	private static Job job(String name, Object family, boolean user, List<String> ran) {
		Job j = new Job(name) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				ran.add(name);
				return Status.OK_STATUS;
			}

			@Override
			public boolean belongsTo(Object f) {
				return f != null && f == family;
			}
		};
		j.setUser(user);
		j.setSystem(!user);
		return j;
	}

	private static void startingUp(boolean value) throws Exception {
		Field f = Startup.class.getDeclaredField("startingUp");
		f.setAccessible(true);
		synchronized (Startup.class) {
			f.setBoolean(null, value);
		}
	}

	/** What Startup's project-manager callback does at the end of the start. */
	private static void endStart() throws Exception {
		startingUp(false);
		StartupJobRescheduler.stop();
		Method runCallbacks = Startup.class.getDeclaredMethod("runCallbacks", org.eclipse.ui.IWorkbench.class);
		runCallbacks.setAccessible(true);
		JobsA.run(() -> runCallbacks.invoke(new Startup(), PlatformUI.getWorkbench()));
	}
}
