package com.galvedor.server.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * The configuration of an application on a server: its jar file ({@code fileName}, relative to the directory of the
 * configuration file), aliases, allowed user groups and port configurations.
 */
public class ServerAppConfig extends PropCnr {
	private static final long serialVersionUID = 1L;

	public ServerAppConfig() {
	}

	public ServerAppConfig(Atom atom) {
		super(atom);
	}

	/** @return the jar file name of the application, or null when unset */
	public String getFileName() {
		return getString("fileName");
	}

	@Override
	public ServerAppConfig clone() {
		try {
			return (ServerAppConfig) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}
}
