/*
 * Layout data of a dialog or float that transfers x and y along with its size limits.
 */
package com.zaltenex.panel.prop;

import com.galvedor.prop.Atom;

/**
 * The position and size of a dialog or float.
 */
@SuppressWarnings("serial")
public class EPanelData extends ELayoutData
{
	private static final Object[] TRANSFER_PROPS = { "x", "y", "cx", "cy", "cxMin", "cyMin", "cxMax", "cyMax" };

	public EPanelData()
	{
	}

	public EPanelData(Atom atom)
	{
		super(atom);
	}

	/**
	 * True lets the user set the position as well as the size.
	 */
	@Override
	public boolean canSetPosition()
	{
		return true;
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Position and size";
	}

	@Override
	public Object[] getTransferProps()
	{
		return TRANSFER_PROPS;
	}
}
