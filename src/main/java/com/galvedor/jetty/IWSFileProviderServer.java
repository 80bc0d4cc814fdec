package com.galvedor.jetty;

import java.io.File;

/**
 * Gives files from outside the web root to the web server.
 */
@FunctionalInterface
public interface IWSFileProviderServer {
	/**
	 * @param relativePath the decoded request path, e.g. "/-JavaDoc-/index.html"
	 * @return the file to serve, or null when this provider does not serve the path
	 */
	File getFile(String relativePath);
}
