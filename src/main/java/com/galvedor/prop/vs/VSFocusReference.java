package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;

/**
 * A reference to the VirtualSpace component that gets the focus.
 */
public class VSFocusReference extends VSRelativeReference<VSComponent> {
	private static final long serialVersionUID = 1L;

	public VSFocusReference() {
	}

	public VSFocusReference(Atom atom) {
		super(atom);
	}

	@Override
	protected Class<VSComponent> getTargetClass() {
		return VSComponent.class;
	}
}
