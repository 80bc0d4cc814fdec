package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * A float: a panel floating above the others, positioned by its layout data.
 */
public class UIFloat extends UIPanelBase {
	private static final long serialVersionUID = 1L;

	public UIFloat() {
	}

	public UIFloat(Atom atom) {
		super(atom);
	}
}
