package com.galvedor.prop;

/**
 * A container of styles: of a component, or of a style file that components extend by reference.
 */
public class Styles extends AbstractStyles {
	private static final long serialVersionUID = 1L;

	public Styles() {
	}

	public Styles(Atom atom) {
		super(atom);
	}
}
