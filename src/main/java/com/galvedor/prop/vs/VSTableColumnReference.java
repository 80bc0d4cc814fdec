package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;

/**
 * A reference to a column of a VirtualSpace table.
 */
public class VSTableColumnReference extends VSRelativeReference<VSComponent> {
	private static final long serialVersionUID = 1L;

	public VSTableColumnReference() {
	}

	public VSTableColumnReference(Atom atom) {
		super(atom);
	}

	@Override
	protected Class<VSComponent> getTargetClass() {
		return VSComponent.class;
	}
}
