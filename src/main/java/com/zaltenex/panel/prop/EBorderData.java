package com.zaltenex.panel.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.UIComp;

/**
 * Layout data of a component in a border layout: its {@code region}, 0 center, 1 north, 2 south, 3 west, 4 east.
 */
@SuppressWarnings("serial")
public class EBorderData extends ELayoutData
{
	static final Object[] LAYOUT_DATA_SETUP = { "region", "cx", "cy", "cxMin", "cyMin", "cxMax", "cyMax" };

	public EBorderData()
	{
	}

	public EBorderData(Atom atom)
	{
		super(atom);
	}

	public EBorderData(UIComp comp)
	{
		super(Atom.LAYOUT);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Border data";
	}

	@Override
	public Object[] getTransferProps()
	{
		return LAYOUT_DATA_SETUP;
	}
}
