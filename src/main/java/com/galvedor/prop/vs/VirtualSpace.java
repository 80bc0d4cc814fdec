package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * A VirtualSpace: the data model behind panels, made of components ({@link VSComponent}) such as fields, and the list
 * of its participants ({@link VSParticipantsHolder}).
 */
public class VirtualSpace extends PropCnr {
	private static final long serialVersionUID = 1L;
	static final Atom PARTICIPANTS = Atom.get("participants");

	public VirtualSpace() {
		maybeAddProp(new VSParticipantsHolder(PARTICIPANTS));
	}

	public VirtualSpace(Atom atom) {
		super(atom);
		maybeAddProp(new VSParticipantsHolder(PARTICIPANTS));
	}

	/** @return the list of the participants */
	public VSParticipantsHolder getParticipantsHolder() {
		return (VSParticipantsHolder) getProp(PARTICIPANTS, VSParticipantsHolder.class);
	}
}
