package com.galvedor;

/**
 * Progress and cancellation of a long property operation.
 */
public interface IPropProgressMonitor {

	boolean isCanceled();

	/** Asks the operation to stop. */
	void cancel();

	/** Reports units of work done. */
	void worked(int work);
}
