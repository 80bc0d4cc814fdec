package com.galvedor.jetty;

import com.galvedor.comm.PortConfig;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The generated pages and resources of the {@link IntegratedWebServer}.
 */
public interface IExternalBrowserPages {
	/**
	 * Called once the server is started.
	 */
	void initialize(IntegratedWebServer server);

	/**
	 * @return whether the resources at the location oid ("/$oid/$tail" requests) need an authenticated user
	 */
	boolean doAuthenticate(PortConfig config, String oid);

	/**
	 * @return the File (or URL) of the resource tail at the location oid, or null when not found
	 */
	Object getFileOrResource(String oid, String tail);

	/**
	 * @param f an html file of the web root about to be served
	 * @param service the request path
	 * @param httpFileUrl the request URL
	 * @return a customized file to serve instead, or null
	 */
	File getCustomizedAppHTML(File f, String service, String httpFileUrl);

	/**
	 * @return what the browser gate page tells about an app that the browser cannot get here, or null
	 */
	BrowserGate.AppInfo getAppSorryInfo(String appID);

	/**
	 * @return whether {@link #print} answers the request path target
	 */
	boolean isTargetValid(PortConfig config, String target);

	/**
	 * Writes the answer to a request whose path is valid ({@link #isTargetValid}). The content type is
	 * preset to html in UTF-8.
	 *
	 * @param action the request method
	 * @param tail the request path
	 * @throws java.io.FileNotFoundException to answer 404
	 */
	void print(PortConfig config, PrintWriter w, String action, String tail, HttpServletRequest req, HttpServletResponse resp) throws IOException;
}
