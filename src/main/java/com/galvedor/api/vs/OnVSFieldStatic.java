package com.galvedor.api.vs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static method as the validator or converter of a field of the VirtualSpace; as {@link OnVSField}, but the
 * method belongs to the class rather than to an instance.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnVSFieldStatic {

	/** The field, relative to the {@code ref} of the class's VirtualSpace annotation. */
	String name();

	/** The operations of the method, at least one. */
	OnVSField.Op[] ops();

	/** For a conversion: the value classes converted from. */
	Class<?>[] source() default {};

	/** For a conversion: the value classes converted to. */
	Class<?>[] target() default {};
}
