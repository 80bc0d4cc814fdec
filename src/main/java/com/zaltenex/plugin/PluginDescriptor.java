package com.zaltenex.plugin;

import com.galvedor.IPluginDescriptor;

import java.net.URL;

import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * A designer plug-in: an Eclipse extension that adds a folder of files to module projects, with
 * the property definitions of its files.
 */
public class PluginDescriptor implements IPluginDescriptor<PluginDescriptor> {
	public final String id;
	/** The folder of the plug-in's files in a module. */
	public final String directory;
	public final String directoryTitle;
	public final String directoryDescription;
	public final ImageDescriptor directoryImageDescriptor;
	public final String fileTitle;
	/** The extension of the plug-in's files (without dot). */
	public final String fileExtension;
	public final ImageDescriptor fileImageDescriptor;
	private final URL propertiesURL;
	private final ClassLoader classLoader;
	/** Told of the changes of module projects, or null. */
	final IResourceDeltaVisitor deltaVisitor;

	PluginDescriptor(String id, String directory, String directoryTitle, String directoryDescription, ImageDescriptor directoryImageDescriptor,
			String fileTitle, String fileExtension, ImageDescriptor fileImageDescriptor, URL propertiesURL, ClassLoader classLoader,
			IResourceDeltaVisitor deltaVisitor) {
		this.id = id;
		this.directory = directory;
		this.directoryTitle = directoryTitle;
		this.directoryDescription = directoryDescription;
		this.directoryImageDescriptor = directoryImageDescriptor;
		this.fileTitle = fileTitle;
		this.fileExtension = fileExtension;
		this.fileImageDescriptor = fileImageDescriptor;
		this.propertiesURL = propertiesURL;
		this.classLoader = classLoader;
		this.deltaVisitor = deltaVisitor;
	}

	@Override
	public String getID() {
		return id;
	}

	@Override
	public URL getPropertiesURL() {
		return propertiesURL;
	}

	@Override
	public ClassLoader getClassLoader() {
		return classLoader;
	}

	@Override
	public String toString() {
		return "PluginDescriptor[" + id + ", " + directory + ", *." + fileExtension + "]";
	}
}
