package com.zaltenex.swt;

import com.zaltenex.prop.DesignerProp;

import org.eclipse.swt.widgets.Composite;

/**
 * Adds content below the tooltip of a designer property.
 */
public interface IzToolTipPropEnhancer {
	void enhanceBottom(DesignerProp property, Composite content);
}
