package com.galvedor.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a String as a reference to a property of the designer, "project:/path", e.g.
 * {@code final @PropRef String CART = "shop:/vs/cart";}: on the type of a final field or local variable set to a String
 * literal, of a cast of one, or of a String parameter. The designer marks a reference that is not found and rewrites it
 * when the property is renamed or moved.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE_USE)
public @interface PropRef {
}
