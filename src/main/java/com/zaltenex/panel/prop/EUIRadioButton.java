/*
 * Describes a radio button to the designer: its palette name and icon file, a text property
 * (hasText returns true), and event references restricted to the inherited SELECTION_EVENTS.
 */
package com.zaltenex.panel.prop;

import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;

/**
 * A radio button of a group.
 */
@SuppressWarnings("serial")
public class EUIRadioButton extends EUIComponent
{
	public EUIRadioButton()
	{
	}

	public EUIRadioButton(Atom atom)
	{
		super(atom);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Radio button";
	}

	@Override
	protected String getImageName()
	{
		return "ui_radiobutton.png";
	}

	@Override
	protected boolean hasText()
	{
		return true;
	}

	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes()
	{
		return SELECTION_EVENTS;
	}
}
