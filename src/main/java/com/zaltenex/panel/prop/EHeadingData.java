package com.zaltenex.panel.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.UIComp;

/**
 * Layout data of a component in a mobile heading: {@code headAlign} 1 aligns it with the heading text.
 */
@SuppressWarnings("serial")
public class EHeadingData extends ELayoutData
{
	static final Object[] LAYOUT_DATA_SETUP = { "headAlign", "cx", "cy" };

	public EHeadingData()
	{
	}

	public EHeadingData(Atom atom)
	{
		super(atom);
	}

	public EHeadingData(UIComp comp)
	{
		super(Atom.LAYOUT);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Heading data";
	}

	@Override
	public Object[] getTransferProps()
	{
		return LAYOUT_DATA_SETUP;
	}
}
