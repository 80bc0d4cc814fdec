package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;

/**
 * The property sheet rows of a border layout, also its transfer properties.
 */
public class EBorderLayout0 extends EUIComp0
{
	static final Object[] setup = { "hGap", "vGap", "hScroll", "vScroll" };
	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupPanel, setup);

	@Override
	public PropCnrEditorProperties getComponentEditProperties()
	{
		return editProperties;
	}
}
