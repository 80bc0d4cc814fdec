package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;

/**
 * The property sheet rows of a mobile tab bar.
 */
public class EMUITabBar0 extends EUIComp0
{
	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupPanel,
			EMUITabBarTransfer.TRANSFER_PROPS);

	@Override
	public PropCnrEditorProperties getComponentEditProperties()
	{
		return editProperties;
	}
}
