package com.galvedor.prop;

/**
 * A text is not a length ({@link GUnit}).
 */
public class GUnitException extends Exception {
	private static final long serialVersionUID = 1L;

	public GUnitException(String message) {
		super(message);
	}
}
