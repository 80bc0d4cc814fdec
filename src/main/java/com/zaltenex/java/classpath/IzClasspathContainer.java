package com.zaltenex.java.classpath;

import com.zaltenex.Activator;
import com.galvedor.ILog;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

/**
 * The class path container of module projects: the libraries of the designer's runtime (the API of
 * the annotations and properties the Java code of a module uses). Its path is {@link #ID}/type.
 */
public class IzClasspathContainer implements IClasspathContainer {
	/** The first segment of the container paths (the initializer's id in plugin.xml). */
	public static final String ID="com.zaltenex.classpath";

	/** The kinds of containers. */
	public enum Type {
		/** The runtime libraries. */
		RUNTIME("zalteNex Runtime");

		final String description;

		Type(String description) {
			this.description=description;
		}
	}

	private final Type type;
	private final IClasspathEntry[] entries;

	IzClasspathContainer(Type type) {
		this.type=type;
		ArrayList<IClasspathEntry> al=new ArrayList<>();
		for (URL url : Activator.getCoreClasspathEntries()) {
			IPath p=pathFromURL(url);
			if (p!=null) al.add(JavaCore.newLibraryEntry(p,null,null));
			else ILog.WARNING(IzClasspathContainer.class,"Runtime library not found as a file: "+url);
		}
		entries=al.toArray(new IClasspathEntry[al.size()]);
	}

	static IPath getPath(Type type) {
		return IPath.fromPortableString(ID).append(type.name());
	}

	@Override
	public IClasspathEntry[] getClasspathEntries() {
		return entries;
	}

	@Override
	public String getDescription() {
		return type.description;
	}

	@Override
	public int getKind() {
		return K_APPLICATION;
	}

	@Override
	public IPath getPath() {
		return getPath(type);
	}

	/** @return the local file of a URL (a bundle entry is extracted when needed), null when there is none */
	public static IPath pathFromURL(URL url) {
		try {
			URL f=FileLocator.toFileURL(url);
			return "file".equals(f.getProtocol()) ? IPath.fromFile(URIUtil.toFile(URIUtil.toURI(f))) : null;
		}
		catch (IOException | URISyntaxException | RuntimeException e) {
			ILog.FINEST(IzClasspathContainer.class,"No local file for "+url,e);
			return null;
		}
	}

	/** The project is cleaned: its containers are set up again from the current runtime libraries. */
	public static void onProjectClean(IProject project) {
		IJavaProject jp=JavaCore.create(project);
		try {
			for (IClasspathEntry e : jp.getRawClasspath()) {
				IPath p=e.getPath();
				if (e.getEntryKind()==IClasspathEntry.CPE_CONTAINER && ID.equals(p.segment(0)))
					JavaCore.setClasspathContainer(p,new IJavaProject[] { jp },new IClasspathContainer[] { new IzClasspathContainer(IzClasspathContainerInitializer.typeOf(p)) },null);
			}
		}
		catch (JavaModelException e) {
			ILog.WARNING(IzClasspathContainer.class,"Class path container of '"+project.getName()+"' not renewed",e);
		}
	}
}
