package com.galvedor.text;

/**
 * A range of a KString source found by the parser, for syntax highlighting. Types: 0 error (a tag
 * with a bad reference), 1 tag, 2 element markup ({@code <b}, {@code >}, {@code </b>}), 3 attribute
 * name, 4 attribute value, 5 character entity, 6 comment.
 */
public class KStringStyleRange {

	public int type;
	public int start;
	public int length;

	public KStringStyleRange(int type, int start, int length) {
		this.type = type;
		this.start = start;
		this.length = length;
	}
}
