package com.galvedor.server.wsfile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.galvedor.ILog;

/**
 * Engine of the web server's file provider: the files users store through the web server lie
 * under its root directory.
 */
public class WSFileProviderEngine {

	private final File rootDirectory;
	private volatile boolean disposed;

	/**
	 * Creates the engine on a root directory, which is created when missing.
	 *
	 * @throws IOException when the directory cannot be created or written.
	 */
	public WSFileProviderEngine(File rootDirectory) throws IOException {
		this.rootDirectory = rootDirectory.getCanonicalFile();
		Files.createDirectories(this.rootDirectory.toPath());
		if (!Files.isWritable(this.rootDirectory.toPath())) {
			throw new IOException("Web server file provider directory is not writable: " + this.rootDirectory);
		}
	}

	/** Ends the engine; a second call does nothing. */
	public void dispose() {
		if (!disposed) {
			disposed = true;
			ILog.INFO(WSFileProviderEngine.class, "Web server file provider on " + rootDirectory + " disposed");
		}
	}
}
