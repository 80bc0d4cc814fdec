package com.zaltenex.panel.prop;

import com.zaltenex.editor.complex.ComplexOperation;
import com.galvedor.prop.ui.UIComp;

/**
 * A layout that converts the layout data of components coming from another layout, keeping what carries over.
 */
public interface IReplaceLayoutData
{
	void checkReplaceLayoutData(ComplexOperation op, UIComp comp);
}
