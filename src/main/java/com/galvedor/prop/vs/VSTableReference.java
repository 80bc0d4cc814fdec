package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;

/**
 * A reference to a table of the VirtualSpace.
 */
public class VSTableReference extends VSRelativeReference<VSComponent> {
	private static final long serialVersionUID = 1L;

	public VSTableReference() {
	}

	public VSTableReference(Atom atom) {
		super(atom);
	}

	@Override
	protected Class<VSComponent> getTargetClass() {
		return VSComponent.class;
	}
}
