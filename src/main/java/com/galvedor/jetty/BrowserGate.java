package com.galvedor.jetty;

import java.net.URI;

/**
 * The browser gate: the page that tells a browser asking for an app ("/gate/&lt;app ID&gt;") that the app is
 * not served here, with the app's store links.
 */
public class BrowserGate {
	/** The request path prefix of the gate page. */
	public static final String PATH = "/gate/";

	/**
	 * What the gate page tells about an app; any of the values may be null.
	 */
	public static class AppInfo {
		final String name, description, appStoreURL, googlePlayURL;

		public AppInfo(String name, String description, String appStoreURL, String googlePlayURL) {
			this.name = name;
			this.description = description;
			this.appStoreURL = appStoreURL;
			this.googlePlayURL = googlePlayURL;
		}
	}

	private BrowserGate() {
	}

	/**
	 * @return the URL when it is an absolute https: URL with a host, else null
	 */
	public static String validHttpsURL(String url) {
		try {
			URI uri = new URI(url.trim());
			return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null ? uri.toString() : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @return the html of the gate page for the app
	 */
	static String sorryPage(String appID, AppInfo info) {
		String name = escape(info.name != null && !info.name.isEmpty() ? info.name : appID);
		StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'><title>")
				.append(name).append("</title></head><body><h1>").append(name).append("</h1>");
		if (info.description != null && !info.description.isEmpty())
			b.append("<p>").append(escape(info.description)).append("</p>");
		String appStore = info.appStoreURL != null ? validHttpsURL(info.appStoreURL) : null;
		String googlePlay = info.googlePlayURL != null ? validHttpsURL(info.googlePlayURL) : null;
		b.append("<p>This app does not run in this browser.");
		if (appStore != null || googlePlay != null)
			b.append(" Get it from:</p><ul>");
		if (appStore != null)
			b.append("<li><a href='").append(escape(appStore)).append("'>App Store</a></li>");
		if (googlePlay != null)
			b.append("<li><a href='").append(escape(googlePlay)).append("'>Google Play</a></li>");
		return b.append(appStore != null || googlePlay != null ? "</ul>" : "</p>").append("</body></html>").toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
	}
}
