/*
 * Describes a menu item with a check mark to the designer: its kind name and icon.
 */
package com.zaltenex.panel.prop;

import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;

/**
 * A menu item with a check mark.
 */
@SuppressWarnings("serial")
public class EUICheckedMenuItem extends EUIComponent
{
	public EUICheckedMenuItem()
	{
	}

	public EUICheckedMenuItem(Atom atom)
	{
		super(atom);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Checked menu item";
	}

	@Override
	protected String getImageName()
	{
		return "ui_checkedmenuitem.png";
	}

	/**
	 * True adds the $text row for the item label.
	 */
	@Override
	protected boolean hasText()
	{
		return true;
	}

	/**
	 * Selection joins the default events, giving a $OnUISelection method reference row.
	 */
	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes()
	{
		return SELECTION_EVENTS;
	}
}
