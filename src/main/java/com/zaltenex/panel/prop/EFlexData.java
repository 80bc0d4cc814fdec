package com.zaltenex.panel.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.UIComp;

/**
 * Layout data of a component in a flexbox: {@code order}, {@code grow}, {@code shrink}, {@code basis}, its own
 * alignment {@code alignSelf} and its size.
 */
@SuppressWarnings("serial")
public class EFlexData extends ELayoutData
{
	static final Object[] layoutDataSetup = { "order", "grow", "shrink", "basis", "alignSelf", "cx", "cy", "cxMin", "cyMin", "cxMax",
			"cyMax", "alignX", "alignY" };

	public EFlexData()
	{
	}

	public EFlexData(Atom atom)
	{
		super(atom);
	}

	/** New layout data of a component (named {@link Atom#LAYOUT}). */
	public EFlexData(UIComp comp)
	{
		super(Atom.LAYOUT);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Flexbox data";
	}

	@Override
	public Object[] getTransferProps()
	{
		return layoutDataSetup;
	}
}
