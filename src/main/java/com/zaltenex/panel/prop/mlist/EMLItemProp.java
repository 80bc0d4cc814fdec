package com.zaltenex.panel.prop.mlist;

import com.zaltenex.panel.prop.EUIComponent;
import com.zaltenex.panel.prop.IEUIComponentCreationType;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.mlist.MLItemType;

/**
 * An item of a mobile list: a text, and the input of its kind ({@code itemType}, an {@link MLItemType} name; none for
 * a plain text item).
 */
@SuppressWarnings("serial")
public class EMLItemProp extends EUIComponent implements IEUIComponentCreationType
{
	private static final AnnotationType[] EVENTS = { AnnotationType.OnUICreate, AnnotationType.OnUIDestroy, AnnotationType.OnUIFocus,
			AnnotationType.OnUISelection, AnnotationType.OnUIValueChange };
	private static final String[] DESCRIPTIONS = { "check box", "switch", "radio button", "text entry", "combo box", "date/time",
			"slider" };

	public EMLItemProp()
	{
	}

	public EMLItemProp(Atom atom)
	{
		super(atom);
	}

	/** A new list item holding an input of the kind. */
	public EMLItemProp(MLItemType type)
	{
		setString("itemType", type.name());
	}

	/** @return the kind of input, null for a plain text item */
	private MLItemType getItemType()
	{
		String type = getString("itemType");
		try
		{
			return type != null ? MLItemType.valueOf(type) : null;
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	@Override
	public String getCreationTypeName()
	{
		MLItemType type = getItemType();
		return type != null ? type.name() : "TEXT";
	}

	@Override
	public String getCNDescriptionType()
	{
		MLItemType type = getItemType();
		return type != null ? "List item with " + DESCRIPTIONS[type.ordinal()] : "List item";
	}

	@Override
	protected String getImageName()
	{
		MLItemType type = getItemType();
		return type != null ? "ui_mlitem_" + type.name().toLowerCase() + ".png" : "ui_mlitem.png";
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

	/** @return -1: a component of mobile devices */
	@Override
	public int getDeviceType()
	{
		return -1;
	}
}
