package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.PropertyEditorSetup;
import com.galvedor.prop.GRect;
import com.galvedor.prop.ui.UIComp;

import org.eclipse.swt.graphics.Image;

/**
 * Designer of a component of the panel designer: its node in the Structure tree and property sheet, and the bounds
 * the design view last reported for it.
 */
public class UICompDesignerProp extends DesignerProp
{
	private volatile GRect bounds, parentClientBounds;

	public UICompDesignerProp(UIComp comp)
	{
		super(comp);
	}

	@Override
	protected PropertyEditorSetup getPropertyEditorSetup()
	{
		return Activator.setupPanel;
	}

	@Override
	public Image getCNImage(int kernelDesc)
	{
		return ((IEUICompBase) propertyContainer).getCNImage(false);
	}

	@Override
	public String getCNDescriptionType()
	{
		return ((IEUICompBase) propertyContainer).getCNDescriptionType();
	}

	/** @return the bounds of the component in the design view, or null when not reported */
	public GRect getBounds()
	{
		return bounds;
	}

	/** @return the client area of the component's container in the design view, or null */
	public GRect getParentClientBounds()
	{
		return parentClientBounds;
	}

	/** Keep the bounds the design view reported (null: not shown). */
	public void setBounds(GRect bounds, GRect parentClientBounds)
	{
		this.bounds = bounds;
		this.parentClientBounds = parentClientBounds;
	}
}
