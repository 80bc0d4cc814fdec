package com.zaltenex.swt;

import com.galvedor.ILog;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * A lightweight class that can be used for to trigger any {@link Runnable} within the SWT loop, immediately, or after
 * the delay specified in the constructor.
 * Note: This class can only be used when {@link PlatformUI#isWorkbenchRunning()} is set.
 *
 * Instances of this class protects against several common SWT issues, typically encountered when using {@link Display}
 * in unit test or when shutting down the SWT subsystem:
 * <ul>
 * <li>SWT is not available.
 * <li>The display is not available, or is already disposed.
 * <li>The callback cannot be invoked from an unsuitable thread (the SWT thread is always used).
 * <li>After {@code dispose()} is called, later invocations will be suppressed.
 * <li>{@code trigger()} may be called from any thread.
 * </ul>
 * These protection features shall provide a clean quiet GUI shutdown with no exceptions or similar errors.
 */
public class InvokeSWTLater {

	/** Current display is cached in order to get a proper shutdown sequence. */
	private static volatile Display cachedDisplay;

	public static Display getDisplay() {
		Display disp = cachedDisplay;
		// Returns null, and clears the cache, when the workbench is not running or the display is
		// disposed.
		if (!PlatformUI.isWorkbenchRunning())
			disp = cachedDisplay = null;
		else {
			if (disp == null) cachedDisplay = disp = Display.getDefault();
			if (disp.isDisposed()) disp = cachedDisplay = null;
		}
		return disp;
	}

	/** Number of milli seconds delay from trigger to the time the runnable is invoked. */
	private final int delayMs;
	/** The callback used by {@code trigger()}. */
	private volatile Runnable callback;
	/** Set to {@code true} when invocation has been registered and not yet invoked, or {@code false} otherwise.  */
	private volatile boolean scheduled;
	/**
	 * Set to {@code true} for deferred instances, i.e. instances where the callback is postponed until for a period,
	 * until no more {@code trigger()} is received. Otherwise, this is always {@code false} for non-delayed instances
	 * because there is no issue with many runnables in the event queue.
	 */
	private final boolean throttled;
	/** Increase by 1 for each {@code trigger()} (if {@code throttled}), used to keep track of the last trigger. */
	private int generation;
	/** Set to {@code true} when user calls {@code dispose()}, suppressing all future invocations. */
	private volatile boolean disposed;

	/**
	 * Creates a new instance of this class.
	 */
	public InvokeSWTLater() {
		this(0, true, null);
	}

	/**
	 * Creates a new instance of this class.
	 * @param delayMs delay in milli seconds before the specified callback is invoked (0 = invoke now)
	 */
	public InvokeSWTLater(int delayMs) {
		this(delayMs, true, null);
	}

	/**
	 * Creates a new instance of this class.
	 * @param delayMs delay in milli seconds before the specified callback is invoked (0 = invoke now)
	 * @param callback the callback, or {@code null} can be used it the caller wants to specify the callback upon
	 *  trigger instead
	 */
	public InvokeSWTLater(int delayMs, Runnable callback) {
		this(delayMs, true, callback);
	}

	/**
	 * Creates a new instance of this class.
	 * @param delayMs delay in milli seconds before the specified callback is invoked (0 = invoke now)
	 * @param deferred {@code true} = reset delay each {@code trigger()} (default), or set to {@code false} if potentially,
	 *  the GUI thread might temporarily be blocked until the events can be handled, which can increase the latency in
	 *  update response time significantly.
	 * @param callback the callback, or {@code null} can be used it the caller wants to specify the callback upon
	 *  trigger instead
	 */
	public InvokeSWTLater(int delayMs, boolean deferred, Runnable callback) {
		this.delayMs = delayMs;
		this.callback = callback;
		// Throttling applies only with a positive delay and deferred set. A zero delay is never
		// throttled.
		throttled = delayMs > 0 && deferred;
	}

	/** Returns {@code true} is this instance has been disposed. */
	public boolean isDisposed() {
		return disposed;
	}

	/** Prevents all future runnables being invoked (to avoid crash on a shutdown) */
	public synchronized void dispose() {
		disposed = true;
	}

	/**
	 * Sets the callback to be invoked. Typically, nothing needs to be set here (callback can be specified in {@code
	 * trigger(Runnable)} instead), but this function can also be called by the caller in case the callback needs to be
	 * provided by a separate instance (e.g. a delegate).
	 */
	public void setCallback(Runnable callback) {
		if (callback == null) throw new NullPointerException("callback==null");
		this.callback = callback;
	}

	/**
	 * Triggers the callback to be invoked later.
	 */
	public void trigger() {
		trigger(callback);
	}

	/**
	 * Triggers the callback to be invoked later, using the specified callback.
	 * @param suppliedCallback the callback runnable object
	 */
	public void trigger(Runnable suppliedCallback) {
		if (suppliedCallback == null) throw new NullPointerException("callback==null");
		synchronized(this) {
			// Can the SWT thread be used to invoke the callback at a later time?
			if (disposed) return;
			final Display display = getDisplay();
			final boolean running = display != null && isUsable(display);
			if (!running) return;

			if (throttled) {
				// Each throttled trigger bumps the generation, and a timer runs the callback only
				// if its generation is still current. With three triggers and a 200 ms delay, the
				// timers for generations 1 and 2 return early and only generation 3 runs.
				final int gen = ++generation;	// Add and retrieve next used _generation_.

				display.asyncExec(() -> {
					// Now we resumed in a SWT thread, possibly several msecs after the trigger() was called.
					// Generation is used to determine if another later trigger() has been received.
					synchronized(this) {
						// A later trigger() event is pending, so exit now and let the timer from the later
						// trigger to run runCallback() instead.
						if (gen != generation) return;
					}

					// The timer is started from the SWT thread and will also run on the SWT thread.
					if (isUsable(display))
						display.timerExec(delayMs, () -> {
							// Another later trigger() has been received? If yes, do nothing now
							// (will be invoked from other timer).
							synchronized(this) {
								if (gen != generation)
									return;
							}

							runCallback(display, suppliedCallback);
						});
				});
				scheduled = true;
				return;
			}

			// While a call is pending, further triggers add no second one. The callback passed
			// with the first trigger is the one that runs.
			if (scheduled) return;
			scheduled = true;

			// Invoke callback in SWT thread, immediately or after specified time.
			display.asyncExec(() -> {
				if (delayMs != 0) {
					// A cancel() between queuing and this point clears scheduled, so no timer is
					// started.
					synchronized(this) { if (!scheduled) return; }
					if (isUsable(display))
						display.timerExec(delayMs, () -> runCallback(display, suppliedCallback));
				}
				else runCallback(display, suppliedCallback);
			});
		}
	}

	private boolean isUsable(Display display) {
		// The unlocked checks give a cheap early exit. disposed is checked again under the lock.
		if (disposed || display.isDisposed() || !PlatformUI.isWorkbenchRunning())
			return false;
		synchronized(this) {
			return !disposed;
		}
	}

	private void runCallback(Display display, Runnable runnable) {
		if (!isUsable(display)) return;
		// scheduled is cleared under the lock before running. This way duplicate timers for one
		// schedule run at most once, and a trigger from inside the callback can schedule anew.
		synchronized(this) {
			// If cancelled or already invoked, ignore this invocation.
			if (disposed || !scheduled) return;
			scheduled = false;
		}

		try {
			runnable.run();
		}
		catch(Throwable x) {
			ILog.SEVERE(InvokeSWTLater.class, "Failed invoking callback", x);
		}
	}

	/** Returns {@code true} if a pending call is in the queue. */
	public boolean isTriggered() {
		return scheduled;
	}

	/** Cancels a pending call. */
	public synchronized boolean cancel() {
		if (!disposed) {
			// Bumping the generation makes pending throttled timers see a mismatch and return.
			if (throttled) generation++;
			if (scheduled) {
				scheduled = false;
				return true;
			}
		}
		// Returns false when disposed or when nothing was pending.
		return false;
	}
}
