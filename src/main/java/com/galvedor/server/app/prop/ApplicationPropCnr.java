package com.galvedor.server.app.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * An application being distributed: its module projects ({@link ModuleProjectPropCnr} children), in load order.
 */
public class ApplicationPropCnr extends PropCnr {
	private static final long serialVersionUID = 1L;

	public ApplicationPropCnr() {
	}

	public ApplicationPropCnr(Atom atom) {
		super(atom);
	}

	/** @return the module projects, in load order */
	public ModuleProjectPropCnr[] getModuleProjects() {
		return getProps(ModuleProjectPropCnr.class);
	}
}
