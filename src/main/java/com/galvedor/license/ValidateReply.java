package com.galvedor.license;

/**
 * The result of validating the licence of this installation ({@link IDesignerLicenseSystem#validate()}).
 */
public enum ValidateReply {
	/** Licensed, but the installation must still be activated. */
	VALID_ACTIVATION_REQUIRED,
	/** The time allowed for the activation has run out. */
	ACTIVATION_PERIOD_EXHAUSTED,
	/** The installation is not registered. */
	NOT_REGISTERED,
	/** Licensed. */
	VALID,
	/** Registered offline, valid until it can be verified with the licence server. */
	REGISTERED_VALID_OFFLINE,
	/** In a running trial. */
	VALID_TRIAL,
	/** The trial has ended (the name is spelled so by its callers). */
	TRAIL_EXPIRED,
	/** The licence was revoked. */
	REVOKED,
	/** The licence has expired. */
	EXPIRED,
	/** After the licence's validity period. */
	AFTER_VALIDITY_PERIOD,
	/** Before the licence's validity period. */
	BEFORE_VALIDITY_PERIOD,
	/** The installation was deactivated. */
	DEACTIVATED,
	/** The licence cannot be verified. */
	NOT_VERIFIABLE,
	/** The licence system has not finished starting. */
	NOT_INITIALIZED,
	/** The licence names no licensee. */
	LICENSEE_MISSING,
	/** The licence data is damaged. */
	BROKEN
}
