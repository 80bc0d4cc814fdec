/*
 * Describes a one-line text field to the designer: its palette name, icon, its own four events,
 * and transfer properties taken from EUIText0.props.
 */
package com.zaltenex.panel.prop;

import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;

/**
 * A one-line text entry field (its property rows in EUIText0).
 */
@SuppressWarnings("serial")
public class EUIText extends EUIComponent
{
	/**
	 * The same four events as EUITextArea: creation, destruction, focus and text change.
	 */
	private static final AnnotationType[] EVENTS = { AnnotationType.OnUICreate, AnnotationType.OnUIDestroy, AnnotationType.OnUIFocus,
			AnnotationType.OnUITextChange };

	public EUIText()
	{
	}

	public EUIText(Atom atom)
	{
		super(atom);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Text field";
	}

	@Override
	protected String getImageName()
	{
		return "ui_text.png";
	}

	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes()
	{
		return EVENTS;
	}

	@Override
	public Object[] getTransferProps()
	{
		return EUIText0.props;
	}
}
