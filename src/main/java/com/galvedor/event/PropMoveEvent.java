package com.galvedor.event;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

/**
 * A property was moved to another container (or index); the source is the moved property in its new place.
 */
public class PropMoveEvent extends GEvent {
	private final PropCnr oldContainer;
	private final Atom oldAtom;

	public PropMoveEvent(GProp<?> source, PropCnr oldContainer, Atom oldAtom) {
		super(MOVE, source);
		this.oldContainer = oldContainer;
		this.oldAtom = oldAtom;
	}

	public PropCnr getOldContainer() {
		return oldContainer;
	}

	public Atom getOldAtom() {
		return oldAtom;
	}
}
