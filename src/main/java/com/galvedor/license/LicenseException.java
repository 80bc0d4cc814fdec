package com.galvedor.license;

/**
 * The product may not be used: the message says why.
 */
public class LicenseException extends Exception {
	private static final long serialVersionUID = 1L;

	public LicenseException(String message) {
		super(message);
	}
}
