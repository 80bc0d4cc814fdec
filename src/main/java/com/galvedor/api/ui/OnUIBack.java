package com.galvedor.api.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the method of a {@link UI} class called when the user goes back from the panel: public, not static, {@code void
 * name(UIBackEvent)}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnUIBack {

	/** The item, relative to the {@code ref} of the class's {@link UI}; "" names the panel. */
	String name();
}
