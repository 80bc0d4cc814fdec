package com.galvedor.barcode;

/**
 * Thrown when a barcode cannot be made, for instance when the text does not fit the code.
 */
public class BarcodeException extends Exception {
	private static final long serialVersionUID = 1L;

	public BarcodeException(String message, Throwable cause) {
		super(message, cause);
	}
}
