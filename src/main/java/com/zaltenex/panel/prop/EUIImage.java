/*
 * An image component for the designer, known only by its palette name and icon file; all other
 * behaviour is inherited.
 */
package com.zaltenex.panel.prop;

import com.galvedor.prop.Atom;

/**
 * An image.
 */
@SuppressWarnings("serial")
public class EUIImage extends EUIComponent
{
	public EUIImage()
	{
	}

	public EUIImage(Atom atom)
	{
		super(atom);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Image";
	}

	@Override
	protected String getImageName()
	{
		return "ui_image.png";
	}
}
