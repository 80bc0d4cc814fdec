package com.galvedor.prop.ui;

import com.galvedor.prop.IComplexOperation;

/**
 * Layout data with a horizontal alignment {@code alignX}: 0 undefined, 1 left, 2 center, 3 right, 4 fill.
 */
public interface ILayoutDataAlignX {
	/**
	 * Set the horizontal alignment.
	 *
	 * @param op records the change; null changes directly
	 * @return the alignment now set
	 */
	int setAlignX(int align, IComplexOperation op);
}
