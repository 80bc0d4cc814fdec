package com.galvedor.api.vs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the method of a {@link VS} class called when the VirtualSpace is created: public, not static, {@code void
 * name(VSCreateEvent)}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnVSCreate {

	/** The item, relative to the {@code ref} of the class's {@link VS}; "" names the VirtualSpace. */
	String name();
}
