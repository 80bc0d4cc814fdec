package com.galvedor.prop.vs;

/**
 * Gives access to a VirtualSpace, for instance to insert references to its fields into texts.
 */
public interface IVSAccessor {
	/** @return the VirtualSpace, or null when there is none */
	VirtualSpace getVirtualSpace();
}
