/*
 * Describes a menu bar container to the designer: which component kinds it may hold, its icon, and
 * how it is laid out. createLayoutMgr returns null, so the bar gets no layout manager of its own,
 * and getAcceptedLayoutMgrs offers only NO_CLASSES.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.LayoutMgr;

import org.eclipse.swt.graphics.Image;

/**
 * A menu bar: menus and menu items side by side.
 */
@SuppressWarnings("serial")
public class EUIMenuBar extends EUIContainer
{
	/**
	 * The same child kinds as EUIMenu, so a bar holds menus, plain, checked and radio items and
	 * separators, and menus nest inside it.
	 */
	private static final Class<?>[] CHILDREN = { EUIMenu.class, EUIMenuItem.class, EUICheckedMenuItem.class, EUIRadioMenuItem.class,
			EUIMenuSeparator.class };

	public EUIMenuBar()
	{
	}

	public EUIMenuBar(Atom atom)
	{
		super(atom);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Menu bar";
	}

	@Override
	public Image getCNImage(boolean larger)
	{
		return ApplicationUI.getInstance().getImage("ui_menubar.png");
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
}
