package com.galvedor.license;

/**
 * The product's side of the licence system: asked whether the licence is enforced, and told when
 * the product must shut down.
 */
public interface ILicenseCallback {

	/** The licence system requires the product to stop, for the given reason. */
	void onLicenseShutdown(String reason);

	/** @return true when a missing or invalid licence disables the product */
	boolean isLicenseEnforced();
}
