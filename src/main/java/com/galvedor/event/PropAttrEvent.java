package com.galvedor.event;

import com.galvedor.prop.GProp;

/**
 * An attribute of a property changed.
 */
public class PropAttrEvent extends GEvent {
	/** The read-only flag. */
	public static final int READ_ONLY = 1;
	/** The errors of a property, or of a container for its children. */
	public static final int ERROR = 6;
	/** The private flag. */
	public static final int PRIVATE = 7;
	/** The secret flag. */
	public static final int SECRET = 8;
	/** The for-editor flag. */
	public static final int FOR_EDITOR = 9;
	/** The user-validated flag. */
	public static final int USER_VALIDATED = 10;

	private final GProp<?> target;
	private final int attribute;

	public PropAttrEvent(GProp<?> source, GProp<?> target, int attribute) {
		super(ATTRIBUTE, source);
		this.target = target;
		this.attribute = attribute;
	}

	public int getAttribute() {
		return attribute;
	}

	@Override
	public GProp<?> getEventTarget() {
		return target;
	}
}
