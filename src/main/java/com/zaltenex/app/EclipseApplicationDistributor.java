/*
 * Loads an application distribution definition within the Eclipse workspace and collects the
 * Module projects it needs. loadApplicationDefinition reads or accepts the AppDistributionProps
 * and stores it in dist. It then finds the owning project and checks the destination Jar
 * directory. Next it loads the project's own module and each module the definition names, and
 * copies the resulting list from appCnr into modules. loadPlugins falls back to the designer's
 * already loaded plugins when the base class returns null.
 */
package com.zaltenex.app;

import com.zaltenex.Activator;
import com.zaltenex.app.prop.AppDistributionProps;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.galvedor.ILog;
import com.galvedor.IPluginDescriptor;
import com.galvedor.app.CancelException;
import com.galvedor.app.builder.ApplicationDistributor;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.server.PluginLoader;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Specific Eclipse Application Software Distribution
 *
 */
public class EclipseApplicationDistributor extends ApplicationDistributor {
	private static final long serialVersionUID = 4383988508945564679L;
	
	public EclipseApplicationDistributor(PropFactory propFactory, PropMgr propMgr, PluginLoader classLoader,
			boolean isRebuild) {
		super(propFactory, propMgr, classLoader, isRebuild);
	}
	
	@Override
	public List<IPluginDescriptor<?>> loadPlugins(String pathToPlugIns) throws IOException {
		List<IPluginDescriptor<?>> pluginList = super.loadPlugins(pathToPlugIns);
		// When the base yields null, the designer's plugins for that path are used, and each is
		// registered with propFactory under its ID, properties URL and class loader. A non-null
		// base result is returned untouched.
		if (pluginList == null) {
			pluginList = Activator.designerFactory.getLoadedPlugins(pathToPlugIns);
			for (IPluginDescriptor<?> descr : pluginList) {
				propFactory.registerPlugIn(descr.getID(), descr.getPropertiesURL(), descr.getClassLoader(), descr);
			}
			return pluginList;
		}
		return pluginList;
	}

	/**
	 * Load Application definition file
	 * @param mFile Application definition file (unless dist already supplied) 
	 * @param dist Pre-loaded AppDistributionProps instance (unless mFile supplied) 
	 * @param monitor Progress monitor
	 * @throws IOException on file IO errors
	 * @throws PropException on errors in property handling
	 * @throws CancelException when the monitor is canceled
	 */
	public void loadApplicationDefinition(IFile mFile, AppDistributionProps dist, IProgressMonitor monitor) throws IOException, PropException, CancelException {
		long startTime = System.nanoTime();
		// Twenty units in total, of which module loading below takes 19 through a child monitor.
		SubMonitor subMonitor = SubMonitor.convert(monitor, "Loading applications", 20);
		try {
			// A supplied dist skips reading the file, so mFile may then be null. Otherwise mFile
			// is required.
			if (dist == null)
			{
				EclipseIFile applicationDefinitionFile = new EclipseIFile(mFile); 
				ILog.INFO(this.getClass(), "Loading Application definition file '"+applicationDefinitionFile+"'");
				dist = (AppDistributionProps)loadFile(applicationDefinitionFile, AppDistributionProps.class, subMonitor);
			}
			this.dist = dist;

			// The project of the file, else the one in the definition's project directory
			IProject project = mFile != null ? mFile.getProject()
					: (IProject) ResourcesPlugin.getWorkspace().getRoot().getContainerForLocation(IPath.fromFile(dist.getProjectDir()));
			File appDir = project.getLocation().toFile().getCanonicalFile();		
			// The Jar location is derived from the canonical project directory. A null result, or
			// a parent directory that does not exist, aborts with IOException before any module is
			// loaded.
			File jarFile = getDestinationJar(appDir);
			if (jarFile == null)
				throw new IOException("Destination Jar is undefined");	
			File destDir = jarFile.getParentFile();
			if (destDir == null || !destDir.isDirectory())			
				throw new IOException("Destination directory for Jar file name '"+jarFile.getPath()+"' does not exist");	

			if (monitor.isCanceled())
				throw new CancelException();
			String[] otherModuleProjectNames = dist.getOtherModules();
			SubMonitor moduleProgressMonitor = subMonitor.newChild(19);
			// One unit for each module: the project's own plus each other one, so two other
			// modules give 3 units.
			moduleProgressMonitor.beginTask("Loading Modules projects", otherModuleProjectNames.length+1);
			try {
				if (monitor.isCanceled())
					throw new CancelException();
				loadModule(new EclipseIProject(project));
				moduleProgressMonitor.worked(1);
				for (String moduleProjectName : otherModuleProjectNames) {
					ModuleModel moduleModel = ProjectManager.getInstance().getModuleModel(moduleProjectName);
					// A name unknown to ProjectManager stops the whole load with
					// FileNotFoundException.
					if (moduleModel == null)
						throw new FileNotFoundException("Module project '"+moduleProjectName+"' is not found");
					loadModule(new EclipseIProject(moduleModel.getProject()));
					moduleProgressMonitor.worked(1);
				}
			} finally {
				// Runs in finally so the child monitor is closed even when a module fails or the
				// load is cancelled.
				moduleProgressMonitor.done();
			}

			if (monitor.isCanceled())
				throw new CancelException();
			// modules is read from appCnr only after every loadModule call above has finished.
			this.modules = appCnr.getModuleProjects();
			
			StringBuilder nameBuilder = new StringBuilder();
			// Adds the ", " separator only after the first name, giving e.g. "core, maps".
			for (ModuleProjectPropCnr modulePropCnr : this.modules) {
				if (!nameBuilder.isEmpty())
					nameBuilder.append(", ");
				nameBuilder.append(modulePropCnr.getPropName());
			}
			// Elapsed nanoseconds are divided by 1e9, so 2_500_000_000 ns logs as 2.5s. The plural
			// "s" is added only for more than one module.
			ILog.INFO(this.getClass(), "Completed loading required Module project" +(this.modules.length>1?"s":"")+" "+nameBuilder+
					": @"+(float)(System.nanoTime()-startTime)/1e9f+"s");		

		} finally {
			// Runs even when an exception or CancelException escapes, so the caller's monitor is
			// always finished.
			monitor.done();
		}
	}	

	/**
	 * Takes the monitor as a plain Object and casts it to IProgressMonitor. A null monitor never
	 * reports cancellation.
	 */
	protected void checkCanceled(Object monitor) throws CancelException {
		if (monitor != null) {
			IProgressMonitor mon = (IProgressMonitor)monitor;
			if (mon.isCanceled())
				throw new CancelException();
		}
	}	

	/**
	 * Same cast as checkCanceled. With a null monitor the work amount is dropped.
	 */
	protected void worked(Object monitor, int work) {
		if (monitor != null)
			((IProgressMonitor)monitor).worked(work);
	}	
}
