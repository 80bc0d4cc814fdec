package com.galvedor.prop.ui;

import com.galvedor.prop.IComplexOperation;

/**
 * Layout data with a vertical alignment {@code alignY}: 0 undefined, 1 top, 2 middle, 3 bottom, 4 fill.
 */
public interface ILayoutDataAlignY {
	/**
	 * Set the vertical alignment.
	 *
	 * @param op records the change; null changes directly
	 * @return the alignment now set
	 */
	int setAlignY(int align, IComplexOperation op);
}
