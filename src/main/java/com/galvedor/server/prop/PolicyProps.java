package com.galvedor.server.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * The policies of a server (a child of {@link ServerSettings}, made by {@link ServerSettings#createPolicyProps}).
 */
public class PolicyProps extends PropCnr {
	private static final long serialVersionUID = 1L;

	public PolicyProps() {
	}

	public PolicyProps(Atom atom) {
		super(atom);
	}

}
