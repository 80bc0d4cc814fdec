package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropValidateException;
import com.galvedor.prop.ReferenceProp;
import com.galvedor.prop.ReferenceString;

/**
 * The reference of a participant (a panel) to its VirtualSpace ({@link Atom#VIRTUALSPACE}).
 */
public class VSParticipant extends ReferenceProp {
	private static final long serialVersionUID = 1L;

	public VSParticipant() {
	}

	public VSParticipant(Atom atom) {
		super(atom, null);
	}

	/**
	 * @param reference the reference name of the VirtualSpace, null or empty for none
	 * @return true when the value changed
	 */
	public boolean setPropValue(String reference) throws PropValidateException {
		return setPropValue(reference == null || reference.isEmpty() ? null : new ReferenceString(reference));
	}

	/** @return the VirtualSpace, or null when not set or not found */
	public VirtualSpace getVirtualSpace() {
		return getReferencedProp() instanceof VirtualSpace v ? v : null;
	}

	@Override
	protected Class<?> getReferencedClass() {
		return VirtualSpace.class;
	}
}
