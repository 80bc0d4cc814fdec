/*
 * Resolves a relative VirtualSpace path like the other references, but only to a VSField, so a
 * path naming a group or action yields null.
 */
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;

/**
 * A reference to a VirtualSpace field.
 */
public class VSFieldReference extends VSRelativeReference<VSField> {
	private static final long serialVersionUID = 1L;

	public VSFieldReference() {
	}

	public VSFieldReference(Atom atom) {
		super(atom);
	}

	@Override
	protected Class<VSField> getTargetClass() {
		return VSField.class;
	}
}
