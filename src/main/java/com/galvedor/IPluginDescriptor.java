package com.galvedor;

import java.net.URL;

/**
 * A plug-in that adds property definitions.
 *
 * @param <T> the plug-in's own type
 */
public interface IPluginDescriptor<T> {

	/** The plug-in id. */
	String getID();

	/** The URL of its property definitions (properties.xml). */
	URL getPropertiesURL();

	/** The class loader of its classes. */
	ClassLoader getClassLoader();
}
