package com.galvedor.user;

/**
 * The outcome of a sign-in.
 */
public enum SigninResult {
	/** Signed in. */
	SUCCESS(true, "Signed in"),
	/** Signed in, but the password must be changed before going on. */
	SUCCESS_CHANGE_PASSWORD(true, "Signed in, the password must be changed"),
	/** The sign-in was refused. */
	REFUSED(false, "The sign in was refused");

	/** The outcome in English, for the user. */
	public final String englishMessage;
	private final boolean successful;

	SigninResult(boolean successful, String englishMessage) {
		this.successful = successful;
		this.englishMessage = englishMessage;
	}

	public boolean isSuccessful() {
		return successful;
	}
}
