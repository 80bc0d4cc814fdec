package com.galvedor.prop;

/**
 * A value is not valid for a property.
 */
public class PropValidateException extends PropException {
	private static final long serialVersionUID = 1L;

	public PropValidateException(GProp<?> prop, String message) {
		super(prop, message);
	}

	public PropValidateException(GProp<?> prop, String message, Throwable cause) {
		super(prop, message, cause);
	}
}
