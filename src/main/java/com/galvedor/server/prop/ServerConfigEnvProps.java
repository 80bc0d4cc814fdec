package com.galvedor.server.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * A configuration environment of a server (a child of {@link ServerSettings}): the values for the applications run
 * in it (allowedDomains, requireTLS, allowParallelSessions, maxClientsPerAppSession, appTimeout, keyGoogleMaps ...)
 * and the applications themselves ({@link ServerAppConfigs} under {@link Atom#APPS}).
 */
public class ServerConfigEnvProps extends PropCnr {
	private static final long serialVersionUID = 1L;

	public ServerConfigEnvProps() {
		maybeAddProp(createServerAppConfigs());
	}

	public ServerConfigEnvProps(Atom atom) {
		super(atom);
		maybeAddProp(createServerAppConfigs());
	}

	/** @return the applications child to add (named {@link Atom#APPS}); called by the constructors */
	protected ServerAppConfigs createServerAppConfigs() {
		return new ServerAppConfigs(Atom.APPS);
	}

	@Override
	public ServerConfigEnvProps clone() {
		try {
			return (ServerConfigEnvProps) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}
}
