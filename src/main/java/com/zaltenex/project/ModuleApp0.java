/*
 * Supplies the editor property list for the module application container. A single
 * PropCnrEditorProperties is built once from Activator.setupModuleApp and a fixed list of property
 * names, and the same instance is returned for any container.
 */
package com.zaltenex.project;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * Editor properties of the module application container.
 */
public class ModuleApp0 implements IPropCnrEditorProperties {
	/**
	 * The array mixes plain string names with Atom constants, which is why it is typed Object[].
	 * Dotted entries such as "signIn.methods" are passed on exactly as written.
	 */
	private static final Object[] PROPERTY_NAMES= {
		"appID",
		"version",
		"localized",
		"defaultTextTable",
		Atom.NAME,
		Atom.DESCR,
		Atom.SELECTOR,
		"appThemes",
		"defaultThemes",
		"uiModes",
		"iconBitmap",
		"iconBitmapDark",
		"iconSVG",
		"iconSVGDark",
		"iconBG",
		"tileColor",
		"themeColor",
		"cssAssets",
		Atom.CACHE,
		"gaMeasurementId",
		"gaConsent",
		"webEngineWarning",
		Atom.VIRTUALSPACE,
		"vsComp",
		"vsFocusProvider",
		"extLogin",
		"userAuth",
		"customApp",
		"signIn.secondFactor",
		"signIn.secondFactorAdministrators",
		"signIn.methods",
		"signIn.trustDeviceDays",
		"signIn.selfSignUp",
		"signIn.emailVerificationDays",
		"signIn.privacyURL",
		"signIn.termsURL",
		"signIn.support",
		"izrPhone",
		"izrTablet",
		"izaBrowser",
	};

	/**
	 * This is built once, when the class initializes, so it uses whatever value
	 * Activator.setupModuleApp holds at that moment.
	 */
	private static final PropCnrEditorProperties EDIT_PROPERTIES= new PropCnrEditorProperties(Activator.setupModuleApp, PROPERTY_NAMES);

	@Override
	public PropCnrEditorProperties getEditProperties(final PropCnr cnr) {
		// The cnr argument is ignored, so every container shares this one instance.
		return EDIT_PROPERTIES;
	}

}
