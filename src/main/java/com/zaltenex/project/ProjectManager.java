package com.zaltenex.project;

import com.zaltenex.Activator;
import com.zaltenex.Startup;
import com.zaltenex.StartupJobRescheduler;
import com.zaltenex.adapter.AdapterManager;
import com.zaltenex.editor.FlagProperty;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.java.JavaHelper;
import com.zaltenex.java.JavaManager;
import com.zaltenex.java.JavaProject;
import com.zaltenex.java.SyncState;
import com.zaltenex.plugin.PluginManager;
import com.zaltenex.project.refactor.RefactoringOperation;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.FolderPropCnr;
import com.zaltenex.prop.PropProgressMonitorAdapter;
import com.galvedor.ILog;
import com.galvedor.IPropProgressMonitor;
import com.galvedor.Utilities;
import com.galvedor.prop.GProp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.core.ExternalFoldersManager;
import org.eclipse.ui.PlatformUI;

/**
 * Singleton that listens to workspace resource events and keeps one ProjectEntry per open IIZI
 * module project, keyed by project name. It also queues reference validation and merges
 * refactoring operations into delayed commits.
 */
public class ProjectManager implements IResourceChangeListener {

	
	public static final String PROJECT_JOBS = "IIZI Project";

	private final ConcurrentHashMap<String, ProjectEntry> projects = new ConcurrentHashMap<String, ProjectEntry>();

	private static final ProjectManager instance = new ProjectManager();

	/**
	 * Flag that stays true until the IIZI start-up has completed loading the projects.
	 * </p>
	 * This field is volatile for quick synchronization-free checks by clients.
	 * </p>
	 */
	private volatile boolean startingUp = true;

	/** Flag set to true during renaming */
	private volatile boolean reopeningRenamed;

	/** The old name of a module project that is being renamed or null if not renaming in progress */
	private String oldProjectName;

	/** The new name of a module project that is being renamed or null if not renaming in progress */
	private String newProjectName;

	/** Pending operation flag, marked for refactor, set directly when processing workspace change, cleared at async refactor */
	private int pendingOperations;
	
	/** synchronized reference count of resources and builds external events during modifications */
	private int buildDepth;
	private int modificationDepth;
	/** register pending reference validation requests that built up during workspace resource modifications */
	private final LinkedHashMap<String, ValidationRequest> pendingValidations = new LinkedHashMap<String, ValidationRequest>();
	private Job validationJob;
	/** synchronized listener that runs and ends a validate references on its own thread */
	private final JobChangeAdapter validationJobListener = new JobChangeAdapter() {
		public void aboutToRun(IJobChangeEvent event) {
			// while workspace modifications are being processed the validation is put to sleep,
			// it is woken up again once the modifications are done
			if (isProcessingWorkspaceModifications()) {
				// The sleeping job is woken by markWorkspaceChange once the resource notification
				// ends.
				event.getJob().sleep();
			}
		}
		
		public void done(IJobChangeEvent event) {
			Job job = event.getJob();
			synchronized (pendingValidations) {
				// Clearing the tracked job lets scheduleReferenceValidation start a new one.
				// Requests left in the queue after a cancel wait for that next job.
				if (job == validationJob) {
					validationJob = null;
				}
			}			
		}
	};

	/** Pending refac-commit, this job is set to commit later so we can handle multiple successive events */
	private int pendingRefactorBits;
	private RefactoringCommitJob commitJob;

	/** run on UI thread to do commitRefactoring */
	private final Runnable commitRunnable = ()-> {
        try {
            commitRefactoring();
        } catch (final Throwable e) {
            ILog.SEVERE(ProjectManager.class, "Failed commitRefactoring", e);
        }
    };

	/** synchronized listener that runs and ends a refactoring job on its own thread */
	private final JobChangeAdapter commitJobListener = new JobChangeAdapter() {
		public void aboutToRun(IJobChangeEvent event) {
			synchronized (ProjectManager.this) {
				// if new pending changes arrived since the job was scheduled, it is delayed again
				if (event.getJob() == commitJob && commitJob.pendingBits != pendingRefactorBits) {
					// Storing the current bits before sleeping makes each later aboutToRun compare
					// against them. A burst of requests keeps pushing the commit back by 1000 ms,
					// and it runs only after the bits stop changing.
					commitJob.pendingBits = pendingRefactorBits;
					commitJob.sleep();
					commitJob.wakeUp(1000);
				}
			}
		}

		public void done(IJobChangeEvent event) {
			synchronized (ProjectManager.this) {
				// Only the tracked job is cleared. A newer job created after commitRefactoring
				// reset the field is kept.
				if (event.getJob() == commitJob) {
					commitJob = null;
				}
			}
		}
	};

	
	// no public constructors
	private ProjectManager() {
		AdapterManager.getInstance().initialize();
	}

	public static ProjectManager getInstance() {
		return instance;
	}

	/**
	 * Disposes resources managed by ProjectManager
	 */
	public void dispose() {
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		JavaManager.getInstance().dispose();

		ProjectEntry[] entries;
		synchronized (projects) {
			entries = projects.values().toArray(new ProjectEntry[projects.size()]);
			projects.clear();
		}
		for (ProjectEntry entry : entries) {
			entry.model.dispose();
		}

		SyncState.stop();
	}

	public boolean isStartingUp()
	{
		return startingUp;
	}
	
