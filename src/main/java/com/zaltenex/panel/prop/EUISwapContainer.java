package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.galvedor.prop.Atom;

import org.eclipse.swt.graphics.Image;

/**
 * A container showing one of its components at a time: the selected one ({@code selected}, an index).
 */
@SuppressWarnings("serial")
public class EUISwapContainer extends EUIContainer
{
	public EUISwapContainer()
	{
	}

	public EUISwapContainer(Atom atom)
	{
		super(atom);
	}

	/** @return the index of the component shown */
	public int getSelectedIndex()
	{
		return getInt("selected", 0);
	}

	/** Show the component of an index. */
	public void setSelection(int index)
	{
		setInt("selected", index);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Swap container";
	}

	@Override
	public Image getCNImage(boolean larger)
	{
		return ApplicationUI.getInstance().getImage("ui_swapcontainer.png");
	}
}
