package com.galvedor.prop;

/**
 * A failure of the property framework: a property could not be added, found, read, written or changed.
 */
public class PropException extends Exception {
	private static final long serialVersionUID = 1L;
	private final transient GProp<?> prop;

	public PropException(GProp<?> prop, String message) {
		this(prop, message, null);
	}

	public PropException(GProp<?> prop, String message, Throwable cause) {
		super(prop != null ? message + " [" + prop.getFullPropName() + "]" : message, cause);
		this.prop = prop;
	}

	/** @return the property concerned, or null */
	public GProp<?> getProp() {
		return prop;
	}
}
