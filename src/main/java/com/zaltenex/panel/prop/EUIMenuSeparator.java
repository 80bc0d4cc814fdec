/*
 * A menu separator for the designer: a palette name and icon, and no event references at all.
 */
package com.zaltenex.panel.prop;

import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;

/**
 * A separator line between menu items.
 */
@SuppressWarnings("serial")
public class EUIMenuSeparator extends EUIComponent
{
	/**
	 * Empty, so no method can be picked for any event of a separator; it is an empty array, not
	 * null, so callers can loop over it.
	 */
	private static final AnnotationType[] EVENTS = {};

	public EUIMenuSeparator()
	{
	}

	public EUIMenuSeparator(Atom atom)
	{
		super(atom);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Menu separator";
	}

	@Override
	protected String getImageName()
	{
		return "ui_menuseparator.png";
	}

	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes()
	{
		return EVENTS;
	}
}
