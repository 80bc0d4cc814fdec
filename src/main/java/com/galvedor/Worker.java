package com.galvedor;

import java.util.ArrayDeque;

/**
 * Runs posted tasks one after the other, in the order posted, on the thread that calls
 * {@link #process()}. A failing task is logged and the next one runs.
 */
public class Worker {

	private final Runnable onStarted;
	private final ArrayDeque<Object> queue = new ArrayDeque<>();
	private boolean disposed;

	/**
	 * @param onStarted run by {@link #process()} once the worker takes tasks, or null
	 */
	public Worker(Runnable onStarted) {
		this.onStarted = onStarted;
	}

	/** Queues a runnable. Ignored once the worker is disposed. */
	public void post(Runnable task) {
		enqueue(task);
	}

	/** Queues a task. Ignored once the worker is disposed. */
	public void post(WorkerTask<?, ?, ?> task) {
		enqueue(task);
	}

	private void enqueue(Object task) {
		synchronized (queue) {
			if (!disposed) {
				queue.add(task);
				queue.notifyAll();
			}
		}
	}

	/**
	 * Stops the worker: the task running finishes, queued tasks are dropped and
	 * {@link #process()} returns.
	 */
	public void dispose() {
		synchronized (queue) {
			disposed = true;
			queue.clear();
			queue.notifyAll();
		}
	}

	/**
	 * Runs the start callback, then the tasks as they come, until {@link #dispose()}; an interrupt
	 * of the thread disposes the worker.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void process() {
		if (onStarted != null)
			onStarted.run();
		Object last = null;
		while (true) {
			Object task;
			synchronized (queue) {
				while (!disposed && queue.isEmpty()) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
						disposed = true;
					}
				}
				if (disposed)
					return;
				task = queue.poll();
			}
			try {
				if (task instanceof WorkerTask t) {
					last = t.execute(t.getInput(), last);
				} else {
					((Runnable) task).run();
					last = null;
				}
			} catch (Throwable t) {
				last = null;
				ILog.SEVERE(Worker.class, "Worker task failed: " + task, t);
			}
		}
	}
}
