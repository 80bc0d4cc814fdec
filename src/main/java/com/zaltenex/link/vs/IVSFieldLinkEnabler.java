package com.zaltenex.link.vs;

import com.galvedor.prop.vs.VSField;

/**
 * A component that can be linked to a field of a VirtualSpace.
 */
public interface IVSFieldLinkEnabler {
	/** @return the VirtualSpace field the component is linked to, or null */
	VSField getVSField();
}
