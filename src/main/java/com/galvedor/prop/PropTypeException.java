package com.galvedor.prop;

/**
 * A value is of a type that the property does not hold.
 */
public class PropTypeException extends PropValidateException {
	private static final long serialVersionUID = 1L;

	public PropTypeException(GProp<?> prop, String message) {
		super(prop, message);
	}
}
