package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.galvedor.prop.Atom;

import org.eclipse.swt.graphics.Image;

/**
 * A container showing its components as tabs, one at a time.
 */
@SuppressWarnings("serial")
public class EUITabContainer extends EUISwapContainer
{
	public EUITabContainer()
	{
	}

	public EUITabContainer(Atom atom)
	{
		super(atom);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Tab container";
	}

	@Override
	public Image getCNImage(boolean larger)
	{
		return ApplicationUI.getInstance().getImage("ui_tabcontainer.png");
	}
}
