package com.zaltenex.panel.prop;

import com.galvedor.prop.Atom;

/**
 * The transfer properties of a mobile switch, also its property sheet rows (EMUISwitch0).
 */
public final class EMUISwitchTransfer
{
	static final Object[] TRANSFER_PROPS = { "$", "%extends", "%extendsPrivate", "%extendsFinal", "$text=$ksText", Atom.TITLE, Atom.TOOLTIP, Atom.MESSAGE,
			Atom.BADGE, "$OnUICreate", "$OnUIDestroy", "$OnUIFocus", "$OnUISelection", Atom.VSFIELD, "checkedValue", "uncheckedValue",
			"checkNoMatch", "fixHeight", Atom.ENABLED, Atom.READONLY, Atom.VISIBLE, Atom.CSS_CLASSNAME };

	private EMUISwitchTransfer()
	{
	}
}
