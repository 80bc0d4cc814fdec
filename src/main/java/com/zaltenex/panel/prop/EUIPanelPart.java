package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.galvedor.prop.Atom;

import org.eclipse.swt.graphics.Image;

/**
 * A panel part: a panel shown inside other panels (by a panel part container); it has no device of its own.
 */
@SuppressWarnings("serial")
public class EUIPanelPart extends EUIPanel
{
	public EUIPanelPart()
	{
	}

	public EUIPanelPart(Atom atom)
	{
		super(atom);
	}

	@Override
	public Image getCNImage(boolean larger)
	{
		return ApplicationUI.getInstance().getImage("ui_panelpart.png");
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Panel part";
	}
}
