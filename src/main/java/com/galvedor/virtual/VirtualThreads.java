package com.galvedor.virtual;

/**
 * Starts short-lived background threads: virtual threads (JDK 21), or platform daemon threads
 * where a priority is asked for (virtual threads have none).
 */
public final class VirtualThreads {

	private static final VirtualThreads INSTANCE = new VirtualThreads();

	private VirtualThreads() {
	}

	/** The shared instance. */
	public static VirtualThreads getVirtualThreads() {
		return INSTANCE;
	}

	/** True: the JDK runs virtual threads. */
	public boolean areSupported() {
		return true;
	}

	/** Starts a virtual thread with the name. */
	public static Thread startThread(Runnable r, String name) {
		return Thread.ofVirtual().name(name).start(r);
	}

	/**
	 * Starts a thread with the name and priority: a virtual thread for
	 * {@link Thread#NORM_PRIORITY}, otherwise a platform daemon thread with that priority.
	 */
	public static Thread startThread(Runnable r, String name, int priority) {
		if (priority == Thread.NORM_PRIORITY)
			return startThread(r, name);
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.setPriority(priority);
		t.start();
		return t;
	}
}
