/*
 * Supplies the property keys, in display order, for the distribution settings editor. A single
 * PropCnrEditorProperties is built once at class initialization from Activator.setupAppDist and
 * returned for every container.
 */
package com.zaltenex.app.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class AppDistributionProps0 implements IPropCnrEditorProperties  {

	private static final Object[]	EDIT_PROPERTY_KEYS = {
		Atom.NAME, Atom.DESCR,
		"groupID", "developerID", 
		"registerApp", "registeredAppID",
		"destJar", "jarSign", "jarSeal", "jarCompression", 
		"jarObfuscation", 
		"includeExternals", "includeAppSource",
		"modules", "keyGoogleMaps",
		"appStoreURL", "googlePlayURL"};
	
	private static final PropCnrEditorProperties editorProperties = 
			new PropCnrEditorProperties(Activator.setupAppDist,EDIT_PROPERTY_KEYS);
	
	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr cnr) {
		return editorProperties;
	}

}
