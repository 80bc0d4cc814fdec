/*
 * A map component whose only children are groups of markers, which in turn hold the markers; it
 * lays out its children itself, creating no layout manager and accepting none.
 */
package com.zaltenex.panel.prop.map;

import com.zaltenex.ApplicationUI;
import com.zaltenex.panel.prop.EUIContainer;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.LayoutMgr;

import org.eclipse.swt.graphics.Image;

/**
 * A map: its components are groups of markers.
 */
@SuppressWarnings("serial")
public class EUIMap extends EUIContainer
{
	/**
	 * Only EMapMarkers groups are accepted here, so a single marker goes into a group rather than
	 * into the map.
	 */
	private static final Class<?>[] CHILDREN = { EMapMarkers.class };

	public EUIMap()
	{
	}

	public EUIMap(Atom atom)
	{
		super(atom);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Map";
	}

	@Override
	public Image getCNImage(boolean larger)
	{
		return ApplicationUI.getInstance().getImage("ui_map.png");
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
