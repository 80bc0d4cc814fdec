package com.zaltenex.panel.prop.mlist;

import com.zaltenex.ApplicationUI;
import com.zaltenex.panel.prop.EUIContainer;
import com.zaltenex.panel.prop.IInitializeSampleData;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.LayoutMgr;

import org.eclipse.swt.graphics.Image;

/**
 * A mobile list: items and groups of items, one per row.
 */
@SuppressWarnings("serial")
public class EMList extends EUIContainer implements IInitializeSampleData
{
	private static final Class<?>[] CHILDREN = { EMLItemProp.class, EMLGroup.class };

	public EMList()
	{
	}

	public EMList(Atom atom)
	{
		super(atom);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Mobile list";
	}

	@Override
	public Image getCNImage(boolean larger)
	{
		return ApplicationUI.getInstance().getImage("ui_mlist.png");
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

	/** @return -1: a component of mobile devices */
	@Override
	public int getDeviceType()
	{
		return -1;
	}

	/** An empty list gets two items, so that it shows with content in the palette and when dropped. */
	@Override
	public void initializeSampleData(int mode)
	{
		if (getCompsCnr().getPropCount() == 0)
			for (int i = 1; i <= 2; i++)
				getCompsCnr().addProp2(new EMLItemProp(Atom.get("item" + i)));
	}
}
