/*
 * Gives the designer a slider's palette name and icon file, and limits its event method references
 * to the VALUE_EVENTS set inherited from EUIComponent.
 */
package com.zaltenex.panel.prop;

import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;

/**
 * A slider to choose a number in a range.
 */
@SuppressWarnings("serial")
public class EUISlider extends EUIComponent
{
	public EUISlider()
	{
	}

	public EUISlider(Atom atom)
	{
		super(atom);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Slider";
	}

	@Override
	protected String getImageName()
	{
		return "ui_slider.png";
	}

	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes()
	{
		return VALUE_EVENTS;
	}
}
