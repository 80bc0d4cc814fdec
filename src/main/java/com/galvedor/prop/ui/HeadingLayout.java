package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * The layout of a mobile heading: its components in one row across the top of a view.
 */
public class HeadingLayout extends LayoutMgr<LayoutProp> {
	private static final long serialVersionUID = 1L;

	public HeadingLayout() {
	}

	public HeadingLayout(Atom atom) {
		super(atom);
	}

	@Override
	public LayoutProp createDefaultLayoutProp(UIComp child) {
		return new LayoutProp(Atom.LAYOUT);
	}
}
