package com.galvedor.prop.font;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * The font faces of a module: one {@link FontFiles} per face.
 */
public class FontFaces extends PropCnr {
	private static final long serialVersionUID = 1L;

	public FontFaces() {
	}

	public FontFaces(Atom atom) {
		super(atom);
	}

	/** @return the font faces */
	public FontFiles[] getFontFiles() {
		return getProps(FontFiles.class);
	}
}
