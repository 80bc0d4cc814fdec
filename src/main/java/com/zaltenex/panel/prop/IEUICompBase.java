package com.zaltenex.panel.prop;

import com.zaltenex.prop.IPropDesigner;

import org.eclipse.swt.graphics.Image;

/**
 * A component or container of the panel designer as the component palette shows it.
 */
public interface IEUICompBase extends IPropDesigner
{
	/** @return the icon, for a mobile panel when larger */
	Image getCNImage(boolean larger);

	/** @return the kind of component, e.g. "Button" */
	String getCNDescriptionType();
}
