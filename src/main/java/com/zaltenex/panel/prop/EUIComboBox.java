/*
 * Describes a combo box to the designer: its kind name, icon and event kinds.
 */
package com.zaltenex.panel.prop;

import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;

/**
 * A drop-down list of choices, optionally editable.
 */
@SuppressWarnings("serial")
public class EUIComboBox extends EUIComponent
{
	public EUIComboBox()
	{
	}

	public EUIComboBox(Atom atom)
	{
		super(atom);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Combo box";
	}

	@Override
	protected String getImageName()
	{
		return "ui_combobox.png";
	}

	/**
	 * Selection joins the default events, and the combo box has no text row.
	 */
	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes()
	{
		return SELECTION_EVENTS;
	}
}
