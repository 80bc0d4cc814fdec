package com.zaltenex.plugin;

import com.zaltenex.Activator;
import com.galvedor.ILog;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.wiring.BundleWiring;

/**
 * Loads the designer plug-ins (extensions of {@code com.zaltenex.plugin}: a {@code plugin} element
 * with the attributes id, directory, directoryTitle, directoryDescription, directoryIcon, fileTitle,
 * fileExtension, fileIcon, properties (their property definitions) and deltaVisitor (an
 * IResourceDeltaVisitor told of the changes of projects)) and registers their property definitions
 * with the designer's property factory.
 */
public class PluginManager {
	/** The extension point of designer plug-ins. */
	public static final String EXTENSION_POINT = Activator.PLUGIN_ID + ".plugin";
	private static final List<PluginDescriptor> plugins = new ArrayList<>();
	private static final CountDownLatch loaded = new CountDownLatch(1);
	private static Thread loader;

	private PluginManager() {
	}

	/**
	 * @return the class path of a bundle as file URLs: its jar or folder and the jars of its
	 *         Bundle-ClassPath; empty when there is no bundle
	 */
	public static List<URL> getBundleClasspath(Bundle bundle) {
		List<URL> urls = new ArrayList<>();
		if (bundle == null)
			return urls;
		String header = bundle.getHeaders().get(Constants.BUNDLE_CLASSPATH);
		String[] entries = header == null || header.isBlank() ? new String[] { "." } : header.split(",");
		for (String entry : entries) {
			String path = entry.split(";")[0].trim();
			try {
				if (path.equals(".") || path.isEmpty()) {
					File f = FileLocator.getBundleFileLocation(bundle).orElse(null);
					if (f != null)
						urls.add(f.toURI().toURL());
				} else {
					URL u = bundle.getEntry(path);
					if (u != null)
						urls.add(FileLocator.toFileURL(u));
				}
			} catch (Exception e) {
				ILog.WARNING(PluginManager.class, "Class path entry " + path + " of " + bundle.getSymbolicName() + " not found", e);
			}
		}
		return urls;
	}

	/**
	 * Wait until the plug-ins are loaded (they are loaded at the first call).
	 *
	 * @return false when cancelled
	 */
	public static boolean waitPluginLoaded(SubMonitor monitor) {
		startLoading();
		try {
			while (!loaded.await(200, TimeUnit.MILLISECONDS))
				if (monitor != null && monitor.isCanceled())
					return false;
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/** Tell the plug-ins that a project changed. */
	public static void onProjectChanged(IResourceDelta delta) {
		if (loaded.getCount() > 0)
			return;
		for (PluginDescriptor p : getPlugins()) {
			if (p.deltaVisitor == null)
				continue;
			try {
				delta.accept(p.deltaVisitor);
			} catch (CoreException | RuntimeException e) {
				ILog.SEVERE(PluginManager.class, "Plug-in " + p.id + " failed on a project change", e);
			}
		}
	}

	/** @return the loaded plug-ins */
	static PluginDescriptor[] getPlugins() {
		synchronized (plugins) {
			return plugins.toArray(new PluginDescriptor[0]);
		}
	}

	private static synchronized void startLoading() {
		if (loader != null)
			return;
		loader = new Thread(() -> {
			try {
				load();
			} finally {
				loaded.countDown();
			}
		}, "zalteNex plug-ins");
		loader.setDaemon(true);
		loader.start();
	}

	private static void load() {
		if (Platform.getExtensionRegistry() == null)
			return;
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
			String id = e.getAttribute("id");
			try {
				Bundle bundle = Platform.getBundle(e.getContributor().getName());
				BundleWiring wiring = bundle != null ? bundle.adapt(BundleWiring.class) : null;
				ClassLoader cl = wiring != null ? wiring.getClassLoader() : null;
				String properties = e.getAttribute("properties");
				URL url = properties != null && bundle != null ? bundle.getEntry(properties) : null;
				IResourceDeltaVisitor visitor = e.getAttribute("deltaVisitor") != null ? (IResourceDeltaVisitor) e.createExecutableExtension("deltaVisitor") : null;
				PluginDescriptor p = new PluginDescriptor(id, e.getAttribute("directory"), e.getAttribute("directoryTitle"),
						e.getAttribute("directoryDescription"), icon(e, "directoryIcon"), e.getAttribute("fileTitle"), e.getAttribute("fileExtension"),
						icon(e, "fileIcon"), url, cl, visitor);
				if (url != null)
					Activator.designerFactory.registerPlugIn(id, url, cl, p);
				synchronized (plugins) {
					plugins.add(p);
				}
			} catch (Exception x) {
				ILog.SEVERE(PluginManager.class, "Plug-in " + id + " of " + e.getContributor().getName() + " not loaded", x);
			}
		}
	}

	private static ImageDescriptor icon(IConfigurationElement e, String attribute) {
		String path = e.getAttribute(attribute);
		return path != null ? AbstractUIPlugin.imageDescriptorFromPlugin(e.getContributor().getName(), path) : null;
	}
}
