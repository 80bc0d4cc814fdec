package com.galvedor.server.user;

/**
 * The authentication of the server's users; {@link #getInstance()} prepares it once.
 */
public final class UserAuthentication {
	private static volatile UserAuthentication instance;

	private UserAuthentication() {
	}

	/** @return the authentication, made on the first call */
	public static UserAuthentication getInstance() {
		UserAuthentication a = instance;
		if (a == null)
			synchronized (UserAuthentication.class) {
				if ((a = instance) == null)
					instance = a = new UserAuthentication();
			}
		return a;
	}
}
