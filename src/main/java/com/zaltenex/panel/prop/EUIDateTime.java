/*
 * Gives the designer a date/time field's palette name and icon file, and limits its event method
 * references to the VALUE_EVENTS set inherited from EUIComponent.
 */
package com.zaltenex.panel.prop;

import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;

/**
 * A date and/or time entry field.
 */
@SuppressWarnings("serial")
public class EUIDateTime extends EUIComponent
{
	public EUIDateTime()
	{
	}

	public EUIDateTime(Atom atom)
	{
		super(atom);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Date/time";
	}

	@Override
	protected String getImageName()
	{
		return "ui_datetime.png";
	}

	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes()
	{
		return VALUE_EVENTS;
	}
}
