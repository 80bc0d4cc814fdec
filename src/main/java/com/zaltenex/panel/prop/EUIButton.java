/*
 * Describes a push button to the designer: its kind name, icon and event kinds.
 */
package com.zaltenex.panel.prop;

import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;

/**
 * A push button.
 */
@SuppressWarnings("serial")
public class EUIButton extends EUIComponent
{
	public EUIButton()
	{
	}

	public EUIButton(Atom atom)
	{
		super(atom);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Button";
	}

	@Override
	protected String getImageName()
	{
		return "ui_button.png";
	}

	/**
	 * True adds the $text row to the rows EUIComponent0 builds for this class.
	 */
	@Override
	protected boolean hasText()
	{
		return true;
	}

	/**
	 * Selection joins the default create, destroy and focus events.
	 */
	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes()
	{
		return SELECTION_EVENTS;
	}
}
