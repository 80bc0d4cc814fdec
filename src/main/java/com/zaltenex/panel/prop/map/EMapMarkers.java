/*
 * A group of map markers that accepts only markers as children and lays them out itself:
 * createLayoutMgr yields null and no layout manager class is accepted.
 */
package com.zaltenex.panel.prop.map;

import com.zaltenex.ApplicationUI;
import com.zaltenex.panel.prop.EUIContainer;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.LayoutMgr;

import org.eclipse.swt.graphics.Image;

/**
 * A group of markers of a map.
 */
@SuppressWarnings("serial")
public class EMapMarkers extends EUIContainer
{
	/**
	 * The same array is returned by every call to getPossibleCompChildren, so callers share it.
	 */
	private static final Class<?>[] CHILDREN = { EMapMarkerProp.class };

	public EMapMarkers()
	{
	}

	public EMapMarkers(Atom atom)
	{
		super(atom);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Map markers";
	}

	@Override
	public Image getCNImage(boolean larger)
	{
		return ApplicationUI.getInstance().getImage("ui_mapmarkers.png");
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
		// An empty list, so no layout manager matches the accepted-class check.
		return NO_CLASSES;
	}
}
