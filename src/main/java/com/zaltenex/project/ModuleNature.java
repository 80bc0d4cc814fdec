package com.zaltenex.project;

import com.zaltenex.java.JavaHelper;
import com.zaltenex.java.classpath.IzClasspathContainer;
import com.zaltenex.java.classpath.IzClasspathContainerInitializer;
import com.zaltenex.plugin.PluginDescriptor;
import com.galvedor.ILog;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * The IIZI Module Project Nature.
 *
 * To add the nature use the static method associateNature().
 * <p>
 * The ModuleNature represents the nature of the project, the model is
 * looked up or constructed using the setProject() method.
 * <p>
 * The ModuleModel contained in the ModuleNature is always single also if the
 * ModuleNature instance is multiple: the ProjectManager associates the Module
 * Model to the project, not to the ModuleNature instance. This is the way the
 * plugin avoid duplicated models.
 *
 */
public class ModuleNature implements IProjectNature {
	public static final String NATURE_ID= "com.zaltenex.modulenature";

	/**
	 * Volatile because setProject writes these under a lock while the getters read them without
	 * one.
	 */
	private volatile IProject project;
	private volatile ModuleModel model;

	/**
	 * Test if the project has the IIZI Module Nature.
	 *
	 * @return true if the specified project has the nature
	 */
	public static boolean hasModuleNature(final IProject project) throws CoreException {
		return project.hasNature(NATURE_ID);
	}

	/**
	 * Associate the IIZI Module Nature to the project.
	 * Create the file resources in the list of IIZI Module directories.
	 *
	 * @param project			the project that should have the nature added
	 * @param plugins			the list of plug-in directories
	 * @param monitor			the progress monitor
	 * @throws CoreException	on errors
	 */
	public static void associateNature(final IProject project, final PluginDescriptor[] plugins, IProgressMonitor monitor) throws CoreException {
		// A missing Java nature throws before anything is created; failures in later steps are
		// only logged.
		if (!JavaHelper.hasJavaNature(project))
			throw new CoreException(new Status(IStatus.ERROR, "com.zaltenex", "Java nature for project not found"));
		if (monitor == null)
			monitor= new NullProgressMonitor();
		String stage= "creating module folders";
		// The 14 units are 10 for the folders plus one each for classpath, nature, close and open.
		monitor.beginTask("Creating IIZI Module nature for project", 14);
		try {
			// create module directories
			ModuleModel.createFolders(project, plugins, SubMonitor.convert(monitor, 10));
			// add class path container for IIZI Module Nature
			stage= "setting up classpath";
			// The whole monitor is passed here rather than a sub-monitor.
			IzClasspathContainerInitializer.addContainer(IzClasspathContainer.Type.RUNTIME, JavaHelper.getJavaProject(project), monitor);
			monitor.worked(1);
			// add nature
			stage= "adding IIZI Module Nature";
			final IProjectDescription description= project.getDescription();
			final String[] natures= description.getNatureIds();
			final String[] newNatures= new String[natures.length+1];
			// Existing natures shift up by one and the new ID goes first; for example {java}
			// becomes {com.zaltenex.modulenature, java}.
			System.arraycopy(natures, 0, newNatures, 1, natures.length);
			newNatures[0]= NATURE_ID;
			description.setNatureIds(newNatures);
			project.setDescription(description, IResource.KEEP_HISTORY, monitor);
			monitor.worked(1);
			// close and re-open project
			stage= "closing project";
			project.close(monitor);
			monitor.worked(1);
			stage= "re-opening project";
			project.open(monitor);
			monitor.worked(1);
		} catch (final CoreException e) {
			// The exception is logged with the step reached and passed on to the caller.
			ILog.SEVERE(ModuleNature.class, "Failed adding IIZI nature to project: "+stage, e);
			throw e;
		} finally {
			monitor.done();
		}
	}

	/**
	 * Sets the enclosing project.
	 * <p>
	 * This may involve creating and registering the new Module Model.
	 *
	 * @param project			the project this nature is associated with.
	 */
	@Override
	public void setProject(final IProject project) {
		// Lookup and registration run under the project map's monitor, so natures for one project
		// share a single model. ProjectManager must guard the map with the same lock.
		synchronized(ProjectManager.getInstance().getProjectMap()) {
			this.project= project;
			// get the model if already created
			model= ProjectManager.getInstance().getModuleModel(project);
			// create the module model
			if (model == null) {
				try {
					model= new ModuleModel(project);
					ProjectManager.getInstance().registerProject(project, model);
				} catch (final Throwable e) {
					ILog.SEVERE(ModuleNature.class, "Failed creating the Module Model", e);
					// If registration fails, the field still holds the new model, but the error
					// propagates.
					throw e;
				}
			}
			// The nature is attached whether the model was reused or newly created.
			model.attachNature(this);		// attach this nature to the model
		}
	}

	/**
	 * Returns the project this nature is associated with.
	 */
	@Override
	public IProject getProject() {
		return project;
	}

	/**
	 * Configure the project with the nature.
	 */
	@Override
	public void configure() throws CoreException {
		if (!JavaHelper.hasJavaNature(project))
			throw new CoreException(new Status(IStatus.ERROR, "com.zaltenex", "Java Nature for project not found"));
	}

	/**
	 * Deconfigure the project from the nature.
	 */
	@Override
	public void deconfigure() throws CoreException {
		// Only this nature's reference is dropped; the ProjectManager registration is not touched
		// here.
		model= null;
	}

	public ModuleModel getModel() {
		return model;
	}

	void clearModel(final ModuleModel m) {
		// The identity check means a clear for an older model leaves a newer one in place.
		if (model == m)
			model= null;
	}
}
