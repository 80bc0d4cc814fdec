package com.galvedor.prop.image;

import com.galvedor.Position;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropCnr;

/**
 * A region of the image of its parent, at the offset {@code xo}, {@code yo}, of the size its parent gives.
 */
public class ImageLocation extends PropCnr {
	private static final long serialVersionUID = 1L;

	public ImageLocation() {
	}

	public ImageLocation(Atom atom) {
		super(atom);
	}

	/** @return the offset in the image, or null when one of the coordinates is not defined */
	public Position getLocation() {
		return getProp("xo") instanceof IntProp x && getProp("yo") instanceof IntProp y ? new Position(x.getInt(), y.getInt()) : null;
	}
}
