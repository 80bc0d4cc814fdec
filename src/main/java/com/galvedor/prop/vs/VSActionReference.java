package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;

/**
 * A reference to an action of the VirtualSpace.
 */
public class VSActionReference extends VSRelativeReference<VSComponent> {
	private static final long serialVersionUID = 1L;

	public VSActionReference() {
	}

	public VSActionReference(Atom atom) {
		super(atom);
	}

	@Override
	protected Class<VSComponent> getTargetClass() {
		return VSComponent.class;
	}
}
