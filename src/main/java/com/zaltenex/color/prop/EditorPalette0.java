/*
 * Supplies the property-editor settings for palette containers. One shared instance, built when
 * the class loads and listing only the description atom, is returned whichever container is passed
 * in.
 */
package com.zaltenex.color.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EditorPalette0 implements IPropCnrEditorProperties
{
	public static final Object[] setup =
	{
		Atom.DESCR
	};

	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupColor, setup);

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr propertyContainer)
	{
		return editProperties;
	}
}
