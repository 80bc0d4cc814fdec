package com.galvedor.api.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Ties a class to a panel of the designer; the annotations of its methods name the panel's items relative
 * to {@code ref}. The class is public, not abstract, top level or static nested, and the panel names it as its
 * class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UI {

	/** The panel, "project:/path", e.g. "shop:/panel/main". */
	String ref();

	/** True when the panel need not name this class as its class (a reference only). */
	boolean refOnly() default false;
}
