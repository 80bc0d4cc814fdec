/*
 * Designer for palettes: it uses the shared color property-editor setup, returns the palette icon
 * for any kernelDesc and labels the node type "Palette". Unlike the palette color designer, it
 * draws no swatches.
 */
package com.zaltenex.color.prop;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.PropertyEditorSetup;
import com.galvedor.prop.PropCnr;

import org.eclipse.swt.graphics.Image;

public class PaletteDesignerProp extends DesignerProp
{
	PaletteDesignerProp(PropCnr propertyContainer)
	{
		super(propertyContainer);
	}

	@Override
	protected PropertyEditorSetup getPropertyEditorSetup()
	{
		return Activator.setupColor;
	}

	@Override
	public Image getCNImage(int kernelDesc)
	{
		return ApplicationUI.getInstance().getImage("palette.png");
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Palette";
	}
}
