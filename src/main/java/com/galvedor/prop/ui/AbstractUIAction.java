package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * The base of the actions of components, such as moving the focus to a VirtualSpace component.
 */
public abstract class AbstractUIAction extends PropCnr {
	private static final long serialVersionUID = 1L;
	/** The name of the reference to the VirtualSpace component that gets the focus ({@code VSFocusReference}). */
	public static final Atom VS_FOCUS_ATOM = Atom.get("vsFocus");

	protected AbstractUIAction() {
	}

	protected AbstractUIAction(Atom atom) {
		super(atom);
	}
}
