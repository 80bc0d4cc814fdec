/*
 * Describes a check box to the designer: its kind name, icon and event kinds.
 */
package com.zaltenex.panel.prop;

import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;

/**
 * A check box.
 */
@SuppressWarnings("serial")
public class EUICheckBox extends EUIComponent
{
	public EUICheckBox()
	{
	}

	public EUICheckBox(Atom atom)
	{
		super(atom);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Check box";
	}

	@Override
	protected String getImageName()
	{
		return "ui_checkbox.png";
	}

	/**
	 * True adds the $text row, so the check box label is editable in the property sheet.
	 */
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
