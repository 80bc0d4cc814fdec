package com.galvedor.app.builder;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file of a project an application is distributed from, as the host (the IDE, the file system) gives it.
 */
public interface IFile {
	/** @return the name of the file, for messages */
	String getName();

	/** @return the project holding the file */
	IProject getProject();

	/** @return the content of the file, to be closed by the caller */
	InputStream getContents() throws IOException;
}
