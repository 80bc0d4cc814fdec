package com.zaltenex.panel.prop;

import com.galvedor.prop.Atom;

/**
 * An output field: shows the value of a VirtualSpace field, read only.
 */
@SuppressWarnings("serial")
public class EUIOutput extends EUIComponent
{
	public EUIOutput()
	{
	}

	public EUIOutput(Atom atom)
	{
		super(atom);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Output";
	}

	@Override
	protected String getImageName()
	{
		return "ui_output.png";
	}

	@Override
	protected boolean hasText()
	{
		return true;
	}
}
