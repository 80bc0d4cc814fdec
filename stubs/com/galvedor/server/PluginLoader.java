// Stand-in (stubs/): the plug-in loader of the runtime server, which cannot be had here; it loads no plug-ins.
package com.galvedor.server;

import com.galvedor.IPluginDescriptor;

import java.io.File;
import java.util.List;

/**
 * STAND-IN for the plug-in loader of the zalteNex runtime server, which cannot be had here: it loads no plug-ins,
 * so that the designer's own loaded plug-ins are used instead.
 */
public class PluginLoader extends ClassLoader {

	public PluginLoader(ClassLoader parent) {
		super(parent);
	}

	/**
	 * @param pluginDirectory the folder of the plug-ins
	 * @return the plug-ins loaded from it: null, the runtime's loader is not available
	 */
	public List<IPluginDescriptor<?>> loadPlugins(File pluginDirectory) {
		return null;
	}
}
