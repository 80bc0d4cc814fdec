package com.zaltenex.java;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.project.ProjectRootPropCnr;
import com.galvedor.ILog;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;

/**
 * Java project model working with Java sources. 
 * <p>
 * Non-module projects will create a new {@link JavaRootContainer} inside a 
 * {@link JavaProjectRootPropCnr} to hold the parsed contents.
 * <p>
 * Module projects use the root container and Java property container of their 
 * {@link ModuleModel} instead.
 */
public class JavaProject implements IResourceDeltaVisitor {
	/**
	 * Root folders. A delta on one of them is passed on to the JavaManager visitor.
	 */
	IFolder[] folders;
	
	/**
	 * The root property container of this java project. For non-module projects, 
	 * it will hold a {@link JavaRootContainer}. Marked as volatile so readers outside the 
	 * synchronized block in getJavaRootContainer() see the fully constructed object.
	 */
	private volatile ProjectRootPropCnr rootPropCnr;
	
	/**
	 * The property container where parsed source will populate. This is a new
	 * {@link JavaRootContainer} if this is a non-module project, otherwise it is the 
	 * Java property container of the module model.
	 */
	private JavaRootContainer rootContainer;
	
	/**
	 * The Eclipse project instance for this project.
	 */
	private final IProject project;
	
	/**
	 * If this project is a module project, the pointer to its module model.
	 */
	private ModuleModel moduleModel;
	
	/**
	 * Indicates if this project has been loaded in this session.
	 */
	private boolean initialized;

	/**
	 * This model has not been built at all and must do full build.
	 */
	private boolean fullBuildPending = true;

	/**
	 * Null means not yet computed. Cleared by saveClasspathAndReset.
	 */
	private Boolean parsingRequiredCache;
		
	JavaProject(IProject project, IFolder[] folders) {
		this.project = project;
		this.folders = folders;
	}
	
	/**
	 * Returns the property container that forms are populated to, either a new 
	 * root container (for non-module projects) or the one of the module model,
	 * will initialize the container if not already done. 
	 */
	public JavaRootContainer getJavaRootContainer() {
		synchronized (this) {
			if (rootPropCnr == null) {
				var moduleModel = ProjectManager.getInstance().getModuleModel(project);
				// Only checked when assertions are enabled. A module project normally already has
				// rootPropCnr set by setModuleModel.
				assert(moduleModel == null) : "Module project should not be here";
				if (moduleModel == null) {
					// Create new root container for parsed contents
					var newRootContainer = new JavaProjectRootPropCnr(project);
					// The new container is made writable only while the child is added, then
					// read-only again.
					newRootContainer.setPropReadOnly(false);
					var newPropCnr = new JavaRootContainer();
					newRootContainer.addProp2(newPropCnr);
					newRootContainer.setPropReadOnly(true); 
					// Important that rootContainer and rootPropCnr are set in this order
					rootContainer = newPropCnr;
					// rootPropCnr is volatile and read without the lock. Writing it last means an
					// unsynchronized reader that sees it also sees rootContainer.
					rootPropCnr = newRootContainer;
				}
			}
			return rootContainer;
		}
	}

	public void doValidateReferences(boolean remove) {
		// Read the volatile field once, so the null check and the call use the same value.
		var root = rootPropCnr;
		if (root != null)
			ProjectRootPropCnr.doValidateReferences(root, remove);
	}
	
	/**
	 * Gets the associated project.
	 */
	public IProject getProject() {
		return project;
	}
	
	/**
	 * Gets if this java project has a module model, if so its returned.
	 */
	public synchronized ModuleModel getModuleModel() {
		return moduleModel;
	}
	
	/**
	 * Saves classpath storage of the module model and resets cache.
	 */
	synchronized void saveClasspathAndReset() {
		// Clearing the cache makes isParsingRequired rescan the loaded module models.
		parsingRequiredCache = null;
		if (moduleModel != null)
			moduleModel.saveClasspath();
	}
	
	void disposeRootContainer() {
		if (rootPropCnr != null)
			rootPropCnr.dispose();
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			disposeRootContainer();
		} catch (Throwable t) {
			ILog.SEVERE(getClass(), "Failed finalize", t);
		}
		super.finalize();
	}
	
	/**
	 * Visits project delta.
	 */
	void visitDelta(IResourceDelta delta) {
		try {
			// Visit failures are logged, not passed to the caller.
			delta.accept(this);
		} catch (CoreException e) {
			ILog.SEVERE(JavaManager.class, "Failed visiting project '" + project.getName() + "'", e);
		}
	}
	
	/**
	 * Visits resources of a Java project to capture .classpath and root folder changes.
	 */
	@Override
	public boolean visit(IResourceDelta delta) throws CoreException {
		var resource = delta.getResource();
		if (resource.isAccessible()) {
			try {
				if (resource instanceof IFile) {
					// Only the .classpath at the project root matches the project-relative path
					// exactly.
					if (resource.getProjectRelativePath().toString().equals(".classpath")) {
						JavaManager.getInstance().refreshClasspath(resource.getProject());
					}
				}
				else if (resource instanceof IFolder) {
					// If folder is a root folder, let the manager visit it
					for (var folder : folders) {
						if (folder.equals(resource)) {
							JavaManager.getInstance().setNewFolders(folders);
							// The whole subtree of a root folder is handed to the manager as a
							// visitor.
							delta.accept(JavaManager.getInstance());
							break;
						}
					}
					// Folder children are never visited by this visitor; the manager handles root
					// folder contents.
					return false;
				}
			}
			catch (CoreException e) {
				ILog.SEVERE(JavaManager.class, 
						"Failed visiting project '" + delta.getResource().getName() + "'", e);
			}
		}
		return false;
	}
	
	/**
	 * Ensures that the project has been initialized in this session, always returns null.
	 */
	IFile[] ensureInitialized() {
		synchronized (this) {
			if (initialized)
				return null;
			// Create root prop container for non-module project to parse contents into
			getJavaRootContainer();
			// Indicate that project is initialized
			initialized = true;
			return null;
		}
	}
	
	/**
	 * If project needs full build and sets it to false.
	 */
	boolean needsFullBuild() {
		ensureInitialized();
		if (!fullBuildPending)
			return false;
		// Cleared on first call, so only the first caller gets true.
		fullBuildPending = false;
		return true;
	}

	/**
	 * Sets module model for this Java project and takes its containers.
	 */
	void setModuleModel(ModuleModel moduleModel) {
		synchronized (this) {
			// Forces ensureInitialized to run again. Since rootPropCnr is set below, no new
			// container is created then.
			initialized = false;
			this.moduleModel = moduleModel;
			this.rootPropCnr = moduleModel.getRootContainer();
			this.rootContainer = moduleModel.getJavaPropCnr();
		}
	}
	
	/**
	 * Returns if this Java project needs parsed Java (is either a module or used by a module project).
	 */
	public synchronized boolean isParsingRequired() {
		// Module projects always need parsing.
		if (moduleModel != null)
			return true;
		else if (parsingRequiredCache == null) {
			// Stays cached until reset, so module models loaded later are not noticed before
			// saveClasspathAndReset.
			parsingRequiredCache = Boolean.FALSE;
			for (var modelRef : ProjectManager.getInstance().getLoadedModuleModels()) {
				if (modelRef.getBuildPathProjects().contains(project)) {
					// A loaded module model has this project on its build path
					parsingRequiredCache = Boolean.TRUE;
					break;
				}
			}
		}
		return parsingRequiredCache;
	}

}
