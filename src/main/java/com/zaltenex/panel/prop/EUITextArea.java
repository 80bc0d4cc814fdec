/*
 * Describes a multi-line text field: its palette name, icon, a text property, and the same four
 * events as EUIText; its transfer properties are inherited.
 */
package com.zaltenex.panel.prop;

import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;

/**
 * A multi-line text entry field.
 */
@SuppressWarnings("serial")
public class EUITextArea extends EUIComponent
{
	/**
	 * Kept apart from EUIText's equal table, so changing one does not change the other.
	 */
	private static final AnnotationType[] EVENTS = { AnnotationType.OnUICreate, AnnotationType.OnUIDestroy, AnnotationType.OnUIFocus,
			AnnotationType.OnUITextChange };

	public EUITextArea()
	{
	}

	public EUITextArea(Atom atom)
	{
		super(atom);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Text area";
	}

	@Override
	protected String getImageName()
	{
		return "ui_textarea.png";
	}

	@Override
	protected boolean hasText()
	{
		return true;
	}

	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes()
	{
		return EVENTS;
	}
}
