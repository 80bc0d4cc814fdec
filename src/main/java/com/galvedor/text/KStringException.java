package com.galvedor.text;

/**
 * A text cannot be made a {@link KString}.
 */
public class KStringException extends Exception {

	private static final long serialVersionUID = 1L;

	public KStringException(String message) {
		super(message);
	}
}
