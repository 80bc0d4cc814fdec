package com.zaltenex.panel.prop.mlist;

import com.zaltenex.ApplicationUI;
import com.zaltenex.panel.prop.EUIContainer;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.LayoutMgr;

import org.eclipse.swt.graphics.Image;

/**
 * A group of items of a mobile list under a heading.
 */
@SuppressWarnings("serial")
public class EMLGroup extends EUIContainer
{
	private static final Class<?>[] CHILDREN = { EMLItemProp.class };

	public EMLGroup()
	{
	}

	public EMLGroup(Atom atom)
	{
		super(atom);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "List group";
	}

	@Override
	public Image getCNImage(boolean larger)
	{
		return ApplicationUI.getInstance().getImage("ui_mlgroup.png");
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
}
