/*
 * Gives the table text for the keys of a StringMapProp: column 0 shows the key, column 1 shows the
 * value looked up under that key, and any other column or a missing value shows an empty string.
 */
package com.zaltenex.navigator;

import com.galvedor.prop.StringMapProp;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Shows the keys of a {@link StringMapProp} (column 0) with their values (column 1).
 */
public class StringMapPropLabelProvider extends LabelProvider implements ITableLabelProvider {
	private final StringMapProp map;

	public StringMapPropLabelProvider(StringMapProp map) {
		this.map = map;
	}

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		// String.valueOf turns a null element into the text "null", so the lookup below never gets
		// a null key.
		String key = String.valueOf(element);
		if (columnIndex == 0)
			return key;
		String value = map.getValue(key);
		return columnIndex == 1 && value != null ? value : "";
	}

	@Override
	public String getText(Object element) {
		// Used when the viewer asks for one label per element, so it shows the key alone.
		return getColumnText(element, 0);
	}
}
