package com.zaltenex.swt;

import com.galvedor.ILog;

/** Simple timer that can be modified easily. */
public class TimeoutTimer {
	/**
	 * Deadline-based: retrigger only moves the deadline forward, and an expired timer re-arms
	 * itself for the remaining time.
	 */
	private InvokeSWTLater timer;
	private final long delayMillis;
	private final Runnable callback;
	private long deadline;

	/**
	 * Create timer and trigger the {@link #retrigger()} immediately.
	 * 
	 * @param delayMillis
	 *            the delay in milliseconds
	 * @param callback
	 *            the code to run when the timer expires
	 */
	public TimeoutTimer(long delayMillis, Runnable callback) {
		this.delayMillis = delayMillis;
		this.callback = callback;
		retrigger();
	}

	/** Stop the timer immediately, disposing the scheduled timer. */
	public synchronized void stop() {
		// A deadline of 0 marks the timer as stopped.
		deadline = 0;
		if (timer != null) {
			timer.dispose();
			timer = null;
		}
	}

	/** Start or retrigger the timer. */
	public synchronized void retrigger() {
		deadline = System.currentTimeMillis() + delayMillis;
		if (isScheduled())
			return;
		scheduleAfter(delayMillis);
	}

	private void scheduleAfter(long delay) {
		if (timer != null)
			timer.dispose();
		// Clamped to int milliseconds, so delays over about 24.8 days wait at most
		// Integer.MAX_VALUE.
		InvokeSWTLater t = new InvokeSWTLater((int) Math.min(delay, Integer.MAX_VALUE), false, null);
		this.timer = t;
		t.trigger(() -> onTimerTriggered(t));
	}

	private void onTimerTriggered(InvokeSWTLater onTimer) {
		synchronized (this) {
			long due = this.deadline;
			// Ignores a stopped timer, a timer replaced by a newer one, and a disposed timer.
			if (due == 0 || onTimer != this.timer || onTimer.isDisposed())
				return;
			// For example, with a delay of 1000 and a retrigger at 600, the deadline becomes 1600.
			// The first fire at 1000 re-arms for 600.
			long delay = due - System.currentTimeMillis();
			if (delay > 0) {
				scheduleAfter(delay);
				return;
			}
			deadline = 0;
			this.timer = null;
		}
		// Runs outside the monitor with the timer already cleared, so the callback may call
		// retrigger to start anew.
		try {
			callback.run();
		} catch (Throwable t) {
			ILog.SEVERE(getClass(), "Failed TimeoutTimer runnable callback", t);
		}
	}

	/** Test whether timer is running. */
	public synchronized boolean isScheduled() {
		if (this.timer != null && this.timer.isTriggered())
			return true;
		return false;
	}
}
