package com.galvedor.prop;

/**
 * One error (or warning) attached to a property.
 */
public interface IPropErrorItem {
	/** Severity of a warning. */
	int WARNING = 1;
	/** Severity of an error. */
	int ERROR = 2;

	/** @return the identifier of the item within its property, may be null */
	String getID();

	String getMessage();

	/** @return {@link #WARNING}, {@link #ERROR} or 0 for information */
	int getSeverity();
}
