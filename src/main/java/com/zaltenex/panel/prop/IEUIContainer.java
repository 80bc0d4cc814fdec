package com.zaltenex.panel.prop;

import com.galvedor.prop.GProp;

/**
 * A container of the panel designer: the components and layout managers it accepts.
 */
public interface IEUIContainer extends IEUICompCommon
{
	/** @return the classes of components that may be added */
	Class<?>[] getPossibleCompChildren();

	/** @return the classes (or interfaces) of the layout managers that may lay the container out */
	Class<?>[] getAcceptedLayoutMgrs();

	/**
	 * @param inline whether the properties are placed inline
	 * @param result the result of the checks made before
	 * @return whether the properties may be placed in the container
	 */
	default boolean validateClassInstances(boolean inline, GProp<?>[] props, boolean result)
	{
		return result;
	}
}
