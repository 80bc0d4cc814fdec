package com.galvedor.text;

/**
 * The source of a {@link KString} has a syntax error at a position.
 */
public class KStringParseException extends KStringException {

	private static final long serialVersionUID = 1L;

	private final int parsePosition;

	public KStringParseException(String message, int parsePosition) {
		super(message + " (at " + parsePosition + ")");
		this.parsePosition = parsePosition;
	}

	/** The index in the source where the error is found. */
	public int getParsePosition() {
		return parsePosition;
	}
}
