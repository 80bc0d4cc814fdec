package com.zaltenex.java.classpath;

import org.eclipse.core.resources.IProject;

/**
 * A listener of the Java manager (registered as a folder and file change listener) that is also
 * told when the class path of a Java project changed.
 */
public interface IClasspathChangeListener {
	void onClasspathChanged(IProject project);
}
