package com.galvedor.translate;

/**
 * A request to a translation service failed: no connection, an error status or an answer that could not be read.
 */
public class RequestException extends TranslationException {
	private static final long serialVersionUID = 1L;

	public RequestException(String message) {
		super(message);
	}

	public RequestException(String message, Throwable cause) {
		super(message, cause);
	}
}
