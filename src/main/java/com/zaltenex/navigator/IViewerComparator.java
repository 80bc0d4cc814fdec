package com.zaltenex.navigator;

import org.eclipse.jface.viewers.Viewer;

/**
 * Sorts the children of a navigator element.
 */
public interface IViewerComparator {
	/** @return a negative number, zero or a positive number as e1 sorts before, with or after e2 */
	int compare(Viewer viewer, Object e1, Object e2);
}
