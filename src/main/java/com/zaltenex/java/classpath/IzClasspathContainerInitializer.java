/*
 * Builds class path containers on demand. JDT calls initialize with a container path, which is
 * mapped to a container type by its second segment and bound to a new IzClasspathContainer for
 * that one project. addContainer appends the container entry to a project's raw class path only
 * when no equal container entry is there yet.
 */
package com.zaltenex.java.classpath;

import java.util.Arrays;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ClasspathContainerInitializer;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

/**
 * Initializes the {@link IzClasspathContainer}s of Java projects (extension
 * org.eclipse.jdt.core.classpathContainerInitializer with id {@link IzClasspathContainer#ID}).
 */
public class IzClasspathContainerInitializer extends ClasspathContainerInitializer {
	@Override
	public void initialize(IPath containerPath,IJavaProject project) throws CoreException {
		JavaCore.setClasspathContainer(containerPath,new IJavaProject[] { project },
				new IClasspathContainer[] { new IzClasspathContainer(typeOf(containerPath)) },null);
	}

	@Override
	public String getDescription(IPath containerPath,IJavaProject project) {
		return typeOf(containerPath).description;
	}

	/**
	 * The second segment is matched against the type names; a missing or unknown segment falls
	 * back to RUNTIME, so "com.zaltenex.classpath/OTHER" still gives RUNTIME.
	 */
	static IzClasspathContainer.Type typeOf(IPath path) {
		for (IzClasspathContainer.Type t : IzClasspathContainer.Type.values()) {
			if (t.name().equals(path.segment(1))) return t;
		}
		return IzClasspathContainer.Type.RUNTIME;
	}

	/** Add the container of the type to the class path of the project, unless it is there. */
	public static void addContainer(IzClasspathContainer.Type type,IJavaProject project,IProgressMonitor monitor) throws JavaModelException {
		IPath path=IzClasspathContainer.getPath(type);
		IClasspathEntry[] raw=project.getRawClasspath();
		for (IClasspathEntry e : raw) {
			// Entries are compared by their full path, so a container of another type under the
			// same ID does not count as present.
			if (e.getEntryKind()==IClasspathEntry.CPE_CONTAINER && path.equals(e.getPath())) return;
		}
		// The copy is one longer and the new entry goes last, so the order of the existing entries
		// is kept when the whole raw class path is replaced.
		IClasspathEntry[] n=Arrays.copyOf(raw,raw.length+1);
		n[raw.length]=JavaCore.newContainerEntry(path);
		project.setRawClasspath(n,monitor);
	}
}
