/*
 * Checked exception for a text that could not be translated, carrying a message and optionally the
 * cause.
 */
package com.galvedor.translate;

/**
 * A text could not be translated.
 */
public class TranslationException extends Exception {
	private static final long serialVersionUID = 1L;

	public TranslationException(String message) {
		super(message);
	}

	public TranslationException(String message, Throwable cause) {
		super(message, cause);
	}
}
