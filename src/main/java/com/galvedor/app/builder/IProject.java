package com.galvedor.app.builder;

import java.io.File;

/**
 * A module project an application is distributed from, as the host (the IDE, the file system) gives it.
 */
public interface IProject {
	/** @return the name of the project */
	String getName();

	/** @return the directory of the project */
	File getLocation();
}
