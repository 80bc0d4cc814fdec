/*
 * Gives the designer a spinner's palette name and icon file, and limits its event method
 * references to the VALUE_EVENTS set inherited from EUIComponent.
 */
package com.zaltenex.panel.prop;

import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;

/**
 * A number entry field with up and down buttons.
 */
@SuppressWarnings("serial")
public class EUISpinner extends EUIComponent
{
	public EUISpinner()
	{
	}

	public EUISpinner(Atom atom)
	{
		super(atom);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Spinner";
	}

	@Override
	protected String getImageName()
	{
		return "ui_spinner.png";
	}

	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes()
	{
		return VALUE_EVENTS;
	}
}
