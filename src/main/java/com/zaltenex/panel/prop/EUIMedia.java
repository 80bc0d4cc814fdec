/*
 * Names the media player component for the designer and picks its icon file; all other behaviour
 * comes from EUIComponent.
 */
package com.zaltenex.panel.prop;

import com.galvedor.prop.Atom;

/**
 * An audio or video player.
 */
@SuppressWarnings("serial")
public class EUIMedia extends EUIComponent
{
	public EUIMedia()
	{
	}

	public EUIMedia(Atom atom)
	{
		super(atom);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Media";
	}

	@Override
	protected String getImageName()
	{
		return "ui_media.png";
	}
}
