package com.zaltenex.navigator;

import com.galvedor.prop.StringMapProp;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * The keys of a {@link StringMapProp} as the elements of a table, by name (ignoring case).
 */
public class StringMapPropContentProvider implements IStructuredContentProvider {

	@Override
	public Object[] getElements(Object input) {
		if (input instanceof StringMapProp map)
			return map.getHashMap().keySet().stream().sorted(String.CASE_INSENSITIVE_ORDER).toArray();
		return new Object[0];
	}
}
