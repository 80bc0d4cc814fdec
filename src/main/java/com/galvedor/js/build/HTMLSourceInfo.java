package com.galvedor.js.build;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The files an HTML page of the web root loads, declared in the page by a comment block:
 *
 * <pre>
 * &lt;!--%SOURCES%
 * css css/designer.css
 * js js/designer.js
 * amd js/amd/panel.js
 * setting theme=light
 * compress
 * compress local
 * --&gt;
 * </pre>
 *
 * {@code css}, {@code js} and {@code amd} lines name files relative to the web root (or
 * {@code $mapping/$path} for a file of a web server mapping); {@code setting} lines give the
 * page's settings; {@code compress} declares that the page is served from build files, {@code compress local}
 * the same for pages run locally on a device. The build files are made by
 * {@link HTMLSourcesManager#compressHTMLFile}.
 */
public class HTMLSourceInfo {

	/** The files and settings of a page. */
	public static class Config {
		public final List<String> cssList = new ArrayList<>();
		public final List<String> jsList = new ArrayList<>();
		public final List<String> amdList = new ArrayList<>();
		public final LinkedHashMap<String, String> settings = new LinkedHashMap<>();
	}

	final Config sources = new Config();
	private final boolean[] compressDeclared = new boolean[2];
	private final Config[] compressed = new Config[2];
	final long lastModified;

	HTMLSourceInfo(String html, long lastModified) {
		this.lastModified = lastModified;
		int start = html.indexOf("<!--%SOURCES%");
		if (start < 0)
			return;
		int end = html.indexOf("-->", start);
		String block = html.substring(start + 13, end < 0 ? html.length() : end);
		for (String line : block.split("\\R")) {
			String[] w = line.trim().split("\\s+", 2);
			String arg = w.length > 1 ? w[1].trim() : "";
			switch (w[0]) {
			case "css" -> sources.cssList.add(arg);
			case "js" -> sources.jsList.add(arg);
			case "amd" -> sources.amdList.add(arg);
			case "setting" -> {
				int eq = arg.indexOf('=');
				sources.settings.put(eq < 0 ? arg : arg.substring(0, eq).trim(), eq < 0 ? "" : arg.substring(eq + 1).trim());
			}
			case "compress" -> compressDeclared["local".equals(arg) ? 1 : 0] = true;
			default -> {
			}
			}
		}
	}

	/** True when the page declares build files for pages run locally (true) or served (false). */
	public boolean isCompressedConfigPresent(boolean local) {
		return compressDeclared[local ? 1 : 0];
	}

	synchronized void setCompressedConfig(boolean local, Config config) {
		compressed[local ? 1 : 0] = config;
	}

	/**
	 * The files to load: the build files when not {@code devel} and they are made, otherwise the
	 * source files.
	 */
	public synchronized Config getConfig(boolean local, boolean devel) {
		Config c = compressed[local ? 1 : 0];
		return !devel && c != null ? c : sources;
	}
}
