package com.galvedor.prop;

/**
 * A fill of an area.
 */
public abstract class GFill {
	/** @return the CSS background value */
	public abstract String getCSSValue();
}
