package com.galvedor.prop.image;

/**
 * A style of an image: its look in one state of the component showing it.
 */
public interface IImageStyle {
	/**
	 * The states, as CSS class names; a definition holds the CSS of state i in its property {@code "$" + TYPES[i]}.
	 * The first is the default look.
	 */
	String[] TYPES = { "default", "hover", "pressed", "focus", "selected", "checked", "readonly", "disabled" };
}
