package com.galvedor.api.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the method of a {@link UI} class called when the text of a UI component changes: public, not static, {@code
 * void name(UITextChangeEvent)}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnUITextChange {

	/** The item, relative to the {@code ref} of the class's {@link UI}; "" names the panel. */
	String name();
}
