package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * A component with which a user uploads files to the server.
 */
public class UIFileUpload extends UIComp {
	private static final long serialVersionUID = 1L;

	public UIFileUpload() {
	}

	public UIFileUpload(Atom atom) {
		super(atom);
	}
}
