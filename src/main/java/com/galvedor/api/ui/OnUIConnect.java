package com.galvedor.api.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the method of a {@link UI} class called when the panel is connected to its VirtualSpace: public, not static,
 * {@code void name(UIConnectEvent)}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnUIConnect {

	/** The item, relative to the {@code ref} of the class's {@link UI}; "" names the panel. */
	String name();
}
