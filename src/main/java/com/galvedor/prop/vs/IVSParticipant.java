package com.galvedor.prop.vs;

/**
 * A container that takes part in a VirtualSpace (a panel): it refers to the VirtualSpace by its {@link VSParticipant}
 * child, and the VirtualSpace lists it in its {@link VSParticipantsHolder}.
 */
public interface IVSParticipant extends IVSAccessor {
	/** @return the reference to the VirtualSpace, or null when not connected */
	VSParticipant getVSParticipant();

	/** @return the reference name of the participant */
	String getReferencePropName();
}
