package com.zaltenex.javadoc;

import com.galvedor.ILog;

import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Finds the Javadoc of the runtime API shipped with the plug-in (its folder {@code javadoc/}).
 */
public class Finder {
	private static final String FOLDER = "javadoc/";
	private static URL rootURL;
	private static boolean searched;

	private Finder() {
	}

	/** @return the file URL of the Javadoc folder (extracted from the plug-in jar when needed), or null */
	public static synchronized URL getRootURL() {
		if (!searched) {
			searched = true;
			Bundle bundle = FrameworkUtil.getBundle(Finder.class);
			URL entry = bundle != null ? bundle.getEntry(FOLDER) : Finder.class.getClassLoader().getResource(FOLDER);
			try {
				rootURL = entry != null ? FileLocator.toFileURL(entry) : null;
			} catch (IOException e) {
				ILog.WARNING(Finder.class, "Javadoc folder not found", e);
			}
		}
		return rootURL;
	}
}
