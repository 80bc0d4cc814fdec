package com.galvedor.js;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Turns a resource URL of the running platform (e.g. an OSGi bundle entry) into a local file,
 * extracting it when needed.
 */
public interface IGenericFileLocator {

	/**
	 * @param url the resource URL
	 * @return the local file of the resource
	 */
	File toFileURL(URL url) throws IOException, IllegalArgumentException;
}
