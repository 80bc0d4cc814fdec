package com.zaltenex.panel.prop;

/**
 * A component class offered in several kinds in the palette; each kind has its own default properties.
 */
public interface IEUIComponentCreationType
{
	/** @return the name of the kind, part of the key of its default properties */
	String getCreationTypeName();
}
