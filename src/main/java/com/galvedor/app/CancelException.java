package com.galvedor.app;

/**
 * Thrown when a build or distribution is cancelled, by the user or because it cannot go on.
 */
public class CancelException extends Exception {
	private static final long serialVersionUID = 1L;

	public CancelException() {
		super("Cancelled");
	}

	public CancelException(String message) {
		super(message);
	}
}
