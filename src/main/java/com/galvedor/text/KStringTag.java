package com.galvedor.text;

/**
 * A tag found in a KString with tag processing: {@code {#reference}} inserts the text of a
 * text-table entry (a property reference resolved from the info provider's reference property),
 * {@code {@field}} the value of a VirtualSpace field at run time.
 */
public class KStringTag {

	/** '#' for a text reference, '@' for a VirtualSpace field. */
	final char kind;
	final String reference;
	private final int sourcePosition;
	private final int sourceLength;
	private final String referenceError;

	KStringTag(char kind, String reference, int sourcePosition, int sourceLength, String referenceError) {
		this.kind = kind;
		this.reference = reference;
		this.sourcePosition = sourcePosition;
		this.sourceLength = sourceLength;
		this.referenceError = referenceError;
	}

	/** Index of the opening brace in the source. */
	public int getSourcePosition() {
		return sourcePosition;
	}

	/** Length of the tag in the source, braces included. */
	public int getSourceLength() {
		return sourceLength;
	}

	/** Why the reference is not valid, or null. */
	public String getReferenceError() {
		return referenceError;
	}

	/** The tag as written, e.g. {@code {#texts/hello}}. */
	@Override
	public String toString() {
		return "{" + kind + reference + "}";
	}
}
