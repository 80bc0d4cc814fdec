package com.galvedor.js.build;

import com.galvedor.jetty.IntegratedWebServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;

/**
 * Reads the source declarations of web root pages ({@link HTMLSourceInfo}) and makes their build
 * files: the CSS files of a page joined into one file, and its scripts joined into another (for
 * pages run locally the AMD modules too). A build file is named
 * {@code <page>-build-<web|local>-<hash>.css|js} after its content and is served through a web
 * server mapping of that name.
 */
public class HTMLSourcesManager {

	private static final HashMap<IntegratedWebServer, HTMLSourcesManager> MANAGERS = new HashMap<>();

	private final ISourceResolver resolver;
	private final HashMap<File, HTMLSourceInfo> infos = new HashMap<>();
	private File buildDir;

	private HTMLSourcesManager(ISourceResolver resolver) {
		this.resolver = resolver;
	}

	/** The manager of the web server, made on first use with the resolver. */
	public static synchronized HTMLSourcesManager getInstance(IntegratedWebServer server, ISourceResolver resolver) {
		return MANAGERS.computeIfAbsent(server, s -> new HTMLSourcesManager(resolver));
	}

	/**
	 * The source declaration of the page, read again when the file has changed.
	 *
	 * @throws IOException when the page cannot be read
	 */
	public synchronized HTMLSourceInfo getHTMLSourceInfo(File html) throws IOException {
		File key = html.getCanonicalFile();
		HTMLSourceInfo info = infos.get(key);
		if (info == null || info.lastModified != key.lastModified()) {
			info = new HTMLSourceInfo(Files.readString(key.toPath(), StandardCharsets.UTF_8), key.lastModified());
			infos.put(key, info);
		}
		return info;
	}

	/**
	 * Makes the build files of a page and sets them as its compressed configuration.
	 *
	 * @param root the web root the page and its sources are in
	 * @param server the web server that serves the build files, or null
	 * @param publish true to add the build files to the server's mappings
	 * @param htmlFileName the page, relative to the root
	 * @param local true for the variant run locally on a device, which includes the AMD modules
	 * @throws IOException when a source file cannot be read or a build file written
	 */
	public void compressHTMLFile(File root, IntegratedWebServer server, boolean publish, String htmlFileName, boolean local) throws IOException {
		HTMLSourceInfo info = getHTMLSourceInfo(new File(root, htmlFileName));
		String base = htmlFileName.replaceAll("\\.html?$", "").replaceAll(".*/", "") + "-build-" + (local ? "local" : "web") + "-";
		HTMLSourceInfo.Config c = new HTMLSourceInfo.Config();
		c.settings.putAll(info.sources.settings);
		if (!info.sources.cssList.isEmpty())
			c.cssList.add(build(root, server, publish, base, ".css", info.sources.cssList, null));
		if (!info.sources.jsList.isEmpty() || local && !info.sources.amdList.isEmpty())
			c.jsList.add(build(root, server, publish, base, ".js", info.sources.jsList, local ? info.sources.amdList : null));
		if (!local)
			c.amdList.addAll(info.sources.amdList);
		info.setCompressedConfig(local, c);
	}

	private String build(File root, IntegratedWebServer server, boolean publish, String base, String ext, List<String> files, List<String> more)
			throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (List<String> list : more != null ? List.of(files, more) : List.of(files)) {
			for (String f : list) {
				File file = f.startsWith("$") ? resolver.resolveSourcePath(f) : new File(root, f);
				out.write(Files.readAllBytes(file.toPath()));
				out.write('\n');
			}
		}
		byte[] data = out.toByteArray();
		String name = base + hash(data) + ext;
		File target;
		synchronized (this) {
			if (buildDir == null)
				buildDir = Files.createTempDirectory("html-build").toFile();
			target = new File(buildDir, name);
		}
		if (!target.isFile())
			Files.write(target.toPath(), data);
		if (publish && server != null)
			server.setWebServerMapping(name, target);
		return name;
	}

	private static String hash(byte[] data) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data), 0, 4);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
