/*
 * Holds the fixed property list for a text field component and hands it out through
 * getComponentEditProperties, overriding EUIComp0.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

public class EUIText0 extends EUIComp0 {
	/**
	 * Besides the header, title, handler and visibility entries shared with other components, this
	 * package-visible list carries text-field entries such as $OnUITextChange, hint, length
	 * limits, alignment, input hints and the reveal entries.
	 */
	static final Object[] props = new Object[] { "$", "%extends", "%extendsPrivate",
			"%extendsFinal", "hint", Atom.TITLE, Atom.TOOLTIP, Atom.MESSAGE, Atom.BADGE, Atom.CONTEXT_MENU_REF,
			"$OnUICreate", "$OnUIDestroy", "$OnUIFocus", "$OnUITextChange",
			Atom.VSFIELD, "$text=$efText", Atom.ENABLED, Atom.READONLY,
			Atom.VISIBLE, Atom.CSS_CLASSNAME, "style", "dstyle", "exp=efExpand", "min=efMin", "max=efMax",
			"efAlign", "maxlen=efMaxLength", "len=efLength", "$charUpdate", "autoTab", "ccase",
			"focusSelect", "bord=efBorder", "trim", "fldType=fieldType", "autocomplete", "inputmode",
			"autocapitalize", "spellcheck", "enterkeyhint", "reveal", "revealShow", "revealHide" };
	private static final PropCnrEditorProperties editProps = new PropCnrEditorProperties(
			Activator.setupPanel, props);

	@Override
	public PropCnrEditorProperties getComponentEditProperties() {
		// Returns the same instance on every call, built once from props with
		// Activator.setupPanel.
		return editProps;
	}
}
