package com.zaltenex.panel.prop.table;

import com.zaltenex.panel.prop.EUIComponent;
import com.galvedor.prop.Atom;

/**
 * A column of a table: its heading text and the VirtualSpace column it shows.
 */
@SuppressWarnings("serial")
public class EUITableColumn extends EUIComponent
{
	public EUITableColumn()
	{
	}

	public EUITableColumn(Atom atom)
	{
		super(atom);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Table column";
	}

	@Override
	protected String getImageName()
	{
		return "ui_tablecolumn.png";
	}

	@Override
	protected boolean hasText()
	{
		return true;
	}
}
