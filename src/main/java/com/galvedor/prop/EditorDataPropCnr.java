package com.galvedor.prop;

/**
 * A container of editor data (for instance one guide) inside an {@link EditorPropCnr}.
 */
public class EditorDataPropCnr extends EditorPropCnr {
	private static final long serialVersionUID = 1L;

	public EditorDataPropCnr() {
	}

	public EditorDataPropCnr(Atom atom) {
		super(atom);
	}
}