	/**
	 * Start-up the IIZI project loading
	 * @param onComplete a runnable notifying of completion, which can be caused by proper completion, or a failed end in the middle
	 */
	public synchronized void startup(final Runnable onComplete) {
		JavaManager instance = JavaManager.getInstance();
		final IWorkspace workspace = ResourcesPlugin.getWorkspace();

		/*
		 * Step 1, check for the number of IIZI projects and the potential set of jdt projects that would need processing
		 */
		ArrayList<JavaProject> javaProjects = new ArrayList<JavaProject>(); 
		for (IProject project : workspace.getRoot().getProjects()) {
			if (project.isOpen()) {
				if(loadModuleProject(project) == null) {
					// just not a module nature
					try {
						if (JavaHelper.hasJavaNature(project)) {
							JavaProject javaProject = instance.getJavaProject(project);
							if (javaProject != null) {
								javaProjects.add(javaProject);
							}
						}
					} catch (CoreException ignore) {
						// any project that does't exist or anything cannot be added to the list
					}
				}
			}
		}

		/*
		 * Step 2, even if there is not project to start, we might have opened java projects that should be processed
		 */
		final ProjectEntry[] entries = projects.values().toArray(new ProjectEntry[projects.size()]);
		final int entryCount = entries.length;
		final int javaCount = javaProjects.size();
		
		// adjust job title accordingly
		final String title;
		if (entryCount == 0 && javaProjects.isEmpty()) {
			// With no module or Java project, the listener is registered and completion is
			// signalled on the calling thread, and no job is created.
			registerWorkspaceListener();
			startingUp = false;
			onComplete.run();
			return;
		} else {
			String s = "Loading ";
			if (entryCount > 0) {
				s += (entryCount == 1 ? "one IIZI project" : Integer.toString(entryCount) + " IIZI projects"); 
			}
			if (javaCount > 0) {
				if (entryCount > 0) {
					s += " and";
				}
				s += (javaCount == 1 ? " one Java project" : Integer.toString(javaCount) + " Java projects"); 
			}
			title = s;
		}

		/*
		 * Step 3, load the models of the IIZI projects and the Java projects in a job.
		 * If the job ends without running, the job change listener completes the start-up.
		 */
		final AtomicBoolean started = new AtomicBoolean();
		final Job job = new Job(title) {
			@Override
			public boolean belongsTo(Object family) {
				if (PROJECT_JOBS.equals(family)) {
					return true;
				}
				return false;
			}

			protected IStatus run(IProgressMonitor monitor) {
				// the first to run this job flags the started var, any later run bails out
				if (!started.compareAndSet(false, true)) {
					return Status.CANCEL_STATUS;
				}

				// Total work is 100 per module project (95 for loading plus 5 for afterStartup)
				// and 1 per Java project. For example, 2 module projects and 3 Java projects give
				// 203 units.
				SubMonitor progress = SubMonitor.convert(monitor, title, entryCount * 100 + javaCount);
				try {
					// Raising buildDepth holds back reference validation queued during loading.
					// The matching onBuildEnd in the finally block schedules it.
					ProjectManager.this.onBuildStart(null);
					if (!PluginManager.waitPluginLoaded(progress)) {
						return Status.CANCEL_STATUS;
					}

					// track all possible errors into a status
					final MultiStatus status = new MultiStatus("com.zaltenex", 1, title + " failed", null);

					// step 3-A, load all the models and logical project trees one after the other
					if (entries.length != 1) {
						for (ProjectEntry entry : entries) {
							IProgressMonitor subMonitor = progress.newChild(95);
							String projectName = entry.project.getName();
							try {
								entry.load(subMonitor, true);
							} catch (Throwable e) {
								status.merge(Activator.createErrorStatus("Failed loading project '" + projectName + "'", e));
							}
						}
					} else {
						// just one, this is to be the most common case.
						ProjectEntry entry = entries[0];
						try {
							entry.load(progress.newChild(95), true);
						} catch (Throwable e) {
							status.merge(Activator.createErrorStatus("Failed loading project '" + entry.project.getName() + "'", e));
						}
					}

					// step 3-B, load all java projects and validate their references
					for (JavaProject javaProject : javaProjects) {
						JavaManager.getInstance().onOpen(javaProject.getProject(), progress);
						javaProject.doValidateReferences(false);
						// 1 unit of time for each java project that needs to be processed
						progress.worked(1);
					}

					// Step 3-C, we can do the post-loading of models
					for (ProjectEntry entry : entries) {
						entry.model.afterStartup();
						// 5 unit of time for the processing of each project's afterStartup
						progress.worked(5);
					}
					progress.setTaskName("Please wait...");

					// step 3-D, there were opened projects, so this operation is a project opening operation
					if (entryCount > 0) {
						ProjectManager.this.recordOperation(RefactoringOperation.PROJECT_OPEN);
					}

					// step 3-E, refresh all of the widgets using the FlagProperty model for checkboxes and radio buttons
					FlagProperty.refreshAllViewers();
					return status;
				} finally {
					/*
					 * step 4, start the rest of the onStart process
					 */
					ResourcesPlugin.getWorkspace().addResourceChangeListener(ProjectManager.this, IResourceChangeEvent.PRE_DELETE | IResourceChangeEvent.PRE_CLOSE | IResourceChangeEvent.POST_CHANGE | IResourceChangeEvent.PRE_BUILD | IResourceChangeEvent.POST_BUILD);
					ProjectManager.this.onBuildEnd(null);
					// startingUp is cleared before onComplete, so code run by onComplete sees the
					// start-up as finished.
					ProjectManager.this.startingUp = false;
					
					//step 5, start-up is complete, running plugin continuation code
					onComplete.run();
					monitor.done();
				}
			}
		};

		// marks the start-up as complete if for any reason the job has to terminate without having its run being processed
		job.addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				// The flip succeeds only if run never started. Otherwise run's finally block has
				// already registered the listener, cleared startingUp and called onComplete.
				if (started.compareAndSet(false, true)) {
					ILog.WARNING(ProjectManager.class, "The IIZI start-up job \"" + title + "\" ended without running (" + event.getResult().getMessage() + "): the start-up is completed without loading the projects");

					registerWorkspaceListener();
					startingUp = false;
					
					onComplete.run();
				}
			}
		});

		// if the job rescheduler is running it needs to know about this job
		StartupJobRescheduler rescheduler = StartupJobRescheduler.getRunnningInstance();
		if (rescheduler != null) {
			rescheduler.addExceptionJob(job);
		}

		// The build rule keeps this job from running alongside workspace builds and other jobs
		// that hold the same rule.
		job.setRule(workspace.getRuleFactory().buildRule());
		job.setUser(true);
		job.setPriority(Job.INTERACTIVE);
		job.schedule();
	}
	
	private void registerWorkspaceListener()
	{
		// register model triggers as soon as possible
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.PRE_DELETE | IResourceChangeEvent.PRE_CLOSE | IResourceChangeEvent.POST_CHANGE | IResourceChangeEvent.PRE_BUILD | IResourceChangeEvent.POST_BUILD);
	}
	
	/**
	 * Notified when a plugin is registered; nothing is done here.
	 * @param entryPlugin the registered plugin
	 */
	public void onPluginRegistered(String entryPlugin) {
	}

	Object getProjectMap() {
		return projects;
	}

	/**
	 * An already registered name keeps its existing entry, and the given model is not stored.
	 */
	void registerProject(IProject project, ModuleModel model) {
		String name = project.getName();
		ProjectEntry entry = projects.get(name);
		if (entry == null) {
			if (projects.isEmpty()) {
				SyncState.start();
			}
			entry = new ProjectEntry(project, model);
			projects.put(name, entry);
		}
	}

	/**
	 * Returns null for projects without module nature and on any failure. The double check under
	 * the projects lock means concurrent callers create a single entry, and only the caller that
	 * inserted the first entry starts SyncState.
	 */
	private ProjectEntry loadModuleProject(IProject project) {
		try {
			if (!ModuleNature.hasModuleNature(project)) {
				return null;
			}
			String projectName = project.getName();
			ProjectEntry entry = projects.get(projectName);
			if (entry == null) {
				boolean start = false;
				ModuleModel model = ModuleModel.from(project);
				if (model != null) {
					synchronized (projects) {
						entry = projects.get(projectName);
						if (entry == null) {
							start = projects.isEmpty();
							entry = new ProjectEntry(project, model);
							projects.put(projectName, entry);
						}
					}
					if (start) {
						SyncState.start();
					}
				}
			}

			return entry;
		} catch (Throwable e) {
			ILog.FINEST(ProjectManager.class, "Project " + project.getName() + " couldn't be checked for nature", e);
			return null;
		}
	}
	
	public ModuleModel getFirstModuleModelProject() {
		if (!projects.isEmpty()) {
			// ConcurrentHashMap iteration order is not insertion order, so "first" is whichever
			// entry the map yields.
			return projects.values().iterator().next().model; 
		}
		return null;
	}
	
	public String[] getLoadedModuleProjects() {
		return projects.keySet().toArray(new String[projects.size()]);
	}

	public ModuleModel[] getLoadedModuleModels() {
		ProjectEntry[] entries;
		synchronized (projects) {
			entries = projects.values().toArray(new ProjectEntry[projects.size()]);
		}
		int length = entries.length;
		ModuleModel[] ret = new ModuleModel[length];
		while (--length >= 0) {
			ret[length] = entries[length].model;
		}
		return ret;
	}
	
	public ModuleModel isOnClassPath(IResource resource) {
		// synchronize because the class path search needs the entries to not be changed
		synchronized (projects) {
			for (ProjectEntry entry : projects.values()) {
				if (entry.model.isOnClassPath(resource)) {
					return entry.model;
				}
			}
		}
		return null;
	}
	
	public ModuleModel[] getOnClassPathModules(IResource resource) {
		ArrayList<ModuleModel> list = new ArrayList<ModuleModel>();
		// synchronize because the class path search needs the entries to not be changed
		synchronized (projects) {
			for (ProjectEntry entry : projects.values()) {
				if (entry.model.isOnClassPath(resource)) {
					list.add(entry.model);
				}
			}
		}
		// Returns null, not an empty array, when no module has the resource on its class path.
		return list.isEmpty() ? null : list.toArray(new ModuleModel[list.size()]);
	}
	
	public IProject getProject(String projectName) {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName); 
		// isOpen is false for a project that does not exist, so such names give null.
		return (project != null && project.isOpen()) ? project : null;
	}

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		// Entering and leaving are paired through the finally block. modificationDepth counts
		// nested notifications, and reference validation neither starts nor runs while it is above
		// zero.
		markWorkspaceChange(true);
		try {
			switch (event.getType()) {
				case IResourceChangeEvent.PRE_CLOSE: // Project will be closed (delete will be generated)
				case IResourceChangeEvent.PRE_DELETE: { // Project is in the process of being deleted.
					IProject project = (IProject) event.getResource();
					removeProject(project);
					JavaManager.getInstance().onClose(project);
					break;
				}
				case IResourceChangeEvent.PRE_BUILD: {
					synchronized (pendingValidations) {
						buildDepth++;
					}
					// entering build state
					SyncState.buildStarted();
					break;
				}
				case IResourceChangeEvent.POST_BUILD: {
					synchronized (pendingValidations) {
						if (buildDepth > 0) {
							buildDepth--;
						}
					}
					scheduleReferenceValidation();
					break;
				}
				case IResourceChangeEvent.POST_CHANGE: {
					// ignored while a renamed project is being reopened
					if (!reopeningRenamed) {
						// The copy gives processDelta a fixed set of entries. A project that
						// handleProjectDelta registers during this delta gets no file processing
						// until a later delta.
						Map<String, ProjectEntry> snapshot = new HashMap<String, ProjectManager.ProjectEntry>(projects);
						processDelta(event.getDelta(), snapshot);
					}
					break;
				}
			}
		} catch (Throwable e) {
			ILog.SEVERE(getClass(), "Failed processing resourceChanged", e);
		} finally {
			markWorkspaceChange(false);
		}
	}

	/**
	 * Returns false when the project was not registered. Each cleanup step has its own try block
	 * so that one failure does not skip the rest. SyncState stops when the last entry is removed.
	 */
	private boolean removeProject(IProject project) {
		ProjectEntry entry = projects.remove(project.getName());
		if (entry == null) {
			return false;
		}
		if (projects.isEmpty()) {
			SyncState.stop();
		}
		// report to log too
		ILog.INFO(this.getClass(), "Closing IIZI Module project \"" + project.getName() + "\"");

		ModuleModel moduleModel = entry.model;
		
		/*
		 * Project Dispose: Involves disconnecting and destroying the tree structure. 
		 */
		try {
			if (moduleModel != null) {
				moduleModel.dispose();
			}
		} catch (Throwable e) {
			ILog.SEVERE(ProjectManager.class, "Failed removeProject.model.dispose: " + project.getName(), e);
		}
		
		/*
		 * Call onModuleModelDisposed so the plug-ins can clean all the invalid objects
		 */
		try {
			PropHelper.removeQueuedVerify(project);
			Activator instance2 = Activator.getInstance();
			if (instance2 != null && moduleModel != null) {
				instance2.onModuleModelDisposed(moduleModel);
			}
		} catch (Throwable e) {
			ILog.SEVERE(ProjectManager.class, "Failed removeProject.removeQueuedVerify: " + project.getName(), e);
		}
		
		/*
		 * Let the prop editor close what belongs to the project
		 */
		try {
			PropEditorPart.onCloseProject(project);
		} catch (Throwable e) {
			ILog.SEVERE(ProjectManager.class, "Failed removeProject.PropEditorPart.onCloseProject: " + project.getName(), e);
		}
		
		this.triggerReferenceValidationAllProjects();

		recordOperation(RefactoringOperation.PROJECT_CLOSE);

		return true;
	}

	public boolean isRegistered(IProject project) {
		return (project != null && projects.get(project.getName()) != null);
	}

	public boolean isRegistered(String projectName) {
		return (projectName != null && projects.get(projectName) != null);
	}

	public ModuleModel getModuleModel(String name) {
		ProjectEntry entry = projects.get(name);
		return entry != null ? entry.model : null;
	}
	
	/**
	 * Records a workspace change operation to be refactored when the current delta has been processed
	 */
	public void onWorkspaceChange(RefactoringOperation change) {
		// Bits accumulate until processDelta resets them at its start. Only operations recorded
		// while one delta is being processed are committed for it.
		pendingOperations |= change.bitValue;
	}

	private void processDelta(IResourceDelta delta, final Map<String, ProjectEntry> snapshot) {
		pendingOperations = 0;

		final JavaManager javaManager = JavaManager.getInstance();

		final HashSet<ModuleModel> changedModels = new HashSet<ModuleModel>();
		final HashSet<String> changedFiles = new HashSet<String>();

		try {
			delta.accept(new IResourceDeltaVisitor() {
				public boolean visit(IResourceDelta child) {
					// JavaManager sees every delta first. A resource it claims is not handled
					// further here, and its children are not visited.
					boolean isJavaResource = javaManager.visitResource(child);

					IResource resource = child.getResource();
					if (resource instanceof IProject) {
						// The return value from handleProjectDelta decides whether the project's
						// files are visited.
						boolean ret = handleProjectDelta((IProject) resource, child);
						// notify the Plugins
						PluginManager.onProjectChanged(child);
						return ret;
					}

					if (isJavaResource) {
						return false;
					}
					// do not process any resource that is not an IFolder or IFile
					if (!(resource instanceof IFile || resource instanceof IFolder)) {
						return true;
					}

					int kind = child.getKind();
					switch(kind) {
						case IResourceDelta.ADDED:
						case IResourceDelta.CHANGED:
						case IResourceDelta.REMOVED:
							break;
						// Delta kinds other than added, changed and removed are visited but not
						// handled.
						default:
							return true;
					}

					// marker-only changes are not processed
					if (kind == IResourceDelta.CHANGED && child.getFlags() == IResourceDelta.MARKERS) {
						return resource instanceof IFolder;
					}

					IProject project = resource.getProject();
					if (project == null) {
						return false;
					}

					String projectName = project.getName();
					ProjectEntry entry = snapshot.get(projectName);
					if (entry == null) {
						return false;
					}

					ModuleModel model = entry.model;
					// must not alter the files until project is fully loaded
					if (model.hasCompletedLoading()) {
						changedModels.add(model);
						return model.visitDelta(child, changedFiles);
					}
					return false;
				}
			});
		} catch (CoreException e) {
			// ignored
		}

		// refresh the models that were changed
		for (ModuleModel model : changedModels) {
			if (!model.isDisposed()) {
				model.refresh();
			}
		}

		// At most one commit request is made per delta, carrying the union of the recorded
		// operation bits.
		if (pendingOperations != 0) {
			requestRefactorCommit(pendingOperations);
		}

		try {
			// The checks run only with assertions enabled. A failure is printed, not thrown into
			// resourceChanged.
			assert validateProjects(snapshot) : "validateProjects failed"; 
			assert validateWorkspaceFiles() : "validateWorkspaceFiles failed"; 
		} catch (Throwable e) {
			e.printStackTrace(System.err);
		}
		
	}
	
	private boolean validateProjects(Map<String, ProjectEntry> snapshot) {
		for (ProjectEntry entry : snapshot.values()) {
			if (entry.model != null) {
				if (!entry.model.isValid()) {
					System.err.println(" - Project: " + entry.project.getName() + " failed validation");
					return false;
				}
			}
		}
		return true;
	}
	
	public boolean validateWorkspaceFiles()
	{
		try {
			ResourcesPlugin.getWorkspace().getRoot().accept(new IResourceVisitor() {
					@Override
					public boolean visit(IResource resource) throws CoreException {
						
						if(!resource.exists()) return false;
						
						IProject project = resource.getProject();
						if(project == null) return false;
						if(!project.isOpen()) return false;
						// The project under its old name is skipped while a rename is pending.
						if(project.getName().equals(oldProjectName)) return false;
						
						DesignerProp designer = DesignerProp.getInstance(resource);
						return designer != null ? designer.validateResouce(resource) : true;
					}});
			return true;
		} catch (CoreException e) {
			System.err.println("validateWorkspaceFiles error: " + Utilities.getStackTrace(e));
			return false;
		}

	}
	
	/**
	 * Handles all doings of a reported resource delta. This includes:
	 * - loading the module models
	 * - registering the module project for activation of designers
	 * - performing project onOpen/onClose changes to the Java model
	 * - scheduling renames
	 * 
	 * @param project The project to handle the delta from
	 * @param delta The project's delta
	 * @return true if the children should be visited, false otherwise
	 */
	private boolean handleProjectDelta(IProject project, IResourceDelta delta) {
		String name = project.getName();
		int kind = delta.getKind();
		int flags = delta.getFlags();
		if (project.isOpen()) {
			boolean check = projects.get(name) != null;
			if (!check) {
				try {
					check = ModuleNature.hasModuleNature(project);
				} catch (Throwable e) {
					// not a concern, there is no IIZI Module project association
				}
			}
			// An added project opened in the same delta is never descended into. Only a move to a
			// new name records the old and new names and schedules scheduleRenameReload, and
			// nothing is loaded here.
			if (kind == IResourceDelta.ADDED && (flags & IResourceDelta.OPEN) != 0 && check) {
				// project is of a module nature, maybe renamed
				IPath movedFrom = delta.getMovedFromPath();
				if (movedFrom != null) {
					String oldName = movedFrom.lastSegment();
					if (!oldName.equals(name)) {
						// the project is moved, but possibly has not yet been loaded into the set of projects list
						newProjectName = name;
						oldProjectName = oldName;
	
						scheduleRenameReload(project);
					}
				}
				
				// don't recurse
				return false;
			}

			if (check && project.isOpen()) {
				if(!project.getFolder("iiziModule").exists()) return false;

				// the project is loaded in the thread of the resource change notification

				ProjectEntry entry;
				synchronized (projects) {
					entry = projects.get(name);
					if (entry != null) {
						// For a registered project, the children are visited only once its model
						// has finished loading.
						return entry.model == null ? false : entry.model.hasCompletedLoading();
					}

					boolean first = projects.isEmpty();
					if (first) {
						SyncState.start();
					}
					
					/*
					 * Try to create the ModuleModel
					 */
					ModuleModel model = null;
					try {
						// If the nature is missing, the call fails. The exception is caught and
						// model stays null.
						model = ((ModuleNature) project.getNature("com.zaltenex.modulenature")).getModel();
					}
					catch (Exception e) {
						// no model available
					}

					if (model != null) {

						entry = new ProjectEntry(project, model);
						projects.put(project.getName(), entry);

						// in case of a rename, the loading is done by a job scheduled on the build rule
						if (oldProjectName != null && name.equals(newProjectName)) {
							// it's a reopen if renaming
							ILog.INFO(this.getClass(), "Reopening project \"" + name + "\", renamed from \"" + oldProjectName + "\"");

							entry.renamedFrom = oldProjectName;
							reopeningRenamed = true;
							newProjectName = null;
							oldProjectName = null;

							scheduleRenameLoad(entry);

							return false;
						}

						// non-rename loading occurs in the thread of the resource change notification
						ILog.INFO(this.getClass(), "Opening IIZI Module Project \"" + name + "\"");
						try {
							// This load runs while the projects lock is held, so other code
							// synchronizing on projects waits for it to finish.
							entry.load(new NullProgressMonitor(), false);
						} catch (CoreException e) {
							ILog.SEVERE(this.getClass(), "Failed loading project \"" + name + "\"", e);
						}
					}
				}
				return false;
			}

			// any other project that is of interest to the java model will be processed
			if (kind == IResourceDelta.ADDED ||
				(flags & IResourceDelta.OPEN) != 0) {
				boolean hasNature = false;
				try {
					hasNature = JavaHelper.hasJavaNature(project);
				} catch (CoreException ignore) {
					// a project deleted or something
				}

				if (hasNature) {
	                loadJavaProjectState(project);
				}
			}
		} else {
			// any project that isn't open gets unregistered
			removeProject(project);
			JavaManager.getInstance().onClose(project);
		}
		
		return false;
	}
	
	/**
	 * @return Returns whatever design model is associated with a resource or null.
	 */
	public ModuleModel getModuleModel(IResource resource) {
		return resource != null ? getModuleModel(resource instanceof IProject ? (IProject) resource : resource.getProject()) : null;
	}
	
	/**
	 * @return Returns whatever design model is associated with the specified property.
	 */
	public ModuleModel getModuleModel(GProp<?> prop) {
		ModuleModel model = null;
		// Walks up the parents until a file, folder or module root container yields a model, and
		// gives null if none does.
		while (prop != null && model == null) {
			if (prop instanceof FilePropCnr) {
				model = ((FilePropCnr) prop).getDesigner().getModel();					
			}
			else if (prop instanceof FolderPropCnr) {
				model = ((FolderPropCnr) prop).getDesigner().getModel();
			}
			else if (prop instanceof ModuleRootPropCnr) {
				model = ((ModuleRootPropCnr) prop).getModel();
			}
			prop = (GProp<?>) prop.getParent();
		}
		return model;
	}
	
	/**
	 * @return Returns whatever design model is associated with a project or null.
	 */
	public ModuleModel getModuleModel(IProject project) {
		if (project != null) {
			ProjectEntry entry = projects.get(project.getName());
			if (entry != null) {
				return entry.model;
			}
		}
		return null;
	}

	/**
	 * Each onBuildStart must be paired with onBuildEnd. A null project queues validation of all
	 * open Java projects, unless start-up is still running.
	 */
	public void onBuildStart(IProject project) {
		synchronized (pendingValidations) {
			buildDepth++;
		}
		triggerReferenceValidation(project, false, false);
	}

	/**
	 * buildDepth never goes below zero here.
	 */
	public void onBuildEnd(IProject project) {
		synchronized (pendingValidations) {
			if (buildDepth > 0) {
				buildDepth--;
			}
		}
		scheduleReferenceValidation();
	}
	
	/**
	 * Entering only increments the depth. Leaving decrements it without going below zero, wakes a
	 * sleeping validation job outside the lock, and tries to schedule pending work.
	 */
	private void markWorkspaceChange(boolean modifying) {
        Job job;
        synchronized (pendingValidations) {
        	if (modifying) {
        		modificationDepth++;
        		return;
        	}
    		if (modificationDepth > 0) {
    			modificationDepth--;
    		}
    		job = validationJob;
        }
        if (job != null) {
            if (job.getState() == Job.SLEEPING) {
                job.wakeUp();
            }
        }
        scheduleReferenceValidation();
	}
	
	public boolean isProcessingWorkspaceModifications() {
		synchronized (pendingValidations) {
        	return modificationDepth > 0;
        }
	}

	public void triggerReferenceValidationAllProjects() {
		triggerReferenceValidation(null, false, false);
	}

	public void triggerReferenceValidationAllJavaProjects() {
		triggerReferenceValidation(null, true, false);
	}

	/**
	 * @param project null for all open projects, a project to validate references on, a project without java nature is ignored
	 * @param onlyJava passing true skips the registered module projects
	 * @param fullValidation true to request a full validation
	 */
	public void triggerReferenceValidation(IProject project, boolean onlyJava, boolean fullValidation) {
		// nothing is queued while starting up
		if (Startup.isStartingUp()) {
			return;
		}

		if (project == null) {
			// A null project fans out into one request per open Java project.
			IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
			for (IProject aProject : projects) {
				if (aProject.isOpen()) {
					boolean hasNature = false;
					try {
						hasNature = JavaHelper.hasJavaNature(aProject);
					} catch (CoreException ignore) {
						// ignore this project
					}
					if (hasNature) {
						triggerReferenceValidation(aProject, onlyJava, fullValidation);
					}
				}
			}
		} else {
			// must be a java project
			try {
				if (!JavaHelper.hasJavaNature(project)) {
					return;
				}
			} catch (CoreException ignore) {
				// not existing project 
				return;
			}

			// if we are validating just java references there is no need for it in a registered module project
			if (onlyJava && isRegistered(project)) {
				return;
			}
			
			// the request is queued, the processing is done by the reference validation job
			String projectName = project.getName();
			boolean schedule = false;
			synchronized (pendingValidations) {
				ValidationRequest request = pendingValidations.get(projectName);
				if (request != null) {
					if (fullValidation) {
						request.fullValidation = true;
					}
				} else {
					// The job is scheduled only when the queue was empty. Otherwise a job already
					// exists or is held back by depth, and the request simply joins the queue. A
					// repeat request for the same project can upgrade it to full validation but
					// never downgrades it. Queue order stays that of the first request.
					schedule = pendingValidations.isEmpty();
					request = new ValidationRequest();
					request.project = project;
					request.fullValidation = fullValidation;
					pendingValidations.put(projectName, request);
				}
			}
			if (schedule) {
				scheduleReferenceValidation();
			}
		}
	}
	
	/**
	 * Will process all pending requests if the workspace is no longer in build mode 
	 */
	private void scheduleReferenceValidation() {
		Job job;
		synchronized (pendingValidations) {
			if (validationJob != null) {
				return;
			}
			// While a build or resource notification is in progress nothing starts. onBuildEnd and
			// markWorkspaceChange call this again when the depth drops.
			if (buildDepth > 0 || modificationDepth > 0) {
				return;
			}
			if (pendingValidations.isEmpty()) {
				return;
			}

			// only one validation job at a given point in time
			job = validationJob = new ReferenceValidationJob();
		}

		// With no rule, validation does not wait for workspace rules. The 100 ms delay lets more
		// requests gather first.
		job.setRule(null);
		job.setPriority(Job.DECORATE);
		
		// the job change listener will make sure the job sleeps while
		// workspace modifications are still being processed
		job.addJobChangeListener(validationJobListener);

		job.schedule(100);
	}

	/**
	 * @return true for done, false when canceled
	 */
	private boolean validateReferences(IProgressMonitor monitor, IPropProgressMonitor progress) {
		boolean ret = false;

		// The total is the queue size at the start. Requests added later are still taken by the
		// loop.
		monitor.beginTask("Validating references", pendingValidations.size());

		try {
			while (!monitor.isCanceled()) {
				// get out the element lazily
				ValidationRequest request;
				synchronized (pendingValidations) {
					if (pendingValidations.isEmpty()) {
						// true only when the queue is drained. On cancel, the remaining requests
						// stay queued.
						ret = true;
						break;
					}
					Iterator<ValidationRequest> iterator = pendingValidations.values().iterator();
					request = iterator.next();
					// The request is removed before it is processed, so a new request for the same
					// project made meanwhile is queued again.
					iterator.remove();
				}
				// Requests for projects closed since queuing are dropped.
				if (request.project.isOpen()) {
					// link the external class folders of the project before validating
					linkExternalFolders(request.project);

					ModuleModel model = getModuleModel(request.project.getName());
					if (model != null && !model.isDisposed()) {
						model.validateReferences(request.fullValidation);
					} else {
						// without a module model, the java project does the validation
						JavaProject javaProject = JavaManager.getInstance().getJavaProject(request.project);
						if (javaProject != null) {
							javaProject.doValidateReferences(request.fullValidation);
						}
					}
				}
				monitor.worked(1);
			}
		} finally {
			monitor.done();
		}
		return ret;
	}
	
	private static void linkExternalFolders(IProject project) {
		// nothing is done while the workspace tree is locked
		if (ResourcesPlugin.getWorkspace().isTreeLocked()) {
			return;
		}

		IClasspathEntry[] resolvedClasspath;
		try {
			// Entries that cannot be resolved are skipped, not reported. Any Java model failure
			// leaves the folders unlinked.
			resolvedClasspath = JavaCore.create(project).getResolvedClasspath(true);
		} catch (JavaModelException e) {
			return;
		}

		ExternalFoldersManager manager = ExternalFoldersManager.getExternalFoldersManager();

		IPath path;
		for (IClasspathEntry cp : resolvedClasspath) {
			path = cp.getPath();
			if (cp.getEntryKind() == IClasspathEntry.CPE_LIBRARY &&
				ExternalFoldersManager.isExternalFolderPath(path) && 
				path.toFile().isDirectory()) // only external class folders are linked
			{
				IFolder linkedFolder = manager.getFolder(path);
				// A link is created only for external class folders that are not yet linked. A
				// failure is only logged.
				if (linkedFolder == null || !linkedFolder.exists()) {
					try {
						manager.createLinkFolder(path, false, null);
					} catch (CoreException e) {
						ILog.WARNING(ProjectManager.class, "Failed linking the external class folder '" + path.toOSString() +  "' of project '" + project.getName() + "' in JDT", e);
					}
				}
			}
		}
	}

	private void loadJavaProjectState(final IProject project) {
		Job job = new Job("Load Java project '" + project.getName() + "' state") {
			@Override
			public boolean belongsTo(Object family) {
				if (PROJECT_JOBS.equals(family) ||
					project.equals(family)) {
					return true;
				}
				return false;
			}
			
			protected IStatus run(IProgressMonitor monitor) {
				monitor.beginTask("Loading Java project state", 1);
				// The load is bracketed as a build so reference validation waits until it ends.
				ProjectManager.this.onBuildStart(project);
				try {
					JavaManager.getInstance().onOpen(project, monitor);
				} catch (Throwable e) {
					return new org.eclipse.core.runtime.Status(IStatus.ERROR, "com.zaltenex", "Load Java project '" + project.getName() + "' state failed", e);
				} finally {
					ProjectManager.this.onBuildEnd(project);
					monitor.done();
				}
				return Status.OK_STATUS;
			}
		};
		// will start only after the completion of static start-up job
		StartupJobRescheduler rescheduler = StartupJobRescheduler.getRunnningInstance();
		if (rescheduler != null) {
			rescheduler.addExceptionJob(job);
		}
		job.setRule(ResourcesPlugin.getWorkspace().getRuleFactory().buildRule());
		job.setPriority(Job.INTERACTIVE);
		job.setUser(true);
		job.schedule();
	}

	/**
	 * Schedules the loading of a renamed project that was already registered, on the workspace build rule.
	 */
	private void scheduleRenameLoad(final ProjectEntry entry) {
		Job job = new Job("Load IIZI Module project '" + entry.project.getName() + "' for rename operations") {
			@Override
			public boolean belongsTo(Object family) {
				if (PROJECT_JOBS.equals(family) ||
					entry.project.equals(family)) {
					return true;
				}
				return false;
			}
			protected IStatus run(IProgressMonitor monitor) {
				return loadForRename(entry, monitor);
			}
		};
		// clears the reopeningRenamed flag when the job is done
		job.addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				// The flag is also cleared if the job ends without running or fails.
				reopeningRenamed = false;
			}
		});
		scheduleJob(job, true);
	}
	
	/**
	 * Renaming needs to be done without live editing in a delta.
	 * @param project - the renamed project
	 */
	private void scheduleRenameReload(final IProject project) {
		Job job = new Job("Load IIZI Module project '" + project.getName() + "' for rename operations") {
			@Override
			public boolean belongsTo(Object family) {
				if (PROJECT_JOBS.equals(family) ||
					project.equals(family)) {
					return true;
				}
				return false;
			}
			// The loop ends only after 2 seconds in a row with no manual or auto build job. Each
			// join restarts the timer, so a build ending at 1.5 s pushes the earliest exit to 3.5
			// s.
			protected IStatus run(IProgressMonitor monitor) {
				// wait until no build job has been running for 2 seconds
				long startTime = System.nanoTime();
				long timeout = 2000000000L; // 2 seconds in nano seconds
				try {
					while ((System.nanoTime() - startTime) < timeout) {
						// check if cancel is requested
						if (monitor.isCanceled()) {
							// cancel task
							return org.eclipse.core.runtime.Status.CANCEL_STATUS;
						}
						
						// get all build jobs running currently
						if (Job.getJobManager().find(ResourcesPlugin.FAMILY_MANUAL_BUILD).length > 0 ||
							Job.getJobManager().find(ResourcesPlugin.FAMILY_AUTO_BUILD).length > 0) {
							// if build jobs exist, wait them to finish
							Job.getJobManager().join(ResourcesPlugin.FAMILY_MANUAL_BUILD, monitor);
							Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, monitor);		
							
							// restart timeout
							startTime = System.nanoTime();
						}
						else {
					        Thread.sleep(100);
						}
					}
				}
				catch (InterruptedException ie) {
		            // called if this thread is interrupted in wait/sleep/join
		            Thread.currentThread().interrupt();
					// cancel task
					return org.eclipse.core.runtime.Status.CANCEL_STATUS;
		        }

				// This job is scheduled without a rule, so the build rule is taken only after the
				// wait. The joins above therefore run without holding it.
				ISchedulingRule rule = ResourcesPlugin.getWorkspace().getRuleFactory().buildRule();
				Job.getJobManager().beginRule(rule, monitor);
				try {
					ProjectEntry entry = prepareReopenedProject(project);
					return entry != null ? loadForRename(entry, monitor) : Status.OK_STATUS;
				} finally {
					(Job.getJobManager()).endRule(rule);
				}
			}
		};
		scheduleJob(job, false);
	}
	
	/**
	 * With serialized true the job holds the build rule for its whole run. Otherwise it runs
	 * without a rule.
	 */
	private void scheduleJob(Job renameJob, boolean serialized) {
		// will start only after the completion of static start-up job
		StartupJobRescheduler rescheduler = StartupJobRescheduler.getRunnningInstance();
		if (rescheduler != null) {
			rescheduler.addExceptionJob(renameJob);
		}
		if (serialized) {
			renameJob.setRule(ResourcesPlugin.getWorkspace().getRuleFactory().buildRule());
		}
		renameJob.setPriority(Job.INTERACTIVE);
		renameJob.setUser(true);
		renameJob.schedule();
	}
	
	/**
	 * @return the project entry if loadable
	 */
	private ProjectEntry prepareReopenedProject(final IProject project) {
		String projectName = project.getName();

		synchronized (projects) {
			// The names may already have been used by the rename branch of handleProjectDelta, or
			// the project may have been closed. In those cases null is returned and nothing is
			// loaded.
			if (oldProjectName == null || 
				!projectName.equals(newProjectName) ||
				!project.isOpen() ||
				!project.getFolder("iiziModule").exists()) {
				return null;
			}

			ProjectEntry entry = projects.get(projectName);
			if (entry != null) {
				// complete handling of registered projects
				if (entry.model == null || entry.model.isDisposed() || entry.model.hasCompletedLoading()) {
					return null;
				}
			} else {
				/*
				 * Try to create the ModuleModel
				 */
				ModuleModel model = null;
				try {
					model = ((ModuleNature) project.getNature("com.zaltenex.modulenature")).getModel();
				}
				catch (Exception e) {
					// no model available
				}

				if (model == null) {
					return null;
				} else {
					boolean first = projects.isEmpty();
					if (first) {
						SyncState.start();
					}
					entry = new ProjectEntry(project, model);
					projects.put(projectName, entry);
				}
			}

			// report to log too
			ILog.INFO(this.getClass(), "Reopening project \"" + projectName + "\", renamed from \"" + oldProjectName + "\"");

			entry.renamedFrom = oldProjectName;
			reopeningRenamed = true;
			newProjectName = null;
			oldProjectName = null;

			return entry;
		}
	}

	/**
	 * reopeningRenamed is cleared even when loading fails, and the failure is returned as an error
	 * status.
	 */
	private IStatus loadForRename(ProjectEntry entry, IProgressMonitor monitor) {
		monitor.beginTask("Loading IIZI Module project for rename operations", 1);
		ProjectManager.this.onBuildStart(entry.project);
		try {
			entry.load(monitor, false);
		} catch (Throwable e) {
			return new org.eclipse.core.runtime.Status(IStatus.ERROR, "com.zaltenex", "Load IIZI Module project '" + entry.project.getName() + "' for rename operations failed", e);
		} finally {
			reopeningRenamed = false;
			ProjectManager.this.onBuildEnd(entry.project);
			monitor.done();
		}
		return Status.OK_STATUS;
	}

	private void refactorModuleNames(String newName, String oldName) {
		ModuleModel model;
		boolean versioned = false;
		String[] moduleProjects = getLoadedModuleProjects();
		for (String projectName : moduleProjects) {
			model = getModuleModel(projectName);
			if (model != null) {
				// Logs once, and only if at least one model exists.
				if (!versioned) {
					versioned = true;
					ILog.INFO(this.getClass(), "Refactoring project '" + newName + "' rename from '" + oldName + "'");
				}
				model.refactorNames(newName, oldName);
			}
		}

		recordOperation(RefactoringOperation.PROJECT_RENAME);
	}
	
	void recordOperation(RefactoringOperation operation) {
		requestRefactorCommit(operation.bitValue);
	}
	
	/**
	 * Locks projects, releases it, then locks this. The mask is the union of the bits that the loaded models report
	 * interest in. For example, bits 0b0100 with mask 0b0110 pass the check, but nothing changes
	 * if 0b0100 is already pending.
	 */
	void requestRefactorCommit(int bits) {
		// make sure there is any benefit in doing a refactor
		int mask = 0;
		synchronized (projects) {
			for (ProjectEntry entry : projects.values()) {
				mask |= entry.model.getRefactorBits();
			}
		}
		// only operations that one of the models is interested in warrant a commit
		synchronized (this) {
			if ((bits & mask) != 0) {
				// nothing to do if the bits are already pending
				if ((bits | pendingRefactorBits) != pendingRefactorBits) {
					pendingRefactorBits |= bits;
					// An existing job is not replaced. Its aboutToRun sees the changed bits and delays
					// itself.
					if (commitJob == null) {
						commitJob = new RefactoringCommitJob();
					}
				}
			}
		}
	}
	
	/**
	 * The pending bits are taken and reset under the lock. Requests made after this point start a
	 * new commit job.
	 */
	private void commitRefactoring() {
		int bits;
		synchronized (this) {
			bits = pendingRefactorBits;
			pendingRefactorBits = 0;
			commitJob = null;
		}
		
		ModuleModel model;
		String[] moduleProjects = getLoadedModuleProjects();
		for (String projectName : moduleProjects) {
			model = getModuleModel(projectName);
			if (model != null) {
				model.applyRefactor(bits);
			}
		}
	}

	private class RefactoringCommitJob extends Job {
		private int pendingBits;

		private RefactoringCommitJob() {
			super("Refactoring commit");
			// The constructor records the bits it starts with and schedules itself 1000 ms ahead.
			pendingBits = pendingRefactorBits;
			setPriority(Job.INTERACTIVE);
			// listen for when we get a new pending event
			addJobChangeListener(commitJobListener);
			schedule(1000);
		}

		protected IStatus run(IProgressMonitor monitor) {
			// The commit runs asynchronously on the display thread, and this job returns at once.
			PlatformUI.getWorkbench().getDisplay().asyncExec(commitRunnable);
			return org.eclipse.core.runtime.Status.OK_STATUS;
		}
	}

	private class ReferenceValidationJob extends Job {
		/**
		 * Set by the job's canceling callback and reported through the progress adapter.
		 */
		private boolean cancelled;
		
		private ReferenceValidationJob() {
			super("IIZI Module projects reference validation");
		}
		
		protected void canceling() {
			cancelled = true;
		}
		
		protected IStatus run(IProgressMonitor monitor) {
			PropProgressMonitorAdapter progress = new PropProgressMonitorAdapter(monitor, "Validate references", 1000) {
				public boolean isCanceled() {
					return cancelled;
				}
				public void cancel() {
					cancelled = true;
					ReferenceValidationJob.this.cancel();
				}
			};
			
			boolean ret = ProjectManager.this.validateReferences(monitor, progress);
			return ret ? Status.OK_STATUS : Status.CANCEL_STATUS;
		}
		
		public boolean belongsTo(java.lang.Object family) {
			// The family name matches the job name, so all validation jobs can be found or joined
			// by it.
			if ("IIZI Module projects reference validation".equals(family)) {
				return true;
			}
			return super.belongsTo(family);
		}
	}

	private static class ValidationRequest {
		private IProject project;
		private boolean fullValidation;
	}

	private class ProjectEntry {
		private final IProject project;
		private final ModuleModel model;

		private String renamedFrom;
		
		private ProjectEntry(IProject project, ModuleModel model) {
			this.project = project;
			this.model = model;
		}

		/**
		 * Throws CoreException when there is no model or the model reports missing resources.
		 */
		private void load(IProgressMonitor monitor, boolean checkMappings) throws CoreException {
			String projectName = project.getName();
			if (model == null) {
				throw new CoreException(new org.eclipse.core.runtime.Status(IStatus.INFO, "com.zaltenex", "Project '" + projectName + "' is not of IIZI Module Nature"));
			}
			if(!model.validateProjectResourcePresence()) {
				throw new CoreException(new org.eclipse.core.runtime.Status(IStatus.INFO, "com.zaltenex", "Project '" + projectName + "' is not validating basic presence of its resources"));
			}			
			
			String renamedFrom = this.renamedFrom;
			// A rename disables checkMappings and also makes the model load with its last argument
			// false.
			if (renamedFrom != null) {
				// renaming overrides anything attempted to be checked out from the project mapping
				checkMappings = false;
			}
			
			// The load is bracketed by onBuildStart and onBuildEnd so validations queued meanwhile
			// wait until it ends.
			ProjectManager.this.onBuildStart(project);
			try {
				model.load(monitor, checkMappings, renamedFrom == null);
				if (renamedFrom != null) {
					// After a rename the project is cleaned and fully rebuilt before module names
					// are refactored. If a build throws, renamedFrom stays set on the entry.
					project.build(IncrementalProjectBuilder.CLEAN_BUILD, monitor);
					project.build(IncrementalProjectBuilder.FULL_BUILD, monitor);
					this.renamedFrom = null;
					refactorModuleNames(projectName, renamedFrom);
					model.validateReferences(true);
					reopeningRenamed = false;
				}
			} finally {
				// the reopening is part of the build, whether it comes from a delta or the rename thread
				ProjectManager.this.onBuildEnd(project);
			}

			// Delta and rename loads (checkMappings false) queue validation of all projects and
			// record an open operation. The start-up job records PROJECT_OPEN itself after loading
			// every project.
			if (!checkMappings) {
				ProjectManager.this.triggerReferenceValidationAllProjects();
				// we do have a project open operation
				ProjectManager.this.recordOperation(RefactoringOperation.PROJECT_OPEN);
			}
		}
	}

}
