package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;

/**
 * A reference to a VirtualSpace component; named {@code vsSF} on a container it sets the scope of the references below it.
 */
public class VSComponentReference extends VSRelativeReference<VSComponent> {
	private static final long serialVersionUID = 1L;

	public VSComponentReference() {
	}

	public VSComponentReference(Atom atom) {
		super(atom);
	}

	@Override
	protected Class<VSComponent> getTargetClass() {
		return VSComponent.class;
	}
}
