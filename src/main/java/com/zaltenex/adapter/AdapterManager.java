/*
 * Lets the platform adapter manager adapt DesignerProp elements to workspace resources. The single
 * instance is registered once for DesignerProp through initialize. getAdapter then gives the
 * element's project when IProject is asked for, and the element's IResource for any other listed
 * type.
 */
package com.zaltenex.adapter;

import com.zaltenex.prop.DesignerProp;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.Platform;

/**
 * Registers how the designer's navigator elements adapt to workspace resources, so that the
 * workbench's resource commands and views work on them.
 */
public class AdapterManager implements IAdapterFactory {
	private static final AdapterManager INSTANCE = new AdapterManager();
	private static final Class<?>[] ADAPTERS = { IResource.class, IFile.class, IFolder.class, IProject.class };
	private boolean initialized;

	private AdapterManager() {
	}

	public static AdapterManager getInstance() {
		return INSTANCE;
	}

	/** Register the adapters (once). */
	public synchronized void initialize() {
		if (initialized)
			return;
		Platform.getAdapterManager().registerAdapters(this, DesignerProp.class);
		initialized = true;
	}

	@Override
	public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
		if (!(adaptableObject instanceof DesignerProp d))
			return null;
		Object a = adapterType == IProject.class ? d.getProject() : d.getIResource();
		// A resource of another kind than the one asked for yields null. For example, asking for
		// IFolder when the element's resource is a file returns null, not the file.
		return adapterType.isInstance(a) ? adapterType.cast(a) : null;
	}

	@Override
	public Class<?>[] getAdapterList() {
		return ADAPTERS;
	}
}
