package com.zaltenex.app;

import com.galvedor.app.builder.IProject;

import java.io.File;

import org.eclipse.core.runtime.IPath;

/**
 * A workspace project as a module project of the application distributor.
 */
public class EclipseIProject implements IProject {
	private final org.eclipse.core.resources.IProject project;

	public EclipseIProject(org.eclipse.core.resources.IProject project) {
		this.project=project;
	}

	@Override
	public String getName() {
		return project.getName();
	}

	/** @return the directory of the project, null when it has none in the file system */
	@Override
	public File getLocation() {
		IPath p=project.getLocation();
		return p!=null ? p.toFile() : null;
	}

	@Override
	public String toString() {
		return project.getName();
	}
}
