package com.zaltenex.panel.prop;

import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;

/**
 * Something that takes part in a link: a dragged VirtualSpace item or the component it is dropped on.
 */
public interface ILinkCapable
{
	/** @return OK when the link can be made, else why not */
	IStatus isLinkCapable(LinkData linkData);

	/** @return the operations that make the link */
	Collection<ILinkOperation> getLinkOperations(LinkData linkData);
}
