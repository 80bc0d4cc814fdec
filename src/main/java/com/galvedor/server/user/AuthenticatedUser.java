package com.galvedor.server.user;

import com.galvedor.server.wsfile.WSFileProviderEngine;

/**
 * A user of the server, authenticated or not. The undefined user stands for requests without a signed-in user, such
 * as those of the designer.
 */
public class AuthenticatedUser {
	private static final AuthenticatedUser UNDEFINED = new AuthenticatedUser("undefined");

	private final String userID;
	private WSFileProviderEngine fileProvider;

	protected AuthenticatedUser(String userID) {
		this.userID = userID;
	}

	/** @return the user of requests without a signed-in user */
	public static AuthenticatedUser getUndefinedUser() {
		return UNDEFINED;
	}

	/**
	 * Serve the user's files by a file provider engine (the engine of the latest call; a new one replaces a disposed
	 * one).
	 *
	 * @return the engine
	 */
	public synchronized WSFileProviderEngine getUserFileProvider(WSFileProviderEngine engine) {
		return fileProvider = engine;
	}

	@Override
	public String toString() {
		return "AuthenticatedUser[" + userID + "]";
	}
}
