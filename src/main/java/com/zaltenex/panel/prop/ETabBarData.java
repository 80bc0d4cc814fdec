package com.zaltenex.panel.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.UIComp;

/**
 * Layout data of a button in a mobile tab bar: its size.
 */
@SuppressWarnings("serial")
public class ETabBarData extends ELayoutData
{
	static final Object[] LAYOUT_DATA_SETUP = { "cx", "cy" };

	public ETabBarData()
	{
	}

	public ETabBarData(Atom atom)
	{
		super(atom);
	}

	public ETabBarData(UIComp comp)
	{
		super(Atom.LAYOUT);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Tab bar data";
	}

	@Override
	public Object[] getTransferProps()
	{
		return LAYOUT_DATA_SETUP;
	}
}
