package com.galvedor.prop.image;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * The base of image definitions: single images, font icons and sets of them.
 */
public abstract class AbstractImageDefinition extends PropCnr {
	private static final long serialVersionUID = 1L;

	protected AbstractImageDefinition() {
	}

	protected AbstractImageDefinition(Atom atom) {
		super(atom);
	}
}
