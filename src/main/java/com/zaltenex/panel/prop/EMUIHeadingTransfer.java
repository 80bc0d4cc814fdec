package com.zaltenex.panel.prop;

import com.galvedor.prop.Atom;

/**
 * The transfer properties of a mobile heading, also its property sheet rows (EMUIHeading0).
 */
public final class EMUIHeadingTransfer
{
	static final Object[] TRANSFER_PROPS = { "$", "%extends", "%extendsPrivate", "%extendsFinal", "$text=$ksText", Atom.TITLE, Atom.TOOLTIP, Atom.MESSAGE,
			"$OnUICreate", "$OnUIDestroy", Atom.VISIBLE, Atom.CSS_CLASSNAME };

	private EMUIHeadingTransfer()
	{
	}
}
