package com.galvedor.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File helpers.
 */
public final class XFile {

	private XFile() {
	}

	/**
	 * @return all bytes of the file
	 * @throws IOException when the file cannot be read
	 */
	public static byte[] loadFile(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}
}
