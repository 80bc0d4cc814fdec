package com.galvedor.prop;

/**
 * Base of the containers of style definitions (styles, font faces) kept in the style folder of a module.
 */
public abstract class AbstractStyles extends PropCnr {
	private static final long serialVersionUID = 1L;

	protected AbstractStyles() {
	}

	protected AbstractStyles(Atom atom) {
		super(atom);
	}
}
