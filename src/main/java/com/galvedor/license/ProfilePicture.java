package com.galvedor.license;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The licensee's profile picture. {@link #getFile()} hands out a private copy, so the picture stays
 * readable while the original is replaced; {@link #deleteTemporaries()} removes it.
 */
public final class ProfilePicture {
	private final File source;
	private final String name;
	private File temporary;

	public ProfilePicture(File file) {
		source = file;
		name = file.getName();
	}

	/** @return the name of the picture file, for the user */
	public String getName() {
		return name;
	}

	/** @return the copy of the picture, made on the first call (the same file until deleteTemporaries) */
	public synchronized File getFile() throws IOException {
		if (temporary == null || !temporary.isFile()) {
			int dot = name.lastIndexOf('.');
			File t = File.createTempFile("profile-", dot > 0 ? name.substring(dot) : ".img");
			t.deleteOnExit();
			try {
				Files.copy(source.toPath(), t.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				t.delete();
				throw e;
			}
			temporary = t;
		}
		return temporary;
	}

	/** Deletes the copy made by getFile, if any. */
	public synchronized void deleteTemporaries() {
		if (temporary != null) {
			temporary.delete();
			temporary = null;
		}
	}
}
