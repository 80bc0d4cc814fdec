package com.zaltenex.link;

import com.galvedor.prop.IComplexOperation;
import com.galvedor.prop.PropException;

/**
 * One change that links a dragged or copied element to a target (for instance sets a component's
 * reference to a VirtualSpace field).
 */
public interface ILinkOperation {
	/** @return the text describing the link */
	String getLabel();

	/** Make the link, recording the changes in the operation. */
	void link(IComplexOperation operation) throws PropException;
}
