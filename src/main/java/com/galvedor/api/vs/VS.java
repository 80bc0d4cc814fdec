package com.galvedor.api.vs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Ties a class to a VirtualSpace of the designer; the annotations of its methods name the VirtualSpace's items relative
 * to {@code ref}. The class is public, not abstract, top level or static nested, and the VirtualSpace names it as its
 * class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface VS {

	/** The VirtualSpace, "project:/path", e.g. "shop:/vs/cart". */
	String ref();

	/** True when the VirtualSpace need not name this class as its class (a reference only). */
	boolean refOnly() default false;
}
