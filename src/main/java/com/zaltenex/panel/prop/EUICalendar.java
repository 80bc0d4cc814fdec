/*
 * Describes a calendar to the designer: its kind name, icon and event kinds.
 */
package com.zaltenex.panel.prop;

import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;

/**
 * A month calendar to pick a date.
 */
@SuppressWarnings("serial")
public class EUICalendar extends EUIComponent
{
	public EUICalendar()
	{
	}

	public EUICalendar(Atom atom)
	{
		super(atom);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Calendar";
	}

	@Override
	protected String getImageName()
	{
		return "ui_calendar.png";
	}

	/**
	 * Value change joins the default events in place of selection, and the calendar has no text
	 * row.
	 */
	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes()
	{
		return VALUE_EVENTS;
	}
}
