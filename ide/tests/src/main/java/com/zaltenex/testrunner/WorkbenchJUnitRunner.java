package com.zaltenex.testrunner;

import static org.junit.platform.engine.discovery.ClassNameFilter.includeClassNamePatterns;
import static org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder.request;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.platform.engine.discovery.ClassSelector;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.LauncherDiscoveryRequest;
import org.junit.platform.launcher.TagFilter;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.namespace.HostNamespace;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;

/**
 * Finds the test classes in the fragment(s) attached to this class's host bundle and runs them with the JUnit
 * Platform launcher. JUnit is embedded in the fragment (Bundle-ClassPath lib/*.jar), so the host's class loader sees
 * the tests, the Jupiter engine and the launcher; it is made the context class loader, where JUnit's ServiceLoader
 * finds the engine (META-INF/services). Class path scanning does not work on bundle URLs, so classes are selected
 * one by one.
 */
final class WorkbenchJUnitRunner {
	private WorkbenchJUnitRunner() {
	}

	/**
	 * @param gateSession true: the tests tagged "gate", false: the others
	 * @return 0 when at least one test ran and none failed, 1 otherwise
	 */
	static int runAll(boolean gateSession) throws Exception {
		long t0 = System.nanoTime();
		Bundle host = FrameworkUtil.getBundle(WorkbenchJUnitRunner.class); // a fragment's classes belong to its host
		List<String> names = testClassNames(host);
		List<ClassSelector> selectors = new ArrayList<>();
		for (String name : names) {
			selectors.add(DiscoverySelectors.selectClass(host.loadClass(name)));
		}
		Report.log("session " + (gateSession ? "gate" : "jobs") + ": " + names.size() + " test classes in the fragments of " + host.getSymbolicName() + ": "
				+ names.stream().map(n -> n.substring(n.lastIndexOf('.') + 1)).collect(Collectors.joining(", ")));

		LauncherDiscoveryRequestBuilder builder = request().selectors(selectors)
				.filters(includeClassNamePatterns(System.getProperty("tests.include", ".*")),
						gateSession ? TagFilter.includeTags("gate") : TagFilter.excludeTags("gate"));
		// defaults, each overridable with -D<key>=... (the JUnit Platform reads system properties as configuration)
		defaultParameter(builder, "junit.jupiter.execution.timeout.default", "120 s");
		defaultParameter(builder, "junit.jupiter.execution.timeout.thread.mode.default", "SEPARATE_THREAD");
		defaultParameter(builder, "junit.jupiter.extensions.autodetection.enabled", "true"); // WorkbenchTestExtension
		LauncherDiscoveryRequest request = builder.build();

		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(WorkbenchJUnitRunner.class.getClassLoader());
		try {
			Launcher launcher = LauncherFactory.create();
			SummaryGeneratingListener summary = new SummaryGeneratingListener();
			launcher.execute(request, summary, new ReportListener());
			TestExecutionSummary s = summary.getSummary();
			long passed = s.getTestsSucceededCount();
			long failed = s.getTestsFailedCount() + s.getContainersFailedCount();
			long skipped = s.getTestsSkippedCount() + s.getTestsAbortedCount();
			Report.log(String.format("%d tests in %.1f s (JVM uptime %s)", s.getTestsFoundCount(),
					(System.nanoTime() - t0) / 1e9, Report.uptime()));
			if (s.getTestsFoundCount() == 0) {
				Report.log("NO TESTS FOUND - counted as a failure");
			}
			Report.line(passed + " passed, " + failed + " failed" + (skipped > 0 ? ", " + skipped + " skipped" : ""));
			return failed == 0 && passed > 0 ? 0 : 1;
		} finally {
			thread.setContextClassLoader(previous);
		}
	}

	private static void defaultParameter(LauncherDiscoveryRequestBuilder builder, String key, String value) {
		if (System.getProperty(key) == null) {
			builder.configurationParameter(key, value);
		}
	}

	/** Classes named *Test / *Tests (no nested classes) in the fragments attached to the host. */
	static List<String> testClassNames(Bundle host) {
		List<String> names = new ArrayList<>();
		BundleWiring wiring = host.adapt(BundleWiring.class);
		for (BundleWire wire : wiring.getProvidedWires(HostNamespace.HOST_NAMESPACE)) {
			Bundle fragment = wire.getRequirer().getBundle();
			for (String pattern : new String[] { "*Test.class", "*Tests.class" }) {
				Enumeration<URL> entries = fragment.findEntries("/", pattern, true);
				if (entries == null) {
					continue;
				}
				for (URL url : Collections.list(entries)) {
					String path = url.getPath().replaceFirst("^/", "");
					if (!path.contains("$") && !path.startsWith("lib/")) {
						names.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
					}
				}
			}
		}
		Collections.sort(names);
		return names;
	}
}
