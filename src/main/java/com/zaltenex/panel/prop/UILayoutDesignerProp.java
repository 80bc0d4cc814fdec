/*
 * Designer node of a layout manager in the Structure tree and property sheet, using the panel's
 * property editor setup and taking its image and description from the layout manager.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.PropertyEditorSetup;
import com.galvedor.prop.ui.LayoutMgr;

import org.eclipse.swt.graphics.Image;

/**
 * Designer of a layout manager of the panel designer.
 */
public class UILayoutDesignerProp extends DesignerProp
{
	public UILayoutDesignerProp(LayoutMgr<?> layoutMgr)
	{
		super(layoutMgr);
	}

	@Override
	protected PropertyEditorSetup getPropertyEditorSetup()
	{
		return Activator.setupPanel;
	}

	@Override
	public Image getCNImage(int kernelDesc)
	{
		// Needs a layout manager that implements IELayoutMgr for this cast; kernelDesc is ignored
		// and the smaller image is asked for.
		return ((IELayoutMgr<?>) propertyContainer).getCNImage(false);
	}

	@Override
	public String getCNDescriptionType()
	{
		return ((IELayoutMgr<?>) propertyContainer).getCNDescriptionType();
	}
}
