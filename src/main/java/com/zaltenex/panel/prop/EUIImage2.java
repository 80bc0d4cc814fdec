package com.zaltenex.panel.prop;

import com.galvedor.prop.Atom;

/**
 * An image the user can pick, crop and upload (its property rows in EUIImage20).
 */
@SuppressWarnings("serial")
public class EUIImage2 extends EUIComponent
{
	public EUIImage2()
	{
	}

	public EUIImage2(Atom atom)
	{
		super(atom);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Image picker";
	}

	@Override
	protected String getImageName()
	{
		return "ui_image2.png";
	}

	@Override
	public Object[] getTransferProps()
	{
		return EUIImage20.transferProps;
	}
}
