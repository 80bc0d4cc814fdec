package com.zaltenex;

import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.jetty.ZalteNexInstances;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Manages the MS Edge (WebView2) user data folder, alternating between the directories
 * c1 and c2 below the "MSEdgeCache" folder so that the cache is cleared when the build changes.
 * <dl>
 *   <dt>MSEdgeCache/.cacheDir</dt>
 *   <dd>This marker file contains, one line each:
 *   <ol>
 *     <li>The absolute path of the current cache directory, c1 or c2.</li>
 *     <li>The build version that wrote the marker file, used to detect version updates.</li>
 *   </ol>
 *   </dd>
 * </dl>
 */
class EdgeCacheDirectory {

	/**
	 * The state is static, so setUp describes a single workspace for the whole process.
	 */
	private static String lastBuildVersion;
	private static File markerDirectory;
	private static File cacheDir;
	/**
	 * True only when the SWT Edge data directory property points at cacheDir.
	 */
	private static boolean dataDirOwned;

	/**
	 * Sets up the directory used by Edge/WebView2 below the given location.
	 * @return {@code false} if the setup failed.
	 */
	static boolean setUp(File workspaceLocation) {
		// On other systems nothing is read, created or set.
		if (!SystemConfig.isWindows) {
			// Only Windows OS's have Edge / WebView2.
			return true;
		}
		markerDirectory = new File(workspaceLocation, "MSEdgeCache");
		try {
			// A missing folder starts over with c1 and a new marker file.
			if (!markerDirectory.isDirectory()) {
				// Workspace is new or the folder is deleted.
				createFirstCache();
				return true;
			}
			StringBuilder s = new StringBuilder();
			// A missing or malformed marker throws here, and setUp then returns false without
			// repairing the folder.
			cacheDir = readCacheDirectory(s);
			lastBuildVersion = SystemConfig.VERSION_BUILD;
			// Same build: the current directory is kept as it is.
			if (s.toString().equals(lastBuildVersion)) {	
				configureDataDir(cacheDir);
				return true;
			}
			/*
			 * From here this is a version update: switch to the other cache directory,
			 * starting with an empty one.
			 */

			// Only rotate when no other zalteNex instance uses the directory.
			List<ZalteNexInstances.Instance> others = new ZalteNexInstances(workspaceLocation, ProcessHandle.current().pid()).liveOthers();
			// While other live zalteNex instances use the directory, the rotation is postponed and
			// the old cache stays in use.
			if (ZalteNexInstances.CacheRotation.POSTPONE == ZalteNexInstances.cacheRotation(true, !others.isEmpty())) {
				ILog.INFO(EdgeCacheDirectory.class, "MS Edge cache directory kept although the build changed (" + s + " to "
						+ lastBuildVersion + "): " + others.get(0).describe() + " uses it; the rotation waits for a start with no "
						+ "other zalteNex");
				configureDataDir(cacheDir);
				return true;
			}
			
			File oldDir = cacheDir;
			String newDirName;
			// c1 and c2 alternate. Any other name fails the setup.
			switch (cacheDir.getName()) {
			  case "c1":
				  newDirName = "c2";
				  break;
			  case "c2":
				  newDirName = "c1";
				  break;
			  default:
				  throw new IOException("Current cache directory name is invalid, must be named 'c1' or 'c2': \"" 
						  + cacheDir + "\"");
			}
			
			File newDir = new File(cacheDir.getParentFile(), newDirName);
			if (!newDir.exists()) {
				Files.createDirectory(newDir.toPath());
			} else {
				// Directory exists. Delete it and create it.
				if (newDir.isDirectory()) {
					// clearDirectory also deletes the directory itself, so it is recreated below.
					clearDirectory(newDir, "Clearing and initializing new");
				} else if (newDir.isFile()) {
					Files.delete(newDir.toPath());	
				}
				Files.createDirectory(newDir.toPath());
				// Also remove the old directory, or a file in its place.
				if (oldDir.exists()) {
					if (oldDir.isDirectory()) {
						clearDirectory(oldDir, "Deleting old");
					} else if (oldDir.isFile()) {
						Files.delete(oldDir.toPath());	
					}
				}
			}
	
			// Write new directory name in marker file.
			writeMarker(newDir);
	
			cacheDir = newDir;
			configureDataDir(cacheDir);
			if (oldDir != null) {
				// The old directory is no longer used and can be deleted.
				if (oldDir.isDirectory()) {
					clearDirectory(oldDir, "Delete old");
				} else if (oldDir.isFile()) {
					Files.delete(oldDir.toPath());	
				}			
			}
			return true;
		} catch (IOException x) {
			ILog.SEVERE(EdgeCacheDirectory.class, "Failed setting up MS Edge cache directory", x);
			return false;
		}
	}

	private static void createFirstCache() throws IOException {
		cacheDir = new File(markerDirectory, "c1");
		Files.createDirectories(cacheDir.toPath());
		writeMarker(cacheDir);
		configureDataDir(cacheDir);
	}

