package com.zaltenex.testrunner;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.testing.TestableObject;

/**
 * The test harness, called by the test application (bundle com.zaltenex.tests.app) through com.zaltenex: runs JUnit
 * on the workbench's "WorkbenchTestable" thread (not the UI thread), tidies up and closes the workbench. Sessions
 * ({@code -Dtests.session}): "gate" (the default), a normal start, in which the {@link GateUser} answers the licence
 * gate before the tests tagged "gate" run; "jobs", started without the early startup of com.zaltenex, runs the others.
 */
public final class TestHarness {
	static final boolean GATE_SESSION = !"jobs".equals(System.getProperty("tests.session"));
	static final int EXIT_WORKBENCH_DID_NOT_CLOSE = 3;
	static final long SHUTDOWN_GRACE_MS = Long.getLong("tests.shutdownGraceSeconds", 120) * 1000;

	private static volatile GateUser gateUser;

	private TestHarness() {
	}

	/** Session "gate": the user at the licence gate starts watching for its setup wizard. */
	public static void startGateUser() {
		gateUser = GateUser.start();
	}

	/** @return the tests' result: 0 when at least one test ran and none failed */
	public static int runTests(TestableObject testable) {
		AtomicInteger exitCode = new AtomicInteger(1);
		try {
			String gateFailure = GATE_SESSION ? gateUser != null ? gateUser.await() : "the licence gate user did not start" : null;
			if (gateFailure != null) {
				Report.log("licence gate: " + gateFailure + "; no tests run");
				Report.screenshot("licence-gate");
				Report.line("0 passed, 1 failed");
				return 1;
			}
			testable.testingStarting(); // ErrorDialog.AUTOMATED_MODE = true: error dialogs do not block
			exitCode.set(WorkbenchJUnitRunner.runAll(GATE_SESSION));
		} catch (Throwable t) {
			Report.log("test run crashed: " + t);
			t.printStackTrace();
		} finally {
			startWatchdog(exitCode);
			try {
				closeLeftovers();
				testable.testingFinished(); // syncExec(workbench.close()) on the UI thread
			} catch (Throwable t) {
				Report.log("closing the workbench failed: " + t);
			}
		}
		return exitCode.get();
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
}
