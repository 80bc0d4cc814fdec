package com.galvedor.os;

import com.galvedor.ILog;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Checks the JVM for deadlocked threads every {@value #PERIOD_SECONDS} seconds and logs each new
 * deadlock once, with the stack of every thread in it.
 */
public final class ThreadDeadlockDetector {

	static final int PERIOD_SECONDS = 10;

	private static ScheduledExecutorService timer;
	private static final Set<Long> reported = new HashSet<>();

	private ThreadDeadlockDetector() {
	}

	/** Starts the periodic check; does nothing when it runs already. */
	public static synchronized void startDeadlockCheck() {
		if (timer != null)
			return;
		timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "Thread deadlock detector");
			t.setDaemon(true);
			return t;
		});
		timer.scheduleAtFixedRate(ThreadDeadlockDetector::check, PERIOD_SECONDS, PERIOD_SECONDS, TimeUnit.SECONDS);
	}

	/** Stops the periodic check. */
	public static synchronized void stopDeadlockCheck() {
		if (timer != null) {
			timer.shutdownNow();
			timer = null;
		}
	}

	/**
	 * Logs the deadlocked threads not reported before.
	 *
	 * @return the ids of all threads deadlocked now
	 */
	static long[] check() {
		ThreadMXBean mx = ManagementFactory.getThreadMXBean();
		long[] ids = mx.isSynchronizerUsageSupported() ? mx.findDeadlockedThreads() : mx.findMonitorDeadlockedThreads();
		if (ids == null)
			return new long[0];
		boolean isNew = false;
		synchronized (reported) {
			for (long id : ids)
				isNew |= reported.add(id);
		}
		if (isNew) {
			StringBuilder b = new StringBuilder("Deadlock of " + ids.length + " threads " + Arrays.toString(ids) + ":");
			for (ThreadInfo ti : mx.getThreadInfo(ids, true, true)) {
				if (ti == null)
					continue;
				b.append("\n\"").append(ti.getThreadName()).append("\" waits for ").append(ti.getLockName()).append(" held by \"")
						.append(ti.getLockOwnerName()).append('"');
				for (StackTraceElement e : ti.getStackTrace())
					b.append("\n\tat ").append(e);
			}
			ILog.SEVERE(ThreadDeadlockDetector.class, b.toString());
		}
		return ids;
	}
}
