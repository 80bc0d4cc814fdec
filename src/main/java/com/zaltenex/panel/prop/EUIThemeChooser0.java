/*
 * Holds the fixed property list for the theme chooser component and returns it from
 * getComponentEditProperties as one shared PropCnrEditorProperties instance.
 * EUIThemeChooser.getTransferProps returns the same props array.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

public class EUIThemeChooser0 extends EUIComp0 {
	static final Object[] props = new Object[] { "$", "%extends", "%extendsPrivate",
			"%extendsFinal", Atom.TITLE, Atom.TOOLTIP, Atom.MESSAGE, Atom.BADGE, "$OnUICreate",
			"$OnUIDestroy", "$OnUIFocus", Atom.ENABLED, Atom.VISIBLE, Atom.CSS_CLASSNAME,
			"lightText=thc_lightText", "darkText=thc_darkText", "autoText=thc_autoText" };
	private static final PropCnrEditorProperties editProps = new PropCnrEditorProperties(
			Activator.setupPanel, props);

	@Override
	public PropCnrEditorProperties getComponentEditProperties() {
		return editProps;
	}
}
