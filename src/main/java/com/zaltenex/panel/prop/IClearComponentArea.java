package com.zaltenex.panel.prop;

import com.zaltenex.editor.complex.ComplexOperation;
import com.galvedor.prop.ui.UIComp;

/**
 * A layout that must free the area of a component moved out of its container.
 */
public interface IClearComponentArea
{
	void clearComponentArea(ComplexOperation op, UIComp comp);
}
