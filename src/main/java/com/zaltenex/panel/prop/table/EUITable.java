package com.zaltenex.panel.prop.table;

import com.zaltenex.ApplicationUI;
import com.zaltenex.panel.prop.EUIContainer;
import com.zaltenex.panel.prop.IInitializeSampleData;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.LayoutMgr;

import org.eclipse.swt.graphics.Image;

/**
 * A table: its components are its columns.
 */
@SuppressWarnings("serial")
public class EUITable extends EUIContainer implements IInitializeSampleData
{
	private static final Class<?>[] CHILDREN = { EUITableColumn.class };

	public EUITable()
	{
	}

	public EUITable(Atom atom)
	{
		super(atom);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Table";
	}

	@Override
	public Image getCNImage(boolean larger)
	{
		return ApplicationUI.getInstance().getImage("ui_table.png");
	}

	@Override
	public Class<?>[] getPossibleCompChildren()
	{
		return CHILDREN;
	}

	/** Laid out by itself, without layout manager. */
	@Override
	protected LayoutMgr<?> createLayoutMgr()
	{
		return null;
	}

	@Override
	public Class<?>[] getAcceptedLayoutMgrs()
	{
		return NO_CLASSES;
	}

	/** An empty table gets two columns, so that it shows with content in the palette and when dropped. */
	@Override
	public void initializeSampleData(int mode)
	{
		if (getCompsCnr().getPropCount() == 0)
			for (int i = 1; i <= 2; i++)
				getCompsCnr().addProp2(new EUITableColumn(Atom.get("column" + i)));
	}
}
