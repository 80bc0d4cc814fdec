package com.zaltenex.navigator;

/**
 * An element of the designer's navigator trees that presents itself.
 */
public interface INavigatorPresentation {
	/** @return the group of the element: elements are sorted by group first */
	int getCNCategory();

	/** @return the comparator that sorts the children of this element, or null */
	IViewerComparator getCNComparator();

	/**
	 * @param providerFlags the flags of the viewer ({@link com.zaltenex.editor.CommonViewerEx#getProviderFlags()})
	 * @return the parent element in the tree, or null
	 */
	Object getCNParent(int providerFlags);

	/**
	 * @param providerFlags the flags of the viewer
	 * @return the text shown for the element
	 */
	String getCNText(int providerFlags);
}
