/*
 * Editor version of the applications container: it carries a designer bound to itself and lists
 * the editor application entry as its only possible child type.
 */
package com.zaltenex.server.config;

import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.Atom;
import com.galvedor.server.prop.ServerAppConfigs;

public class EditorServerAppConfigs extends ServerAppConfigs implements IPropDesigner {

	private	ServerConfigDesignerProp designer = new ServerConfigDesignerProp(this); 
	
	public EditorServerAppConfigs() {
	}

	public EditorServerAppConfigs(Atom id) {
		super(id);
	}
	
	@Override
	public ServerConfigDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public EditorServerAppConfigs clone() {
		EditorServerAppConfigs ret = (EditorServerAppConfigs) super.clone();
		// The copy gets a designer bound to the copy rather than to the original.
		ret.designer = new ServerConfigDesignerProp(ret);
		return ret;
	}

	/**
	 * Static and shared by all instances; getPossibleChildren returns it with
	 * EditorServerAppConfig as the only class.
	 */
	private static Class<?>[] childClasses = {EditorServerAppConfig.class}; 
	
	@Override
	public Class<?>[] getPossibleChildren() {
		return childClasses;
	}
}
