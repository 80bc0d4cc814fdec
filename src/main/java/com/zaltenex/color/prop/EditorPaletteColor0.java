/*
 * Supplies the property-editor settings for palette colors. One shared instance, built when the
 * class loads and listing the description, light and dark atoms, is returned for every container
 * passed in.
 */
package com.zaltenex.color.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EditorPaletteColor0 implements IPropCnrEditorProperties
{
	public static final Object[] setup =
	{
		Atom.DESCR,
		Atom.get("light"),
		Atom.get("dark")
	};

	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupColor, setup);

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr propertyContainer)
	{
		return editProperties;
	}
}
