/*
 * Wraps a workspace file as a file of the application distributor, forwarding its name, project
 * and contents.
 */
package com.zaltenex.app;

import com.galvedor.app.builder.IFile;
import com.galvedor.app.builder.IProject;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.CoreException;

/**
 * A workspace file as a file of the application distributor.
 */
public class EclipseIFile implements IFile {
	private final org.eclipse.core.resources.IFile file;

	public EclipseIFile(org.eclipse.core.resources.IFile file) {
		this.file=file;
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public IProject getProject() {
		// Each call builds a new project wrapper.
		return new EclipseIProject(file.getProject());
	}

	@Override
	public InputStream getContents() throws IOException {
		try {
			// Passing true reads the file even when it is out of sync with the file system. A
			// CoreException becomes an IOException that names the path and keeps the cause.
			return file.getContents(true);
		}
		catch (CoreException e) {
			throw new IOException("Cannot read "+file.getFullPath()+": "+e.getMessage(),e);
		}
	}

	@Override
	public String toString() {
		return file.getFullPath().toString();
	}
}
