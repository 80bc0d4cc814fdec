package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * A context menu: its menu items are its components.
 */
public class UIContextMenu extends UIContainer {
	private static final long serialVersionUID = 1L;

	public UIContextMenu() {
	}

	public UIContextMenu(Atom atom) {
		super(atom);
	}
}
