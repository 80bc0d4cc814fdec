package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * A component of a VirtualSpace: a group, field, table, column or action; components nest.
 */
public class VSComponent extends PropCnr {
	private static final long serialVersionUID = 1L;

	public VSComponent() {
	}

	public VSComponent(Atom atom) {
		super(atom);
	}

	/** @return the VirtualSpace the component lies in, or null */
	public VirtualSpace getVirtualSpace() {
		return (VirtualSpace) getParent(VirtualSpace.class);
	}
}
