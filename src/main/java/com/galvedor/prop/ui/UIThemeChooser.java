package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * A component with which a user chooses the theme the client is shown with.
 */
public class UIThemeChooser extends UIComp {
	private static final long serialVersionUID = 1L;

	public UIThemeChooser() {
	}

	public UIThemeChooser(Atom atom) {
		super(atom);
	}
}
