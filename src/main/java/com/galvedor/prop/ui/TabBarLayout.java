package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * The layout of a mobile tab bar: its buttons side by side, sharing the width.
 */
public class TabBarLayout extends LayoutMgr<LayoutProp> {
	private static final long serialVersionUID = 1L;

	public TabBarLayout() {
	}

	public TabBarLayout(Atom atom) {
		super(atom);
	}

	@Override
	public LayoutProp createDefaultLayoutProp(UIComp child) {
		return new LayoutProp(Atom.LAYOUT);
	}
}
