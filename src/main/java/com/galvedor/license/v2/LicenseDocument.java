package com.galvedor.license.v2;

/**
 * A licence granted to an installation: the licensee's account and the licence's state.
 */
public final class LicenseDocument {
	private final String accountName;
	private final LicenseState state;

	public LicenseDocument(String accountName, LicenseState state) {
		this.accountName = accountName;
		this.state = state;
	}

	/** @return the account (e-mail) the licence is granted to, or null */
	public String getAccountName() {
		return accountName;
	}

	public LicenseState getState() {
		return state;
	}
}
