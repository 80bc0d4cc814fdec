/*
 * One marker of a map, listed in the tree as a Map marker with its own icon; hasText returning
 * true marks it as carrying a text.
 */
package com.zaltenex.panel.prop.map;

import com.zaltenex.panel.prop.EUIComponent;
import com.galvedor.prop.Atom;

/**
 * A marker of a map: a position with a text.
 */
@SuppressWarnings("serial")
public class EMapMarkerProp extends EUIComponent
{
	public EMapMarkerProp()
	{
	}

	public EMapMarkerProp(Atom atom)
	{
		super(atom);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Map marker";
	}

	@Override
	protected String getImageName()
	{
		return "ui_mapmarker.png";
	}

	@Override
	protected boolean hasText()
	{
		return true;
	}
}
