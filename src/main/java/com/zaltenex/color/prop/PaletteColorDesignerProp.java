/*
 * Designer for palette colors that builds node images and texts from the color's light and dark
 * scheme entries. Images resolve an entry through DesignerPalette and show a swatch only when it
 * resolves to a color that isn't inherited. Texts combine the entry's stored value with its
 * resolved value through describeScheme. A container that isn't a live PaletteColor gets a generic
 * icon or null.
 */
package com.zaltenex.color.prop;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.color.DesignerPalette;
import com.zaltenex.color.SwatchImages;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.PropertyEditorSetup;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ColorProp;
import com.galvedor.prop.ColorReference;
import com.galvedor.prop.ColorResolver;
import com.galvedor.prop.GColor;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PaletteColor;
import com.galvedor.prop.PropCnr;

import org.eclipse.swt.graphics.Image;

public class PaletteColorDesignerProp extends DesignerProp
{
	PaletteColorDesignerProp(PropCnr propertyContainer)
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
		if (this.propertyContainer instanceof PaletteColor)
		{
			PaletteColor paletteColor = (PaletteColor)this.propertyContainer;
			if (!paletteColor.isDisposed())
			{
				final ColorResolver.Result result = DesignerPalette.resolveEntry(paletteColor, "light");
				// An unresolved or inherited light color falls back to the generic color icon
				// below, as do a disposed color and any other container type.
				if (result.isResolved() && !result.getColor().isInherited())
				{
					return SwatchImages.get(result.getColor().getColor());
				}
			}
		}
		return ApplicationUI.getInstance().getImage("color.png");
	}

	@Override
	public Image getCNImage(int kernelDesc, int kernelIndex)
	{
		// Only kernelDesc 1 (light) and 2 (dark) can get a swatch; other values, and the same
		// fallback cases as above, return null rather than an icon.
		switch (kernelDesc)
		{
		case 1:
		case 2:
			if (this.propertyContainer instanceof PaletteColor)
			{
				PaletteColor paletteColor = (PaletteColor)this.propertyContainer;
				if (!paletteColor.isDisposed())
				{
					final ColorResolver.Result result = DesignerPalette.resolveEntry(paletteColor, kernelDesc == 1 ? "light" : "dark");
					if (result.isResolved() && !result.getColor().isInherited())
					{
						return SwatchImages.get(result.getColor().getColor());
					}
				}
			}
			break;
		}
		return null;
	}

	@Override
	public String getCNText(int kernelDesc, int kernelIndex)
	{
		if (this.propertyContainer instanceof PaletteColor)
		{
			PaletteColor paletteColor = (PaletteColor)this.propertyContainer;
			if (!paletteColor.isDisposed())
			{
				// Values 1 and 2 describe the light and dark entries and 3 returns the description
				// string; any other value, a disposed color or another container type gives null.
				switch (kernelDesc)
				{
				case 1:
					return describeScheme(paletteColor, "light");
				case 2:
					return describeScheme(paletteColor, "dark");
				case 3:
					return paletteColor.getString(Atom.DESCR);
				}
			}
		}
		return null;
	}

	/**
	 * A plain color shows its own string, and a reference held in a ColorProp shows as "%ref =
	 * resolved". A ColorReference shows as "-> target = resolved", and anything else shows only
	 * the resolved value in parentheses, e.g. "(unresolved)" when resolution fails.
	 */
	private static String describeScheme(PaletteColor paletteColor, String scheme)
	{
		final GProp prop = paletteColor.getSchemeValue(scheme);
		ColorResolver.Result result = DesignerPalette.resolveEntry(paletteColor, scheme);
		String resolvedValue = result.isResolved() ? result.getColor().getString() : "unresolved";
		if (prop instanceof ColorProp)
		{
			ColorProp colorProp = (ColorProp)prop;
			GColor color = colorProp.getColor();
			if (color.isReference())
			{
				return "%" + color.getRef() + " = " + resolvedValue;
			}
			return color.getString();
		}
		if (prop instanceof ColorReference)
		{
			ColorReference colorRef = (ColorReference)prop;
			return "-> " + colorRef.getReference() + " = " + resolvedValue;
		}
		return "(" + resolvedValue + ")";
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Palette color";
	}
}
