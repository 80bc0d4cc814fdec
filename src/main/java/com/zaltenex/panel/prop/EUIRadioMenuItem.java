/*
 * Describes a radio menu item: its palette name, icon, a text property and selection event
 * references. Its transfer properties come from the props list of EUIRadioMenuItem0.
 */
package com.zaltenex.panel.prop;

import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;

/**
 * A menu item of a radio group (its property rows in EUIRadioMenuItem0).
 */
@SuppressWarnings("serial")
public class EUIRadioMenuItem extends EUIComponent
{
	public EUIRadioMenuItem()
	{
	}

	public EUIRadioMenuItem(Atom atom)
	{
		super(atom);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Radio menu item";
	}

	@Override
	protected String getImageName()
	{
		return "ui_radiomenuitem.png";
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

	@Override
	public Object[] getTransferProps()
	{
		// Uses the props field of EUIRadioMenuItem0, where the gauge and panel classes use a
		// transferProps field.
		return EUIRadioMenuItem0.props;
	}
}
