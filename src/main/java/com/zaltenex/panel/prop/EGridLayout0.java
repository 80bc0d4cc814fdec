package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;

/**
 * The property sheet rows of a grid layout, also its transfer properties.
 */
public class EGridLayout0 extends EUIComp0
{
	static final Object[] setup = { "columns", "sameWidth", "sameHeight", "hSpacing", "vSpacing", "hScroll", "vScroll" };
	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupPanel, setup);

	@Override
	public PropCnrEditorProperties getComponentEditProperties()
	{
		return editProperties;
	}
}
