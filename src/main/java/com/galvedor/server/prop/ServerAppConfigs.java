/*
 * A property container for an environment's applications, whose clone narrows the inherited copy
 * to this type so callers need no cast.
 */
package com.galvedor.server.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * The applications of a configuration environment ({@link ServerAppConfig} children).
 */
public class ServerAppConfigs extends PropCnr {
	private static final long serialVersionUID = 1L;

	public ServerAppConfigs() {
	}

	public ServerAppConfigs(Atom atom) {
		super(atom);
	}

	@Override
	public ServerAppConfigs clone() {
		try {
			return (ServerAppConfigs) super.clone();
		} catch (CloneNotSupportedException e) {
			// The checked CloneNotSupportedException is rethrown unchecked, so callers of clone
			// need no catch.
			throw new InternalError(e);
		}
	}
}
