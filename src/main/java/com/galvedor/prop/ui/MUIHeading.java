package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;

/**
 * A mobile heading: a bar across the top of a view holding its title, buttons and tab bars, laid out by a {@link HeadingLayout}.
 */
public class MUIHeading extends UIContainer {
	private static final long serialVersionUID = 1L;

	public MUIHeading() {
	}

	public MUIHeading(Atom atom) {
		super(atom);
	}

	@Override
	protected void addPredefinedPropsImpl() throws PropException {
		maybeAddProp(new HeadingLayout(Atom.LAYOUT_MANAGER));
	}

	/** @return -1: a component of mobile devices */
	@Override
	public int getDeviceType() {
		return -1;
	}
}
