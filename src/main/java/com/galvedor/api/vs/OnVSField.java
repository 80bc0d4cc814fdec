package com.galvedor.api.vs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an instance method of a VirtualSpace class as the validator or converter of a field of the VirtualSpace.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnVSField {

	/** The operations a field method performs. */
	enum Op {
		VALIDATOR, CONVERT_TO_NATIVE, CONVERT_FROM_NATIVE
	}

	/** The field, relative to the {@code ref} of the class's VirtualSpace annotation. */
	String name();

	/** The operations of the method, at least one. */
	Op[] ops();

	/** For a conversion: the value classes converted from. */
	Class<?>[] source() default {};

	/** For a conversion: the value classes converted to. */
	Class<?>[] target() default {};
}
