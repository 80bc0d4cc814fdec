package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * A dialog: a panel shown above the others, modal or not.
 */
public class UIDialog extends UIPanelBase {
	private static final long serialVersionUID = 1L;

	public UIDialog() {
	}

	public UIDialog(Atom atom) {
		super(atom);
	}
}
