/*
 * Supplies one shared editor property definition for application entries, built from the server
 * configuration setup and a fixed mapping list; getEditProperties returns it regardless of the
 * container passed.
 */
package com.zaltenex.server.config;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.PropCnr;

/** Contains the EditorServerAppConfig editorProperties definition */
public class EditorServerAppConfig0 implements IPropCnrEditorProperties {

	/** Editor mapping */
	private static final Object[] propMappings = new Object[] { "$", "aliases=app_aliases", "fileName=app_filename",
			"$descr=app_descr", "groups=app_groups", "ports=app_ports" };

	/**
	 * Created once when the class is initialised, so every application entry shares this
	 * definition.
	 */
	private static final PropCnrEditorProperties editorProperties = new PropCnrEditorProperties(Activator.setupServerConfig, propMappings);

	public EditorServerAppConfig0() {
	}

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr cnr) {
		return editorProperties;
	}
}
