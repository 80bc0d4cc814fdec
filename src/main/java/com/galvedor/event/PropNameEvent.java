package com.galvedor.event;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;

/**
 * A property was renamed; the source carries the new name.
 */
public class PropNameEvent extends GEvent {
	private final Atom oldAtom;

	public PropNameEvent(GProp<?> source, Atom oldAtom) {
		super(NAME, source);
		this.oldAtom = oldAtom;
	}

	public Atom getOldAtom() {
		return oldAtom;
	}
}
