package com.galvedor;

/**
 * A task run by a {@link Worker}.
 *
 * @param <I> the type of the task's own input
 * @param <O> the type of its result
 * @param <L> the type of the result of the task run before it on the same worker
 */
public abstract class WorkerTask<I, O, L> {

	private final I input;

	/** A task without input. */
	protected WorkerTask() {
		this(null);
	}

	/** A task with an input, passed to {@link #execute(Object, Object)}. */
	protected WorkerTask(I input) {
		this.input = input;
	}

	I getInput() {
		return input;
	}

	/**
	 * Runs the task on the worker thread.
	 *
	 * @param input the input given at construction, or null
	 * @param lastInput the result of the task run just before on the worker (null after a Runnable,
	 * a failed task or at the start)
	 * @return the result, handed to the next task
	 * @throws Exception logged by the worker, which goes on with the next task
	 */
	public abstract O execute(I input, L lastInput) throws Exception;
}
