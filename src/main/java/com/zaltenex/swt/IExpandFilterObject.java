package com.zaltenex.swt;

/**
 * Decides which tree nodes are expanded initially.
 */
public interface IExpandFilterObject {
	boolean shouldExpand(Object element);
}
