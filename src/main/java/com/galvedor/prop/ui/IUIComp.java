package com.galvedor.prop.ui;

/**
 * A component of a user interface.
 */
public interface IUIComp {
	/**
	 * @return the reference by which code reaches the component: the reference name of its panel followed by the
	 *         names of the components from the panel down, separated by '/'
	 * @throws IllegalStateException when the component is not in a panel
	 */
	String getUIRef();

	/** @return the path of the component from the root of its tree */
	String getFullPropName();
}
