/*
 * A container inside a panel that shows a panel part; the designer sees only its palette name and
 * icon, and everything else comes from EUIContainer.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.galvedor.prop.Atom;

import org.eclipse.swt.graphics.Image;

/**
 * A container showing a panel part in the panel.
 */
@SuppressWarnings("serial")
public class EUIPanelPartCnr extends EUIContainer
{
	public EUIPanelPartCnr()
	{
	}

	public EUIPanelPartCnr(Atom atom)
	{
		super(atom);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Panel part container";
	}

	@Override
	public Image getCNImage(boolean larger)
	{
		return ApplicationUI.getInstance().getImage("ui_panelpartcnr.png");
	}
}
