/*
 * Gives every mobile heading one fixed property sheet row list, built once from
 * EMUIHeadingTransfer.TRANSFER_PROPS so the rows and transfer properties match.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;

/**
 * The property sheet rows of a mobile heading.
 */
public class EMUIHeading0 extends EUIComp0
{
	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupPanel,
			EMUIHeadingTransfer.TRANSFER_PROPS);

	@Override
	public PropCnrEditorProperties getComponentEditProperties()
	{
		return editProperties;
	}
}
