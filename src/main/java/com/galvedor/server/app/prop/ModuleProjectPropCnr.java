package com.galvedor.server.app.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * A module project of an application being distributed, named by the project (a child of
 * {@link ApplicationPropCnr}).
 */
public class ModuleProjectPropCnr extends PropCnr {
	private static final long serialVersionUID = 1L;

	public ModuleProjectPropCnr() {
	}

	public ModuleProjectPropCnr(Atom atom) {
		super(atom);
	}
}
