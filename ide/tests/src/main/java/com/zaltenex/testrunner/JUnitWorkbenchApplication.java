package com.zaltenex.testrunner;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.testing.TestableObject;

/**
 * {@code -application com.zaltenex.tests.junit}: starts the real IDE application (org.eclipse.ui.ide.workbench,
 * looked up in the extension registry, so no internal class is referenced) and registers a test harness with the
 * workbench's public test hook ({@link PlatformUI#getTestableObject()}). The workbench calls the harness on its own
 * non-UI thread once it is running and the early-startup extensions are done; the harness runs JUnit, then
 * {@link TestableObject#testingFinished()} closes the workbench. {@link #start} then returns the tests' result; as the
 * default application, that Integer becomes eclipse.exitcode, and the Equinox launcher (org.eclipse.equinox.launcher
 * Main) stops the framework in order and calls System.exit(eclipse.exitcode).
 */
public class JUnitWorkbenchApplication implements IApplication {
	static final String WRAPPED_APP = System.getProperty("tests.application", "org.eclipse.ui.ide.workbench");
	static final int EXIT_TESTS_DID_NOT_RUN = 2;
	static final int EXIT_WORKBENCH_DID_NOT_CLOSE = 3;
	static final long SHUTDOWN_GRACE_MS = Long.getLong("tests.shutdownGraceSeconds", 120) * 1000;

	private volatile IApplication wrapped;

	@Override
	public Object start(IApplicationContext context) throws Exception {
		AtomicInteger exitCode = new AtomicInteger(EXIT_TESTS_DID_NOT_RUN);
		TestableObject testable = PlatformUI.getTestableObject();
		testable.setTestHarness(() -> runTests(testable, exitCode));
		wrapped = createApplication(WRAPPED_APP);
		Object wrappedResult = wrapped.start(context);
		Report.log("workbench application " + WRAPPED_APP + " returned " + wrappedResult + "; exit code " + exitCode.get());
		return exitCode.get();
	}

	@Override
	public void stop() {
		IApplication app = wrapped;
		if (app != null) {
			app.stop();
		}
	}

	/** Runs on the workbench's "WorkbenchTestable" thread (not the UI thread). */
	private static void runTests(TestableObject testable, AtomicInteger exitCode) {
		try {
			testable.testingStarting(); // ErrorDialog.AUTOMATED_MODE = true: error dialogs do not block
			exitCode.set(WorkbenchJUnitRunner.runAll());
		} catch (Throwable t) {
			Report.log("test run crashed: " + t);
			t.printStackTrace();
			exitCode.set(1);
		} finally {
			startWatchdog(exitCode);
			try {
				closeLeftovers();
				testable.testingFinished(); // syncExec(workbench.close()) on the UI thread
			} catch (Throwable t) {
				Report.log("closing the workbench failed: " + t);
			}
		}
	}

	/** Editors are closed without saving and stray dialogs closed, so that workbench.close() cannot block on a prompt. */
	private static void closeLeftovers() {
		WorkbenchTestExtension.closeStrayShells("the tests");
		Report.onUiThread(() -> {
			for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
				for (IWorkbenchPage page : window.getPages()) {
					page.closeAllEditors(false);
				}
			}
		});
	}

	/** If the workbench has not shut down long after the tests ended (a hung close), end the JVM anyway. */
	private static void startWatchdog(AtomicInteger exitCode) {
		Thread t = new Thread(() -> {
			try {
				Thread.sleep(SHUTDOWN_GRACE_MS);
			} catch (InterruptedException e) {
				return;
			}
			int code = exitCode.get() == 0 ? EXIT_WORKBENCH_DID_NOT_CLOSE : exitCode.get();
			Report.log("the workbench did not shut down within " + SHUTDOWN_GRACE_MS / 1000 + " s; halting with " + code);
			Runtime.getRuntime().halt(code);
		}, "junit-shutdown-watchdog");
		t.setDaemon(true); // does not keep the JVM alive after a normal shutdown
		t.start();
	}

	/** The IApplication behind an org.eclipse.core.runtime.applications extension, created like the platform does. */
	static IApplication createApplication(String id) throws CoreException {
		IExtension ext = Platform.getExtensionRegistry().getExtension(Platform.PI_RUNTIME, Platform.PT_APPLICATIONS, id);
		if (ext == null) {
			throw new IllegalArgumentException("no application " + id + " in the extension registry");
		}
		for (IConfigurationElement app : ext.getConfigurationElements()) {
			for (IConfigurationElement run : app.getChildren("run")) {
				return (IApplication) run.createExecutableExtension("class");
			}
		}
		throw new IllegalArgumentException("application " + id + " has no <run class=...>");
	}
}
