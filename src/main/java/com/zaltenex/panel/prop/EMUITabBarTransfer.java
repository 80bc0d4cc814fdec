package com.zaltenex.panel.prop;

import com.galvedor.prop.Atom;

/**
 * The transfer properties of a mobile tab bar, also its property sheet rows (EMUITabBar0).
 */
public final class EMUITabBarTransfer
{
	static final Object[] TRANSFER_PROPS = { "$", "%extends", "%extendsPrivate", "%extendsFinal", Atom.TITLE, Atom.TOOLTIP, Atom.MESSAGE, "$OnUICreate",
			"$OnUIDestroy", "$OnUIFocus", Atom.ENABLED, Atom.VISIBLE, Atom.CSS_CLASSNAME };

	private EMUITabBarTransfer()
	{
	}
}
