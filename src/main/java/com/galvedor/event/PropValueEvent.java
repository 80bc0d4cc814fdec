/*
 * Records a value change as a VALUE event holding the old and new values.
 */
package com.galvedor.event;

import com.galvedor.prop.GProp;

/**
 * The value of a property changed.
 */
public class PropValueEvent extends GEvent {
	private final Object oldValue, newValue;

	public PropValueEvent(GProp<?> source, Object oldValue, Object newValue) {
		// With VALUE, isVerifyEvent and isClearCacheEvent both return true for this event.
		super(VALUE, source);
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}
}
