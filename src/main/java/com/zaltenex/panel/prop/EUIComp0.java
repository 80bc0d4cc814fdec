package com.zaltenex.panel.prop;

import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.PropCnr;

/**
 * The property sheet rows of a component class of the panel designer: its subclass named after the component class
 * followed by "0" holds them.
 */
public abstract class EUIComp0 implements IPropCnrEditorProperties
{
	/** @return the rows of the component class */
	public abstract PropCnrEditorProperties getComponentEditProperties();

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr cnr)
	{
		return getComponentEditProperties();
	}
}
