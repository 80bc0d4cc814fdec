package com.galvedor.js;

import com.galvedor.util.XFile;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The web root: the pages, scripts and images that the internal web server serves and the embedded
 * browsers load. They are the class-path folder {@value #WEB_ROOT} (src/main/resources/webroot),
 * used in place when it is a folder and otherwise turned into a local folder by the file locator
 * ({@link #setFileLocator(IGenericFileLocator)}; under OSGi the bundle entries are extracted).
 */
public final class JSFiles {

	/** The class-path folder of the web root. */
	public static final String WEB_ROOT = "/webroot/";

	private static IGenericFileLocator fileLocator;
	private static File root;

	private JSFiles() {
	}

	/**
	 * Sets the locator that turns the class-path URL of the web root into a local folder.
	 */
	public static synchronized void setFileLocator(IGenericFileLocator locator) {
		fileLocator = locator;
		root = null;
	}

	/**
	 * The web root folder, or a folder under it.
	 *
	 * @param folder a path relative to the web root, or null for the web root itself
	 * @return the folder
	 * @throws IllegalStateException when the web root is not found or is not a local folder
	 */
	public static File getRoot(String folder) {
		File r = getRootFolder();
		return folder == null ? r : new File(r, folder);
	}

	private static synchronized File getRootFolder() {
		if (root == null) {
			URL url = JSFiles.class.getResource(WEB_ROOT);
			if (url == null)
				throw new IllegalStateException("Web root " + WEB_ROOT + " is not on the class path");
			File f;
			try {
				if (fileLocator != null)
					f = fileLocator.toFileURL(url);
				else if ("file".equals(url.getProtocol()))
					f = new File(url.toURI());
				else
					throw new IllegalStateException("Web root " + url + " is not a folder and no file locator is set");
			} catch (IOException | URISyntaxException | IllegalArgumentException e) {
				throw new IllegalStateException("Web root " + url + " cannot be made a local folder", e);
			}
			if (!f.isDirectory())
				throw new IllegalStateException("Web root " + f + " is not a folder");
			root = f;
		}
		return root;
	}

	/**
	 * The file URL of a web root file, e.g. {@code file:/.../webroot/shadow/boxShadow.html}.
	 *
	 * @param path the path relative to the web root
	 */
	public static String getFileUrl(String path) {
		try {
			return new File(getRootFolder(), path).toURI().toURL().toExternalForm();
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("No URL for web root file " + path, e);
		}
	}

	/**
	 * The text of a UTF-8 web root file with replacements made.
	 *
	 * @param path the path relative to the web root
	 * @param replacements pairs of a text to find and its replacement; every occurrence is replaced
	 * @return the text
	 * @throws IOException when the file cannot be read
	 */
	public static String getReplacementsFile(String path, String[] replacements) throws IOException {
		String s = new String(XFile.loadFile(new File(getRootFolder(), path)), StandardCharsets.UTF_8);
		for (int i = 0; i + 1 < replacements.length; i += 2)
			s = s.replace(replacements[i], replacements[i + 1]);
		return s;
	}
}
