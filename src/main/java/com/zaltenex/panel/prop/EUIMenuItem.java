/*
 * Describes a menu item to the designer: its palette name, icon, a text property (hasText returns
 * true) and event references limited to the inherited SELECTION_EVENTS set.
 */
package com.zaltenex.panel.prop;

import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;

/**
 * An item of a menu.
 */
@SuppressWarnings("serial")
public class EUIMenuItem extends EUIComponent
{
	public EUIMenuItem()
	{
	}

	public EUIMenuItem(Atom atom)
	{
		super(atom);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Menu item";
	}

	@Override
	protected String getImageName()
	{
		return "ui_menuitem.png";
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
