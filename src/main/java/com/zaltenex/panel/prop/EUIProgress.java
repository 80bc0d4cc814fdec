/*
 * Names the progress bar component and its icon file for the designer; everything else is
 * inherited from EUIComponent.
 */
package com.zaltenex.panel.prop;

import com.galvedor.prop.Atom;

/**
 * A progress bar.
 */
@SuppressWarnings("serial")
public class EUIProgress extends EUIComponent
{
	public EUIProgress()
	{
	}

	public EUIProgress(Atom atom)
	{
		super(atom);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Progress";
	}

	@Override
	protected String getImageName()
	{
		return "ui_progress.png";
	}
}
