package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;

/**
 * A mobile tab bar: buttons side by side, laid out by a {@link TabBarLayout}.
 */
public class MUITabBar extends UIContainer {
	private static final long serialVersionUID = 1L;

	public MUITabBar() {
	}

	public MUITabBar(Atom atom) {
		super(atom);
	}

	@Override
	protected void addPredefinedPropsImpl() throws PropException {
		maybeAddProp(new TabBarLayout(Atom.LAYOUT_MANAGER));
	}

	/** @return -1: a component of mobile devices */
	@Override
	public int getDeviceType() {
		return -1;
	}
}
