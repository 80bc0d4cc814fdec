package com.zaltenex.tests.app;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.testing.TestableObject;
import org.osgi.framework.Bundle;

/**
 * {@code -application com.zaltenex.tests.junit}: starts the real IDE application (org.eclipse.ui.ide.workbench, looked
 * up in the extension registry, so no internal class is referenced) and registers a test harness with the workbench's
 * public test hook ({@link PlatformUI#getTestableObject()}). The workbench calls the harness on its own non-UI thread
 * once it runs and the early-startup extensions are done. {@link #start} returns the tests' result; as the default
 * application, that Integer becomes eclipse.exitcode, and the Equinox launcher stops the framework in order and calls
 * System.exit(eclipse.exitcode).
 * <p>
 * This class is a bundle of its own: a class of the test fragment would be loaded through com.zaltenex and start it
 * (lazy activation) before the workbench exists. So com.zaltenex starts as in a normal start, and the fragment's
 * classes (com.zaltenex.testrunner) are called through it only when their time comes: the harness when the workbench
 * runs the tests, and in session "gate" (-Dtests.session, the default; "jobs" is the other) the user at the licence
 * gate as soon as com.zaltenex is active (its early startup opens the gate).
 */
public class TestApplication implements IApplication {
	static final String WRAPPED_APP = System.getProperty("tests.application", "org.eclipse.ui.ide.workbench");
	static final int EXIT_TESTS_DID_NOT_RUN = 2;
	private static final String HOST = "com.zaltenex";

	private volatile IApplication wrapped;
	private volatile int exitCode = EXIT_TESTS_DID_NOT_RUN;

	@Override
	public Object start(IApplicationContext context) throws Exception {
		TestableObject testable = PlatformUI.getTestableObject();
		if (!"jobs".equals(System.getProperty("tests.session"))) {
			Thread gate = new Thread(TestApplication::startGateUser, "licence-gate-watch");
			gate.setDaemon(true);
			gate.start();
		}
		testable.setTestHarness(() -> {
			try {
				exitCode = (Integer) harness("runTests", TestableObject.class).invoke(null, testable);
			} catch (Throwable t) {
				System.out.println("[junit] the test harness failed: " + t);
				t.printStackTrace();
				exitCode = 1;
			}
		});
		wrapped = createApplication(WRAPPED_APP);
		Object wrappedResult = wrapped.start(context);
		System.out.println("[junit] workbench application " + WRAPPED_APP + " returned " + wrappedResult + "; exit code " + exitCode);
		return exitCode;
	}

	@Override
	public void stop() {
		IApplication app = wrapped;
		if (app != null) {
			app.stop();
		}
	}

	/** Waits for com.zaltenex to be active (without loading a class of it), then starts the fragment's gate user. */
	private static void startGateUser() {
		try {
			for (int i = 0; i < 1200; i++) {
				Bundle host = Platform.getBundle(HOST);
				if (host != null && host.getState() == Bundle.ACTIVE) {
					harness("startGateUser").invoke(null);
					return;
				}
				Thread.sleep(100);
			}
			System.out.println("[junit] bundle " + HOST + " did not become active within 120 s");
		} catch (Throwable t) {
			System.out.println("[junit] starting the licence gate user failed: " + t);
			t.printStackTrace();
		}
	}

	private static java.lang.reflect.Method harness(String method, Class<?>... parameterTypes) throws Exception {
		return Platform.getBundle(HOST).loadClass("com.zaltenex.testrunner.TestHarness").getMethod(method, parameterTypes);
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
