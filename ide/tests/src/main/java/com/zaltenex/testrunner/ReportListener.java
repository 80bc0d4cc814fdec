/*
 * Prints one report line per finished test as JUnit reports events. The start time is stored under
 * each node's unique id and removed when the node finishes, which gives its duration in
 * milliseconds. Containers get a line only when they do not succeed; skips get a line only for
 * tests and class containers. Any throwable is printed with its frames filtered and cut.
 */
package com.zaltenex.testrunner;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.TestSource;
import org.junit.platform.engine.support.descriptor.ClassSource;
import org.junit.platform.engine.support.descriptor.MethodSource;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;

/** One line per test (PASSED/FAILED/ABORTED/SKIPPED, time), failures with a trimmed stack trace. */
final class ReportListener implements TestExecutionListener {
	/**
	 * A concurrent map keeps the put and remove of the same id consistent if events come from
	 * different threads.
	 */
	private final Map<String, Long> started = new ConcurrentHashMap<>();

	@Override
	public void executionStarted(TestIdentifier id) {
		started.put(id.getUniqueId(), System.nanoTime());
	}

	@Override
	public void executionSkipped(TestIdentifier id, String reason) {
		// A skipped node was never started, so it has no time; skips of containers other than
		// classes print nothing.
		if (id.isTest() || id.getSource().filter(ClassSource.class::isInstance).isPresent()) {
			Report.line("SKIPPED " + name(id) + " - " + reason);
		}
	}

	@Override
	public void executionFinished(TestIdentifier id, TestExecutionResult result) {
		Long t = started.remove(id.getUniqueId());
		// A missing start gives 0 ms; integer division truncates, so 2,900,000 ns reports 2 ms.
		long ms = t == null ? 0 : (System.nanoTime() - t) / 1_000_000;
		if (id.isTest()) {
			// %-7s pads the status to seven characters, the length of ABORTED, so PASSED and
			// FAILED align with it.
			Report.line(String.format("%-7s %s (%d ms)", result.getStatus() == TestExecutionResult.Status.SUCCESSFUL
					? "PASSED" : result.getStatus().toString(), name(id), ms));
		} else if (result.getStatus() != TestExecutionResult.Status.SUCCESSFUL) {
			Report.line(result.getStatus() + " (container) " + name(id));
		}
		// Applies to containers and aborted tests too, not only failures.
		result.getThrowable().ifPresent(ReportListener::printTrimmed);
	}

	static String name(TestIdentifier id) {
		TestSource source = id.getSource().orElse(null);
		if (source instanceof MethodSource) {
			MethodSource m = (MethodSource) source;
			return simple(m.getClassName()) + "." + m.getMethodName() + "()";
		}
		if (source instanceof ClassSource) {
			return simple(((ClassSource) source).getClassName());
		}
		return id.getDisplayName();
	}

	private static String simple(String className) {
		// Without a dot, lastIndexOf returns -1 and the whole name is kept.
		return className.substring(className.lastIndexOf('.') + 1);
	}

	/**
	 * The throwable and its causes without assertion-library and reflection frames, each cut where JUnit's engine
	 * called the test (test thread) or where SWT ran a syncExec runnable (UI thread).
	 */
	static void printTrimmed(Throwable t) {
		String prefix = "    ";
		// The update stops at a cause that is its own cause and prefixes every later throwable
		// with "Caused by:".
		for (Throwable x = t; x != null; x = x.getCause() == x ? null : x.getCause(), prefix = "    Caused by: ") {
			Report.line(prefix + x);
			int n = 0;
			for (StackTraceElement e : x.getStackTrace()) {
				String c = e.getClassName();
				// The first engine frame or SWT RunnableLock frame ends the trace, since the
				// frames below it belong to the framework, and at most 15 frames are printed.
				if (c.startsWith("org.junit.platform.") || c.startsWith("org.junit.jupiter.engine.")
						|| c.equals("org.eclipse.swt.widgets.RunnableLock") || n >= 15) {
					break;
				}
				// Filtered frames are not counted toward the 15.
				if (!c.startsWith("org.junit.jupiter.api.") && !c.startsWith("jdk.internal.")
						&& !c.startsWith("java.lang.reflect.")) {
					Report.line("        at " + e);
					n++;
				}
			}
		}
	}
}
