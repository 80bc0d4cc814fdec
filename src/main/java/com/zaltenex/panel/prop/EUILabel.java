package com.zaltenex.panel.prop;

import com.galvedor.prop.Atom;

/**
 * A label: a text, optionally bound to a VirtualSpace field.
 */
@SuppressWarnings("serial")
public class EUILabel extends EUIComponent
{
	public EUILabel()
	{
	}

	public EUILabel(Atom atom)
	{
		super(atom);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Label";
	}

	@Override
	protected String getImageName()
	{
		return "ui_label.png";
	}

	@Override
	protected boolean hasText()
	{
		return true;
	}
}
