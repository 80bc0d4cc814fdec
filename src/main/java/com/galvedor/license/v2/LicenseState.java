package com.galvedor.license.v2;

/**
 * The state of a {@link LicenseDocument}.
 */
public enum LicenseState {
	/** Granted to this installation, not yet activated. */
	ISSUED,
	/** Activated on this installation. */
	ACTIVE,
	/** Released from this installation. */
	RELEASED,
	/** Revoked by the licensor. */
	REVOKED,
	/** Past its end. */
	EXPIRED
}
