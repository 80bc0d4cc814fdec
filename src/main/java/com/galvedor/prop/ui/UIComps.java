package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * The components of a container ({@link Atom#COMPONENTS}), in the order they are laid out.
 */
public class UIComps extends PropCnr {
	private static final long serialVersionUID = 1L;

	public UIComps() {
	}

	public UIComps(Atom atom) {
		super(atom);
	}

	/** @return the components in order */
	public UIComp[] getUIComps() {
		return getProps(UIComp.class);
	}

	@Override
	public boolean usesPropIndex() {
		return true;
	}
}
