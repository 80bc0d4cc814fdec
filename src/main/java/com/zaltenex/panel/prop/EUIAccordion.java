package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.galvedor.prop.Atom;

import org.eclipse.swt.graphics.Image;

/**
 * A container showing its components as sections, one expanded at a time.
 */
@SuppressWarnings("serial")
public class EUIAccordion extends EUISwapContainer
{
	public EUIAccordion()
	{
	}

	public EUIAccordion(Atom atom)
	{
		super(atom);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Accordion";
	}

	@Override
	public Image getCNImage(boolean larger)
	{
		return ApplicationUI.getInstance().getImage("ui_accordion.png");
	}
}
