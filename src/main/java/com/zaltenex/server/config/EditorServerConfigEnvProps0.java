/*
 * Supplies one shared editor property definition for environment entries, built from the server
 * configuration setup and a fixed mapping list that includes the Google Maps key checked by
 * EditorServerConfigEnvProps.
 */
package com.zaltenex.server.config;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.PropCnr;

/** Contains the EditorServerConfigEnvProps editorProperties definition */
public class EditorServerConfigEnvProps0 implements IPropCnrEditorProperties {

	/** Editor mapping */
	private static final Object[] propMappings = new Object[] { "$", "$descr=env_descr", "allowedDomains", "requireTLS",
			"customApp", "allowParallelSessions", "maxClientsPerAppSession", "appTimeout", "keyGoogleMaps" };

	/**
	 * Initialised once per class; getEditProperties ignores its argument and returns this same
	 * object for every environment.
	 */
	private static final PropCnrEditorProperties editorProperties = new PropCnrEditorProperties(Activator.setupServerConfig, propMappings);

	public EditorServerConfigEnvProps0() {
	}

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr cnr) {
		return editorProperties;
	}
}
