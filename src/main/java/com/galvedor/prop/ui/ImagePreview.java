package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * The image by which a component is previewed ({@link Atom#UI_PREVIEW}), for instance in palettes and tooltips.
 */
public class ImagePreview extends PropCnr {
	private static final long serialVersionUID = 1L;

	public ImagePreview() {
	}

	public ImagePreview(Atom atom) {
		super(atom);
	}
}
