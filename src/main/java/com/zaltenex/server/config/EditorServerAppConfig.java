/*
 * Editor-side application entry of a server configuration, adding a designer, a fixed tooltip
 * layout and a leaf status to the base application config. getServerDirectory walks up through the
 * environment to the settings to find the configuration file's directory, and clone gives the copy
 * its own designer.
 */
package com.zaltenex.server.config;

import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.tooltip.ITooltipPropList;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.server.prop.ServerAppConfig;
import com.galvedor.server.prop.ServerConfigEnvProps;

import java.io.File;
import java.util.List;

public class EditorServerAppConfig extends ServerAppConfig implements IPropDesigner, ITooltipPropList {
	/**
	 * Bound to this instance, which is why clone replaces it.
	 */
	private ServerConfigDesignerProp designer = new ServerConfigDesignerProp(this);
	static final Class<?>[] noChildren = new Class<?>[0];
	/**
	 * Shared by all instances; the jar file line is computed from getFileName instead of being
	 * read from a named property.
	 */
	private final static List<TooltipItem> tooltipItems = List.of(
			TooltipItem.HEADER_IMAGE_DESCR_TYPE,
			TooltipItem.SEPARATOR, 
			TooltipItem.newNormal("Aliases", "aliases"),
			TooltipItem.newNormal("Jar file name", (String)null, (cnr, id, p)->((EditorServerAppConfig)cnr).getFileName()),
			TooltipItem.newNormal("Description", Atom.DESCR), 
			TooltipItem.SPACER_8PX, 
			TooltipItem.newNormal("Allowed user groups", "groups"), 
			TooltipItem.newNormal("Port configurations", "ports"));

	public EditorServerAppConfig() {
	}

	public EditorServerAppConfig(Atom id) {
		super(id);
	}

	@Override
	public ServerConfigDesignerProp getDesigner() {
		return designer;
	}

	/**
	 * Returns null when the entry is not under an environment, the environment is not under
	 * settings, or the settings have no config file.
	 */
	public File getServerDirectory() {
		File dir = null;
		ServerConfigEnvProps env = getParent(ServerConfigEnvProps.class);
		if(env!=null) {
			EditorServerSettings ss=env.getParent(EditorServerSettings.class);
			if(ss!=null && ss.getConfigFile()!=null) {
				dir = ss.getConfigFile().getParentFile();
			}
		}
		return dir;
	}

	@Override
	public Class<?>[] getPossibleChildren() {
		// Application entries accept no child properties.
		return noChildren;
	}
	
	@Override
	public EditorServerAppConfig clone() {
		EditorServerAppConfig ret = (EditorServerAppConfig) super.clone();
		// Gives the copy a designer bound to the copy instead of the one bound to the original.
		ret.designer = new ServerConfigDesignerProp(ret);
		return ret;
	}

	@Override
	public List<TooltipItem> getTooltipPropertyList() {
		return tooltipItems;
	}
}