	private static File readCacheDirectory(StringBuilder lastSetupVersion) throws IOException {
		File dir;
		File markerFile = new File(markerDirectory, ".cacheDir");
		
		if (!markerFile.isFile()) {
			throw new FileNotFoundException("Cache directory file \"" + markerFile + "\" is missing");
		}

		// The content is read as UTF-8 and trimmed. A CRLF file leaves a '\r' at the end of the
		// path line, which the trim below removes.
		String markerContent = Files.readString(markerFile.toPath(), StandardCharsets.UTF_8).trim();
		if (markerContent.isEmpty()) {
			throw new IOException("Cache directory file \"" + markerFile + "\" is invalid: empty cache directory path");
		}
		
		// Only the first line break splits the path from the version; the rest is all version.
		int delimPos = markerContent.indexOf('\n');
		if (delimPos < 0) {
			throw new IOException("Cache directory file \"" + markerFile 
					+ "\" is invalid: invalid cache directory path + version: \"" + markerContent + "\"");
		}

		String currentCacheDir = markerContent.substring(0, delimPos).trim();
		if (currentCacheDir.isEmpty()) {
			throw new IOException("Cache directory file \"" + markerFile + "\" is invalid: directory path is empty for cache directory");
		}

		String cacheVersion = markerContent.substring(delimPos + 1).trim();
		if (cacheVersion.isEmpty()) {
			throw new IOException("Cache directory file \"" + markerFile 
					+ "\" is invalid: missing version number for cache directory path: \"" 
					+ currentCacheDir + "\"");
		}
		lastSetupVersion.append(cacheVersion);

		dir = new File(currentCacheDir);
		if (!dir.exists()) {
			throw new FileNotFoundException("Current cache directory specified in file \"" + markerFile 
					+ "\" is not found: \"" + currentCacheDir + "\"");
		}
		if (!dir.isDirectory()) {
			throw new FileNotFoundException("Current cache directory specified in file \"" + markerFile 
					+ "\" is not a directory: \"" + currentCacheDir + "\"");
		}	
		return dir;
	}
	
	/**
	 * The parameter shadows the field. The file is always written into the field's folder, and the
	 * parameter's absolute path becomes the first line.
	 */
	private static void writeMarker(File markerDirectory) throws IOException {
		String buildVersion = SystemConfig.VERSION_BUILD; 
		String data = markerDirectory.getAbsolutePath() 
				+ "\n" + buildVersion;
		// TRUNCATE_EXISTING makes sure a longer old content leaves no tail behind.
		Files.writeString(new File(EdgeCacheDirectory.markerDirectory, ".cacheDir").toPath(), data, StandardCharsets.UTF_8
				, StandardOpenOption.CREATE
				, StandardOpenOption.WRITE
				, StandardOpenOption.TRUNCATE_EXISTING);
		lastBuildVersion = buildVersion;
	}

	private static void clearDirectory(File dir, String action) throws IOException {
		ILog.INFO(EdgeCacheDirectory.class, action + " browser cache directory: \"" + dir + "\"");
		try (Stream<Path> paths = Files.walk(dir.toPath())) {
			// Reverse order puts children before their parents, so every directory is empty when
			// it is deleted. The root is deleted too. The first failure stops the walk.
			paths
				.sorted(Comparator.reverseOrder())
				.forEach(f -> { 
					try { 
						Files.delete(f); 
					} catch (IOException x) { 
						throw new UncheckedIOException("Failed deleting \"" + f + "\"", x);
					} 
				});
		} catch (UncheckedIOException x) {
			throw new IOException("Failed " + action + " browser cache directory: \"" + dir + "\"", x.getCause());
		}
	}

	/**
	 * Sets the directory as the SWT Edge data directory, unless the WebView2 environment
	 * variable or an already set system property decides otherwise.
	 */
	private static void configureDataDir(File dir) {
		// Reset first, so every early return leaves the directory not owned.
		dataDirOwned = false;
		if (dir == null) {
			return;
		}
		if (!dir.isDirectory()) {
			try {
				Files.createDirectories(dir.toPath());
			} catch (IOException x) {
				ILog.SEVERE(EdgeCacheDirectory.class, "Failed creating MS Edge cache directory: \"" + dir + "\"", x);
				return;
			}
		}
		String path = dir.getAbsolutePath();
		// Past 150 characters this only warns; the directory is still used.
		if (path.length() > 150) {
			// WebView2 stores its profile several levels down its data folder.
			ILog.WARNING(EdgeCacheDirectory.class, "MS Edge cache directory path is " + path.length()
					+ " characters, WebView2 nests deeply below it and may fail on MAX_PATH: \"" + path + "\"");
		}

		// The environment variable takes precedence over the property set below, so the property
		// is left unset.
		String channelPath = System.getenv("WEBVIEW2_USER_DATA_FOLDER");
		if (channelPath != null && !channelPath.isBlank()) {
			// The WebView2 Runtime uses this value instead of what zalteNex attempts to set.
			ILog.WARNING(EdgeCacheDirectory.class, "Environment variable WEBVIEW2_USER_DATA_FOLDER=\"" + channelPath
					+ "\" overrides the MS Edge cache directory: cache rotation is disabled and \"" + path + "\" will not be used");
			return;
		}

		String configuredPath = System.getProperty("org.eclipse.swt.browser.EdgeDataDir");
		if (configuredPath != null && !configuredPath.isBlank()) {
			// An already set data directory is only accepted if it is this directory.
			if (new File(configuredPath).getAbsolutePath().equals(path)) {
				dataDirOwned = true;
				return;
			}
			ILog.WARNING(EdgeCacheDirectory.class, "MS Edge cache directory is already set to \"" + configuredPath
					+ "\" by the hosting product: cache rotation is disabled and \"" + path + "\" will not be used");
			return;
		}

		// Set only when neither the variable nor an earlier property is present.
		System.setProperty("org.eclipse.swt.browser.EdgeDataDir", path);
		dataDirOwned = true;
		ILog.INFO(EdgeCacheDirectory.class, "MS Edge cache directory set to: \"" + path + "\"");
	}
}
