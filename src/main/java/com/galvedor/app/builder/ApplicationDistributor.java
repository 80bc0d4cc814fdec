package com.galvedor.app.builder;

import com.galvedor.IPluginDescriptor;
import com.galvedor.app.CancelException;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.server.PluginLoader;
import com.galvedor.server.app.prop.ApplicationPropCnr;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.server.app.prop.ServerAppDistributionProps;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

/**
 * Distributes an application: its distribution settings ({@link #dist}) and the module projects it is made of
 * ({@link #appCnr}, then {@link #modules}), with the plug-ins whose property classes they use. Hosts give files and
 * projects as {@link IFile} and {@link IProject}, and a progress monitor as an object their
 * {@link #checkCanceled}/{@link #worked} understand.
 */
public class ApplicationDistributor implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The factory of the application's properties, with the plug-ins registered. */
	protected transient PropFactory propFactory;
	protected transient PropMgr propMgr;
	protected transient PluginLoader pluginLoader;
	protected final boolean isRebuild;
	/** The module projects loaded, in load order. */
	protected final ApplicationPropCnr appCnr = new ApplicationPropCnr(Atom.get("application"));
	/** The distribution settings. */
	protected ServerAppDistributionProps dist;
	/** The module projects of the application, once loaded. */
	protected ModuleProjectPropCnr[] modules;

	/**
	 * @param isRebuild true to build everything again rather than what changed
	 */
	public ApplicationDistributor(PropFactory propFactory, PropMgr propMgr, PluginLoader pluginLoader, boolean isRebuild) {
		this.propFactory = propFactory;
		this.propMgr = propMgr;
		this.pluginLoader = pluginLoader;
		this.isRebuild = isRebuild;
	}

	/**
	 * Load the plug-ins of a folder with the plug-in loader and register their property definitions with the factory.
	 *
	 * @return the plug-ins, or null when the loader gives none for the folder
	 */
	public List<IPluginDescriptor<?>> loadPlugins(String pathToPlugIns) throws IOException {
		List<IPluginDescriptor<?>> plugins = pluginLoader != null && pathToPlugIns != null ? pluginLoader.loadPlugins(new File(pathToPlugIns)) : null;
		if (plugins != null)
			for (IPluginDescriptor<?> d : plugins)
				propFactory.registerPlugIn(d.getID(), d.getPropertiesURL(), d.getClassLoader(), d);
		return plugins;
	}

	/**
	 * Read a property file.
	 *
	 * @param cls the class the root of the file must have
	 * @throws PropException when the file is not a property file of that class
	 * @throws CancelException when the monitor is cancelled
	 */
	public PropCnr loadFile(IFile file, Class<?> cls, Object monitor) throws IOException, PropException, CancelException {
		checkCanceled(monitor);
		PropCnr cnr;
		try (InputStream in = file.getContents()) {
			cnr = propFactory.loadPropTree(propMgr, file.getName(), in, false);
		}
		if (!cls.isInstance(cnr))
			throw new PropException(cnr, "File " + file.getName() + " holds " + cnr.getClass().getSimpleName() + ", not " + cls.getSimpleName());
		worked(monitor, 1);
		return cnr;
	}

	/**
	 * Add a module project to the application (once; later calls for the same project give the same container).
	 *
	 * @throws PropException when it cannot be added
	 */
	public ModuleProjectPropCnr loadModule(IProject project) throws PropException {
		Atom name = Atom.get(project.getName());
		synchronized (appCnr) {
			if (appCnr.getProp(name) instanceof ModuleProjectPropCnr m)
				return m;
			ModuleProjectPropCnr m = new ModuleProjectPropCnr(name);
			appCnr.addProp(m);
			return m;
		}
	}

	/**
	 * @param appDir the directory of the application's project
	 * @return the jar to write: {@code destJar} of the settings, relative to the directory; null when unset
	 */
	public File getDestinationJar(File appDir) {
		String jar = dist != null ? dist.getString("destJar", "").strip() : "";
		return jar.isEmpty() ? null : appDir.toPath().resolve(jar).normalize().toFile();
	}

	/**
	 * Stop when the work is cancelled: here when the thread is interrupted; hosts that pass monitors check them.
	 *
	 * @throws CancelException when cancelled
	 */
	protected void checkCanceled(Object monitor) throws CancelException {
		if (Thread.currentThread().isInterrupted())
			throw new CancelException();
	}

	/** Report work done to a monitor; hosts that pass monitors report to them (nothing here). */
	protected void worked(Object monitor, int work) {
	}
}
