package com.zaltenex.java;

import com.zaltenex.Startup;
import com.zaltenex.java.classpath.IClasspathChangeListener;
import com.zaltenex.java.parser.IJavaSourceParser;
import com.zaltenex.java.parser.ParsedJavaSource;
import com.zaltenex.java.parser.ParsedJavaSourceContainer;
import com.zaltenex.java.parser.annotation.AnnotationsEngine;
import com.zaltenex.java.parser.type.IzTypeDeclaration;
import com.zaltenex.java.parser.type.TypeEngine;
import com.zaltenex.java.parser.type.TypeFileProcessor;
import com.zaltenex.java.prop.IClassReferenceListener;
import com.zaltenex.project.BuildResource;
import com.zaltenex.project.FileChangesCollection;
import com.zaltenex.project.IFolderFileChangeListener;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.project.refactor.RefactoringOperation;
import com.galvedor.ILog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.compiler.ReconcileContext;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;

/**
 * Singleton tracking the Java projects of the workspace, their source
 * folders, the parsed Java sources, the class files and the unresolved
 * classes, and running the pending refactorings of parsed Java sources.
 */
public class JavaManager extends FileChangesCollection
{
	private static final JavaManager		manager=new JavaManager();
	public static boolean					DEBUG=false;
	
	/**
	 * A concurrent set, so listeners can be added or removed while an event loop iterates over it.
	 */
	private final Set<IFolderFileChangeListener>	folderChangeListeners=ConcurrentHashMap.newKeySet();
	
	private final HashMap<IProject,JavaProject>		javaProjects=new HashMap<>();
	private final HashMap<IPath,ServerPage>			classFiles=new HashMap<>();
	private final HashMap<String,LicenseRegistration>	unresolvedClasses=new HashMap<>();
	private final ArrayList<IJavaSourceParser<?>>	parsers=new ArrayList<>();
	private final HashMap<IFile,ParsedJavaSource>	parsedSources=new HashMap<>();
	
	/**
	 * resReqd is set while refactorings are pending; resSched is set from scheduling until the job
	 * starts. resHoldCnt is the nesting depth of enterRefactorHold calls.
	 */
	private boolean							resReqd,resSched;
	private int								resHoldCnt;
	private final Job						jobResolve=new Job("IIZI refactoring") { protected IStatus run(IProgressMonitor m) { return resolveClasses(m); } };
	/**
	 * Insertion ordered. It is null whenever no refactoring is pending.
	 */
	private LinkedHashSet<ParsedJavaSource>	resPendResolve;
	
	/**
	 * Static initializers run in textual order, so these engines are initialized after the
	 * singleton above has been constructed.
	 */
	static 
	{
		AnnotationsEngine.initialize();
		TypeEngine.initialize();
	}

	/**
	 * Obtain the singleton Java manager object.
	 * 
	 * @return the Java manager singleton (never null)
	 */
	public static JavaManager getInstance()
	{
		return manager;
	}

	private JavaManager()
	{
		super("Java projects",ProjectManager.getInstance());
	}

	/**
	 * Drop the Java project and all of the parsed Java sources of a project
	 * that is being closed.
	 * 
	 * @param p - the project that is being closed now
	 * @see #dispose()
	 */
	public void onClose(IProject p)
	{
		// The entries of the project are detached under the monitor, and dispose() runs only after
		// it is released. The other removal paths follow the same order.
		ArrayList<ParsedJavaSource> al=new ArrayList<>();
		JavaProject	jp;
		synchronized (this)
		{
			jp=javaProjects.remove(p);
			Iterator<HashMap.Entry<IFile,ParsedJavaSource>> it=parsedSources.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry<IFile,ParsedJavaSource> e=it.next();
				if (!p.equals(e.getKey().getProject())) continue;
				ParsedJavaSource pjs=e.getValue();
				pjs.disposeContainer();
				al.add(pjs);
				it.remove();
			}
		}

		for (ParsedJavaSource pjs : al)
		{
			pjs.dispose();
		}
		if (jp!=null) jp.disposeRootContainer();
	}

	/**
	 * Release all of the Java projects and listeners held by this Java manager object.
	 * 
	 * @see #onClose(IProject)
	 */
	public void dispose()
	{
		ArrayList<JavaProject>	al=new ArrayList<>();

		synchronized (this)
		{
			al.addAll(javaProjects.values());
			javaProjects.clear();
			folderChangeListeners.clear();
		}

		for (JavaProject pjs : al)
		{
			pjs.disposeRootContainer();
		}
	}

	/**
	 * Return true if the project requires a full rebuild, i.e. when no
	 * Java project is known for it.
	 * 
	 * @param p - the project
	 * @return true if rebuild is required
	 */	
	public boolean doesJavaProjectNeedRebuild(IProject p)
	{
		JavaProject jp;
		synchronized (this)
		{
			jp=javaProjects.get(p);
		}
		if (jp==null)
		{
			if (DEBUG) System.err.println("Project "+p+" will require full rebuild, no Java project found");
			return true;
		}
		return false;
	}

	/**
	 * Add a parser to the registry of parsers used for new parsed Java sources.
	 * 
	 * @param p - the Java source parser to add
	 * @see #getParserPluginIDs()
	 */
	public void addParser(IJavaSourceParser<?> p)
	{
		parsers.add(p);
	}

	/**
	 * Obtain the array of the known parser plugin IDs.
	 * 
	 * @return the parser plugin IDs array (never null)
	 */
	public String[] getParserPluginIDs()
	{
		int t=parsers.size();
		String[] k=new String[t];
		while (--t>=0) k[t]=parsers.get(t).getID();
		return k;
	}

	/**
	 * Add a listener that will be notified about all of the Java
	 * source folder change events.
	 * 
	 * @param l - the listener to add
	 * @return true if the listener was added
	 * @see #removeJavaResourceChangeListener(IFolderFileChangeListener)
	 */
	public boolean addJavaResourceChangeListener(IFolderFileChangeListener l)
	{
		return folderChangeListeners.add(l);
	}

	/**
	 * Remove a Java resource change listener from this manager.
	 * 
	 * @param l - the Java resource change listener to remove
	 * @return true if the listener was removed
	 * @see #addJavaResourceChangeListener(IFolderFileChangeListener)
	 */
	public boolean removeJavaResourceChangeListener(IFolderFileChangeListener l)
	{
		return folderChangeListeners.remove(l);
	}

	void refreshClasspath(IProject p)
	{
		try
		{
			JavaManager		jam=JavaManager.getInstance();
			JavaProject 	jp=jam.getJavaProject(p);
			if (jp==null) return;

			IJavaProject ijp=JavaHelper.getJavaProject(p);
			IFolder[] fo=JavaHelper.getSourceFolders(ijp);
			// 1) First flush the cache
			jp.saveClasspathAndReset();
			jp.folders=fo;
			setNewFolders(fo);
			// 2) Then report the change
			String add="";
			if (jp.getModuleModel()!=null)
			{
				add=", required projects [";
				Iterator<IProject> iter=jp.getModuleModel().getBuildPathProjects().iterator();
				while (iter.hasNext()) add+=" "+iter.next().getName();
				add=add+"]";
			}
			if (DEBUG) System.err.println("Java classpath changed: "+p.getName()+", source folders = "+Arrays.toString(fo)+add);
			
			for (IFolderFileChangeListener l : folderChangeListeners)
			{
				if (l instanceof IClasspathChangeListener) ((IClasspathChangeListener)l).onClasspathChanged(p);
			}
			ModuleModel mm=ProjectManager.getInstance().getModuleModel(p);
			if (mm!=null)
			{
				// The sync state is inhibited before the clean and rebuild is scheduled.
				SyncState.enterInhibitState();
				mm.scheduleCleanAndRebuild();
			}
			ProjectManager.getInstance().onWorkspaceChange(RefactoringOperation.PROJECT_SETTINGS_CHANGE);
		}
		catch (CoreException e) 
		{
			ILog.SEVERE(getClass(),"onClasspathChanged failed",e);
		}
	}

	/**
	 * Obtain the Java project for this Eclipse project. For an open project
	 * with the Java nature the Java project is created on first use; the Java
	 * project of a project that is no longer open is dropped and disposed.
	 * 
	 * @param p - the Eclipse IProject to get the Java project for
	 * @return the Java project for Eclipse project, may be null if
	 *               project is not an open Java project
	 */
	public JavaProject getJavaProject(IProject p)
	{
		// A project that is no longer open has its Java project removed here and disposed after
		// the monitor is released.
		JavaProject	jp=null,toDispose=null;
		synchronized (this)
		{
			jp=javaProjects.get(p);
			if (p.isOpen())
			{
				try
				{
					// A project without the Java nature, or one whose check throws, gets no Java
					// project, and null is returned.
					if (jp==null && JavaHelper.hasJavaNature(p))
					{
						IJavaProject ijp=JavaHelper.getJavaProject(p);
						jp=new JavaProject(p,JavaHelper.getSourceFolders(ijp));
						javaProjects.put(p,jp);
					}
				}
				catch (CoreException x)
				{
				}
			}
			else
			if (jp!=null)
			{
				javaProjects.remove(p);
				toDispose=jp;
				jp=null;
			}
		}
		if (toDispose!=null) toDispose.disposeRootContainer();
		return jp;
	}

	/**
	 * Obtain the array of all of the registered Java projects; i.e. projects 
	 * that have their {@link #getJavaProject(IProject)} method called before.
	 *
	 * @return the array of registered Java projects
	 * @see #getJavaProject(IProject)
	 */
	public JavaProject[] getPureJavaProjects()
	{
		JavaProject[] jp;
		synchronized (this)
		{
			jp=javaProjects.values().toArray(new JavaProject[javaProjects.size()]);
		}
		return jp;
	}

	/**
	 * Obtain the Java source folders of a project.
	 * 
	 * @param p - the IProject to obtain the Java source folders for
	 * @return the Java source folders, null if the project is not a Java project
	 * @see #getJavaProject(IProject)
	 */
	public IFolder[] getJavaSourceFolders(IProject p)
	{
		JavaProject jp=getJavaProject(p);
		return jp!=null?jp.folders:null;
	}

	/**
	 * True means the delta was handled here. A source folder delta is visited with its project's
	 * folders set as the current ones.
	 */
	public boolean visitResource(IResourceDelta d)
	{
		IResource rs=d.getResource();
		if (rs instanceof IFolder)
		{
			JavaProject jp=getJavaProject(((IFolder)rs).getProject());
			if (jp!=null)
			{
				for (IFolder f : jp.folders) if (f.equals(rs))
				{
					try
					{
						// The visitor is this manager, so the folder list must be set before
						// accept.
						setNewFolders(jp.folders);
						d.accept(this);
						return true;
					}
					catch (CoreException e)
					{
						ILog.SEVERE(JavaManager.class,"Failed visiting project '"+d.getResource().getProject().getName()+"'",e);
					}
				}
			}
		}
		else
		if (rs instanceof IProject)
		{
			JavaProject jp=getJavaProject((IProject)rs);
			if (jp!=null)
			{
				jp.visitDelta(d);
				return true;
			}
		}
		else
		if (rs instanceof IFile)
		{
			String sc=((IFile)rs).getProjectRelativePath().toString();
			if (sc.equals(".classpath"))
			{
				refreshClasspath(((IFile)rs).getProject());
				return true;
			}
		}
		return false;
	}

	/**
	 * Only a .classpath at the project root matches, since the path is project relative. It
	 * refreshes the classpath but is not processed as a file; only .java files are.
	 */
	@Override
	protected boolean isFileProcessed(IFile f)
	{
		String sc=f.getProjectRelativePath().toString();
		if (sc.equals(".classpath"))
		{
			refreshClasspath(f.getProject());
			return false;
		}
		return sc.endsWith(".java");
	}

	@Override
	public void onFileAdded(IFile f) throws CoreException
	{
		if (DEBUG) System.err.println("WS file added: "+f.getFullPath());
		// The sync state is inhibited before the listeners and the class resolution run.
		if (ProjectManager.getInstance().getModuleModel(f.getProject())!=null) SyncState.enterInhibitState();
		for (IFolderFileChangeListener l : folderChangeListeners) l.onFileAdded(f);
		resolveFileClasses(f);
	}

	@Override
	public void onFileChanged(IFile f,int flags) throws CoreException
	{
		if (DEBUG) System.err.println("WS file changed: "+f.getFullPath()+BuildResource.getFlagString(flags));
		// a change carrying only the 0x20000 flag does not inhibit the sync state
		if ((flags&~0x20000)!=0 && ProjectManager.getInstance().getModuleModel(f.getProject())!=null) SyncState.enterInhibitState();
		for (IFolderFileChangeListener l : folderChangeListeners) l.onFileChanged(f,flags);
		resolveFileClasses(f);
	}

	private void resolveFileClasses(IFile f)
	{
		ParsedJavaSource pjs;
		synchronized (this)
		{
			pjs=parsedSources.get(f);
		}
		if (pjs!=null) pjs.resolveClassReferences();

		String s=getFullyQualifiedName(f.getParent());
		// Null when the file's folder is not inside a source folder of a registered Java project.
		if (s==null) return;
		ArrayList<LicenseRegistration> al=new ArrayList<>();
		synchronized (this)
		{
			// An empty package name means the file sits directly in a source folder.
			if (!s.isEmpty())
			{
				if (DEBUG) System.err.println("Attempting to resolve classes in the '"+s+"' package");
				s+=".";
				for (Map.Entry<String,LicenseRegistration> e : unresolvedClasses.entrySet())
				{
					if (e.getKey().startsWith(s)) al.add(e.getValue());
				}
			}
			else //default package, all unresolved classes are candidates
			{
				if (DEBUG) System.err.println("Attempting to resolve classes in the '<default>' package (i.e. all of them)");
				al.addAll(unresolvedClasses.values());
			}
		}
		for (LicenseRegistration r : al)
		{
			r.resolveClassReferences();
			if (DEBUG) System.err.println(" - "+r.getClassName());
		}
	}

	/**
	 * Callback from the {@link ParsedJavaSource} after it has been parsed;
	 * the unresolved classes matching one of its types get their references
	 * renewed.
	 * 
	 * @param sds - the {@link ParsedJavaSource} that is the origin of the event
	 */
	public void onParsed(ParsedJavaSource sds)
	{
		TypeFileProcessor tfr=sds.getTypeFileProcessor();
		if (tfr==null) return;
		ArrayList<LicenseRegistration> al=new ArrayList<>();
		synchronized (this)
		{
			if (unresolvedClasses.isEmpty()) return;
			for (IzTypeDeclaration t : tfr.getTypes())
			{
				// The keys are project name, '|', class name, so this suffix match finds the class
				// under every project, not only the project of this source.
				String s='|'+t.classFQN;
				for (Map.Entry<String,LicenseRegistration> e : unresolvedClasses.entrySet())
				{
					if (e.getKey().endsWith(s)) al.add(e.getValue());
				}
			}
		}
		for (LicenseRegistration r : al)
		{
			if (DEBUG) System.err.println("onParsed '"+sds.getFileName()+"': renewing the references of the unresolved class "+r.getClassName());
			r.triggerSWTChangeEvent();
		}
	}

	@Override
	public void onFileMoved(IFile to, IFile from) throws CoreException
	{
		// A move onto the same file is not reported to listeners.
		if (to.equals(from)) return;
		if (DEBUG) System.err.println("WS file moved: "+to.getFullPath()+" from "+from.getFullPath());
		if (ProjectManager.getInstance().getModuleModel(from.getProject())!=null ||
			ProjectManager.getInstance().getModuleModel(to.getProject())!=null) SyncState.enterInhibitState();
		for (IFolderFileChangeListener l : folderChangeListeners) l.onFileMoved(to,from);
		if (ProjectManager.getInstance().isOnClassPath(to)==null)
		{
			// remove the moved file
			if (DEBUG) System.err.println("WS file moved OUT OF CLASSPATH (thus removed): "+to.getFullPath()+" from "+from.getFullPath());
			ParsedJavaSource pjs=null;
			synchronized (this)
			{
				// Moved to a place outside the classpath, so this is handled as a removal of the
				// original file.
				pjs=parsedSources.remove(from); // from is the original, what was in the workspace before move/rename
				if (pjs!=null) pjs.disposeContainer();
			}
			if (pjs!=null)
			{
				pjs.dispose();
			}
		}
		else
		{
			// auto move compilation unit
			if (DEBUG) System.err.println("WS file moved, inside classpath: "+to.getFullPath()+" from "+from.getFullPath());
			ParsedJavaSource pjsS=null,pjsT=null;
			synchronized (this)
			{
				pjsS=parsedSources.remove(from); // from is the original, what was in the workspace before move/rename
				if (pjsS!=null)
				{
					// The parsed source is re-keyed under the destination file. Any entry that was
					// already stored for the destination is displaced and disposed below.
					pjsT=parsedSources.put(to,pjsS); // to is the destination, what is in the workspace after move/rename
					// pjsT (the destination was already parsed) should not normally happen
					if (pjsT!=null) pjsT.disposeContainer();
				}
			}
			if (pjsT!=null)
			{
				if (DEBUG) System.err.println("Previous parsed file "+to.getFullPath()+" over-moved!");
				pjsT.dispose();
			}
			if (pjsS!=null)
			{
				// move it to the right class compilation unit (name within the java source file)
				String n=to.getName(); //So the file name typically matches the Java class file name
				int k=n.lastIndexOf('.');
				if (k>=0) n=n.substring(0,k);
				
				// Either package name is null when its folder is not inside a source folder of a
				// registered Java project.
				String sb=getFullyQualifiedName(from.getParent());
				String sa=getFullyQualifiedName(to.getParent());

				if (DEBUG) System.err.println("WS file moved, inside classpath: "+to.getFullPath()+" from "+from.getFullPath()+" ----> oldPKG = "+sb+", newPKG = "+sa);
				pjsS.onJavaSourceMoved(to,sb,sa);
			}
		}
	}

	@Override
	public void onFileRemoved(IFile f) throws CoreException
	{
		if (DEBUG) System.err.println("WS file removed: "+f.getFullPath());
		if (ProjectManager.getInstance().getModuleModel(f.getProject())!=null) SyncState.enterInhibitState();
		for (IFolderFileChangeListener l : folderChangeListeners) l.onFileRemoved(f);
		ParsedJavaSource pjs=null;
		synchronized (this)
		{
			pjs=parsedSources.remove(f);
			if (pjs!=null) pjs.disposeContainer();
		}
		if (pjs!=null)
		{
			pjs.dispose();
		}
	}

	/**
	 * Obtain the package name of the provided project resource folder, relative
	 * to the Java source folder of its project that contains it.
	 * <p>
	 * When the project of the container has no registered Java project, or no
	 * source folder contains the container, {@link #getFullyQualifiedName(IPath)}
	 * is used on the full path of the container.
	 * 
	 * @param f - the project folder providing the fully qualified name from the source folder the Java class is hosted in
	 * @return the package name of the provided project resource folder, may be null
	 * @see #getFullyQualifiedName(IPath)
	 */
	public String getFullyQualifiedName(IContainer f)
	{
		// For example, source folder /proj/src and container /proj/src/com/acme give "com.acme";
		// the source folder itself gives "". The first source folder that is a prefix wins.
		IProject p=f.getProject();
		JavaProject jp=javaProjects.get(p);
		if (jp!=null)
		{
			IPath pa=f.getFullPath();
			for (IFolder fb : jp.folders)
			{
				IPath pb=fb.getFullPath();
				if (pb.isPrefixOf(pa)) return pa.removeFirstSegments(pb.segmentCount()).toString().replace('/','.');
			}
		}
		return getFullyQualifiedName(f.getFullPath());
	}

	/**
	 * Obtain the package name of the folder at the provided path (provided
	 * as an IPath - for example IFolder.getFullPath() object).
	 *
	 * @param p - the folder providing the full package name from the source folder the Java class is hosted in
	 * @return the package name, may be null if the path is not inside a source folder of a registered Java project
	 * @see #getFullyQualifiedName(IContainer)
	 */
	public String getFullyQualifiedName(IPath p)
	{
		// The first segment of a full workspace path is the project name. For example,
		// /proj/src/com/acme with source folder /proj/src gives "com.acme".
		String name=p.segment(0);
		IWorkspaceRoot root=ResourcesPlugin.getWorkspace().getRoot();
		IProject pj=root.getProject(name);
		if (pj!=null)
		{
			JavaProject jp=javaProjects.get(pj);
			if (jp!=null)
			{
				for (IFolder f : jp.folders)
				{
					IPath pa=f.getFullPath();
					if (pa.isPrefixOf(p)) return p.removeFirstSegments(pa.segmentCount()).toString().replace('/','.');
				}
				return null; 
			}
		}
		return null;
	}

	@Override
	public void onFolderAdded(IFolder f) throws CoreException
	{
		if (DEBUG) System.err.println("WS folder added: "+f.getFullPath());
		for (IFolderFileChangeListener l : folderChangeListeners) l.onFolderAdded(f);
	}

	@Override
	public void onFolderMoved(IFolder to, IFolder from) throws CoreException
	{
		if (DEBUG) System.err.println("WS folder moved: "+to.getFullPath()+" from "+from.getFullPath());
		for (IFolderFileChangeListener l : folderChangeListeners) l.onFolderMoved(to,from);
	}

	@Override
	public void onFolderRemoved(IFolder f) throws CoreException
	{
		if (DEBUG) System.err.println("WS folder removed: "+f.getFullPath());
		for (IFolderFileChangeListener l : folderChangeListeners) l.onFolderRemoved(f);
	}

	/**
	 * Called when a Module model is opened; attaches the model to the
	 * Java project of its project.
	 * 
	 * @param mm - the Module model that was opened
	 */
	public void onOpen(ModuleModel mm)
	{
		JavaProject jp;
		ArrayList<JavaProject> used=new ArrayList<>();
		synchronized (this)
		{
			// getJavaProject re-enters this monitor, which Java allows. The build is scheduled
			// after the monitor is released.
			jp=getJavaProject(mm.getProject());
			if (jp==null) return;
			jp.setModuleModel(mm);
			// the Java projects on the build path of the module that were not parsed are from now on
			for (IProject p : mm.getBuildPathProjects()) if (javaProjects.get(p) instanceof JavaProject b && !b.isParsingRequired()) used.add(b);
		}
		scheduleFullBuild(jp,mm,null);
		for (JavaProject b : used)
		{
			b.saveClasspathAndReset();
			scheduleFullBuild(b,null,null);
		}
	}

	/**
	 * Load the Java state of the Java project belonging to a Module model.
	 * 
	 * @param m - the module all the Java stuff belongs to
	 * @param pm - the progress monitor
	 */	
	public void loadJavaState(ModuleModel m,IProgressMonitor pm)
	{
		JavaProject jp=getJavaProject(m.getProject());
		if (jp!=null)
		{
			assert jp.getModuleModel()==m : "No Module model in project";
			scheduleFullBuild(jp,m,pm);
		}
	}

	/**
	 * Called when a project without the IIZI nature is opened; for a Java
	 * project a full build is scheduled.
	 * 
	 * @param p - the project that is opened
	 * @param m - the caller site might have a progress monitor
	 */
	public void onOpen(IProject p,IProgressMonitor m)
	{
		assert !ProjectManager.getInstance().isRegistered(p) : "Project has IIZI Nature";
		try
		{
			boolean b=JavaHelper.hasJavaNature(p);
			if (!b) return;

			JavaProject jp=getJavaProject(p);
			if (jp!=null) scheduleFullBuild(jp,null,m);
		}
		catch (CoreException e)
		{
			// no java nature
		}
	}

	private void scheduleFullBuild(JavaProject javaProject,ModuleModel m,IProgressMonitor pm)
	{
		final IProject p=javaProject.getProject();
		// Projects registered with the project manager are not built from here.
		if (ProjectManager.getInstance().isRegistered(p)) return;
		Job build=new Job("Rebuild project '"+p.getName()+"'")
		{
			// The job joins the manual build family, so it is found by code that waits on or
			// cancels that family.
			@Override
			public boolean belongsTo(Object family)
			{
				return ResourcesPlugin.FAMILY_MANUAL_BUILD.equals(family);
			}

			@Override
			protected IStatus run(IProgressMonitor m)
			{
				if (JavaManager.DEBUG) System.err.println("JavaManager: full build starting, project '"+p.getName()+"'");
				// The 100 units of the task are passed whole to the build through the sub monitor.
				m.beginTask("Rebuilding project",100); 
				try
				{
					int k=IncrementalProjectBuilder.FULL_BUILD;
					p.build(k,SubMonitor.convert(m,100));
				}
				catch (CoreException e)
				{
					return new Status(IStatus.ERROR,"com.zaltenex","Rebuild project '"+p.getName()+"' failed",e);
				}
				finally
				{
					m.done();
					if (JavaManager.DEBUG) System.err.println("JavaManager: full build completed, project '"+p.getName()+"'");
				}
				return Status.OK_STATUS;
			}
		};
		ISchedulingRule rule=ResourcesPlugin.getWorkspace().getRuleFactory().buildRule();
		build.setRule(rule);
		build.setPriority(Job.BUILD);
		// When this returns true the method does not schedule itself; scheduling is left to the
		// runnable handed over.
		if (Startup.isStartingUp(()->{ build.schedule(); })) return;
		build.schedule();
	}

	/**
	 * An existing entry is returned as it is, whether or not it is valid. Only a file with no
	 * entry gets a new parsed source. Without an explicit model, the module model of the Java
	 * project is used.
	 */
	ParsedJavaSource processJavaFile(IFile p,ModuleModel m,boolean useThread)
	{
		synchronized (this)
		{
			JavaProject jp=getJavaProject(p.getProject());
			if (jp==null) return null;
			if (m==null) m=jp.getModuleModel();
			if (DEBUG) System.err.println("processJavaFile '"+p.getFullPath()+"', Module = "+(m!=null));
	
			ParsedJavaSource sds=parsedSources.get(p);
	
			if (sds!=null) //it was already processed, return last value
			{
				if (sds.isValid())
				{
					if (DEBUG) System.err.println("processJavaFile '"+p.getFullPath()+"', previously valid, now recompiled");
				}
				else	
				{
					if (DEBUG) System.err.println("processJavaFile '"+p.getFullPath()+"', previously processed but not valid, now recompiled");
				}
			}
			else //not yet there, parse and insert into map
			{
				if (DEBUG) System.err.println("processJavaFile '"+p.getFullPath()+"', adding NEW parsing");
				ParsedJavaSourceContainer cont=jp.getJavaRootContainer().getContainer(p);
				sds=new ParsedJavaSource(p,m,cont,parsers);
				parsedSources.put(p,sds);
				// A new source with no processors is still stored, so the warning is logged once
				// per file.
				if (sds.getJavaSourceFileProcessors()==null) ILog.WARNING(JavaManager.class,"Parser support for Java file '"+p.getFullPath()+"' not found");
			}
	
			return sds;
		}
	}
	
	void reconcile(ReconcileContext ctx)
	{
		// A reconcile without a delta changed nothing, so there is nothing to pass on.
		if (ctx.getDelta()==null) return;
		try
		{
			IResource p=ctx.getWorkingCopy().getUnderlyingResource();
			if (DEBUG) System.err.println("JavaManager: reconcile: '"+p.getFullPath()+"', thread = "+Thread.currentThread());
			
			ParsedJavaSource sds;
			synchronized(this)
			{
				sds=parsedSources.get(p);
			}
	
			if (sds!=null) sds.reconcile(ctx);
			else if (DEBUG) System.err.println("JavaManager.reconcile, file not found: "+ctx.getWorkingCopy().getResource());
		}
		catch(JavaModelException e)
		{
			if (DEBUG) System.err.println("JavaManager.reconcile, error: "+e);
			// ignore
		}
	}

	JavaSource.Type getSourceType(ModuleModel m,String className)
	{
		try
		{
			IJavaProject p=m.getJavaProject();
			IType t=p.findType(className);
			if (t!=null)
			{
				IResource js=t.getUnderlyingResource();
				if (js instanceof IFile) return JavaSource.Type.PARSED;
				if (JavaHelper.getClassFile(t)!=null) return JavaSource.Type.BINARY;
				ILog.INFO(JavaManager.class,"getCurrentJavaSourceType: Class "+className+" not in either SOURCE or BINARY, but found as UNRESOLVED",t);
			}
		}
		catch (JavaModelException e)
		{
		}
		// Also returned when the Java model lookup throws.
		return JavaSource.Type.UNRESOLVED;
	}

	/**
	 * The lookup order is: the parsed source of the type's file, then the class file, then an
	 * unresolved entry. A source file that has not been parsed yet falls through to the class file
	 * check.
	 */
	JavaClass findClass(ModuleModel m,String className,IClassReferenceListener rl)
	{
		try
		{
			IJavaProject p=m.getJavaProject();
			IType t=p.findType(className);
			if (t!=null)
			{
				IResource js=t.getUnderlyingResource();
				if (js instanceof IFile)
				{
					ParsedJavaSource sds;
					synchronized (this)
					{
						sds=parsedSources.get(js);
					}
					if (sds!=null)
					{
						if (DEBUG) System.err.println("==> findClass "+className+" found CACHED & PARSED for project "+m.getProject().getName()+" in Java source file "+js.getFullPath());
						return sds.getClass(className,t,rl);
					}
				}
				IClassFile clz=JavaHelper.getClassFile(t);
				if (clz!=null)
				{
					IPath path=clz.getPath();
					ServerPage sp;
					synchronized (this)
					{
						// One ServerPage is cached per class file path and shared by every lookup
						// that resolves to that path.
						sp=classFiles.get(path);
						if (sp==null)
						{
							if (DEBUG) System.err.println("==> findClass "+className+" found for project "+m.getProject().getName()+" in classpath at "+path);
							sp=new ServerPage(path);
							classFiles.put(path,sp);
						}
						else
						{
							if (DEBUG) System.err.println("==> findClass "+className+" found CACHED for project "+m.getProject().getName()+" in classpath at "+path);
						}
					}
					return sp.getClass(className,t,rl);
				}
				if (DEBUG) ILog.INFO(JavaManager.class,"Class "+className+" not in either SOURCE or BINARY, adding as UNRESOLVED",t);
			}
		}
		catch (JavaModelException e)
		{
		}

		// Unresolved classes are keyed as project name, '|', class name, so each project has its
		// own unresolved entry per class.
		String s=m.getProject().getName()+'|'+className;
		LicenseRegistration lr;
		synchronized (this)
		{
			lr=unresolvedClasses.get(s);
			if (lr==null)
			{				
				lr=new LicenseRegistration(m,className);
				unresolvedClasses.put(s,lr);
			}
		}
		return lr.getClass(className,null,rl);
	}

	/**
	 * This undoes the caching done by findClass and processJavaFile for the given kind of source.
	 * A missing unresolved or class file entry is logged as severe.
	 */
	void removeCachedSource(JavaSource js)
	{
		synchronized (this)
		{
			switch (js.getType())
			{
				case UNRESOLVED:
					LicenseRegistration lr=(LicenseRegistration)js;
					String s=lr.getKey();
					LicenseRegistration lc=unresolvedClasses.remove(s);
					if (lc==null) ILog.SEVERE(JavaManager.class,"Unresolved Java class "+s+" in project "+js.getModel().getProject().getName()+" not found in unresolvedClasses table");
					break;
				case BINARY:
					IPath path=((ServerPage)js).getPath();
					ServerPage sp=classFiles.remove(path);
					if (sp==null) ILog.SEVERE(JavaManager.class,"Classpath item '"+path+"' not found in classFiles table");
					break;
				case PARSED:
					((ParsedJavaSource)js).disposeContainer();
					parsedSources.remove(js.getSourceFile());
					break;
			}
		}
	}
	
	/**
	 * Obtain all Java source files that are known to the manager, that
	 * are valid and for which a type file processor has been generated.
	 * 
	 * @return the list of parsed java source files
	 */
	public ArrayList<ParsedJavaSource> getAllParsedSources()
	{
		ArrayList<ParsedJavaSource>	al=new ArrayList<>();
		
		ParsedJavaSource[] sa;
		synchronized (this)
		{
			// A snapshot is taken under the monitor. The validity checks run on it after the
			// monitor is released.
			sa=parsedSources.values().toArray(new ParsedJavaSource[parsedSources.size()]);
		}

		for (ParsedJavaSource p : sa)
		{
			if (p.isValid() && p.getTypeFileProcessor()!=null) al.add(p);
		}
		
		return al;
	}

	/**
	 * Notification of a refactored compilation unit; only traced in debug mode.
	 *
	 * @param oldPackage - the old path
	 * @param newPackage - the new path
	 */
	public void onRefactoringChange(IPath oldPackage, IPath newPackage)
	{
		if (DEBUG) System.err.println("onRefactoringChange --- Performed refactor compilation unit: "+oldPackage+" -> "+newPackage);
	}

	/**
	 * Notification that an element has been renamed by a refactor operation.
	 * The change is passed on to the parsed Java source of the file, or, when
	 * that is not known, to the parsed Java source where the class is found.
	 * 
	 * @param p - the compilation unit java source file
	 * @param sv - the class of the refactored element, may be null
	 * @param oldName - the old name of the refactored element
	 * @param newName - the new name for the refactored element
	 */
	public void onRefactoringChange(IFile p,String sv,String oldName,String newName)
	{
		if (DEBUG) System.err.println("onRefactoringChange --- Performed refactor: "+oldName+" -> "+newName+" in class "+sv);
		
		ParsedJavaSource sds;
		synchronized (this)
		{
			sds=parsedSources.get(p);
		}
		// When the file is not known, the class, or the old name when no class is given, is
		// searched for.
		if (sds==null) sds=findParsedSource(p.getProject(),sv!=null?sv:oldName);
		if (sds!=null) sds.onRefactoringChange(sv,oldName,newName);
		else if (DEBUG) System.err.println("JavaManager.onRefactoringChange: file not found!");
	}

	private ParsedJavaSource findParsedSource(IProject p,String sv)
	{
		ArrayList<IJavaProject> al=new ArrayList<>();
		// The given project is searched first, then every loaded module project not already
		// listed. The first parsed source found wins.
		if (p!=null && p.isAccessible()) al.add(JavaCore.create(p));
		for (String name : ProjectManager.getInstance().getLoadedModuleProjects())
		{
			ModuleModel mm=ProjectManager.getInstance().getModuleModel(name);
			IJavaProject jpx=mm!=null?mm.getJavaProject():null;
			if (jpx!=null && !al.contains(jpx)) al.add(jpx);
		}
		for (IJavaProject jp : al)
		{
			try
			{
				IType type=jp.findType(sv);
				IResource r=type!=null?type.getResource():null;			
				if (r==null) continue;
				ParsedJavaSource sds=getParsedJavaSource(r);
				if (sds==null) continue;
				return sds;
			}
			catch (JavaModelException e)
			{
			}
		}
		return null;
	}
	
	/**
	 * Clean the project: drop its parsed Java sources (and those of files no
	 * longer accessible), clean the parsers and trigger reference validation.
	 * 
	 * @param jp - the project to clean
	 */
	public void clean(IJavaProject jp)
	{
		IProject p=jp.getProject();
		
		if (DEBUG) System.err.println("BUILDER: CLEAN PROJECT '"+p.getName()+"'");
		
		ModuleModel mm=ProjectManager.getInstance().getModuleModel(p);
		if (mm!=null) mm.cleanRebuildPropertyMarkers();
		
		ArrayList<ParsedJavaSource> al=new ArrayList<>();
		
		synchronized (this)
		{
			Iterator<Map.Entry<IFile,ParsedJavaSource>> it=parsedSources.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry<IFile,ParsedJavaSource> e=it.next();
				IFile ifile=e.getKey();
				// Entries of this project are removed, and so are entries of any project whose
				// file is no longer accessible.
				if (ifile.isAccessible() && !ifile.getProject().equals(p)) continue;
				ParsedJavaSource pjs=e.getValue();
				pjs.disposeContainer();
				al.add(pjs);
				it.remove();
			}
		}

		for (ParsedJavaSource pjs : al)
		{
			pjs.dispose();
		}

		// Runs after the parsed sources are gone, and reference validation is triggered last.
		for (IJavaSourceParser<?> jp2 : parsers) jp2.cleanProject(p,jp);

		ProjectManager.getInstance().triggerReferenceValidation(p,true,false);
	}

	/**
	 * Enter the refactor hold mode, in which pending refactorings are not
	 * run until the refactoring hold mode is released.
	 */
	public synchronized void enterRefactorHold()
	{
		resHoldCnt++;
	}
	
	/**
	 * Release the refactoring hold mode, anyone who called this method must 
	 * first call the {@link #enterRefactorHold()}, e.g.:
	 * 
	 * <pre>
	 *	JavaManager.getInstance().enterRefactorHold();
	 *	try
	 *	{
	 *		// ...
	 *	}
	 *	finally
	 *	{
	 *		JavaManager.getInstance().exitRefactorHold();
	 *	}
	 * </pre>
	 */
	public synchronized void exitRefactorHold()
	{
		assert resHoldCnt>0 : "refactoringHoldNestLevel==0";
		// Only the outermost exit schedules the pending refactorings.
		if (--resHoldCnt==0) scheduleRefactoring();
	}
	
	private void scheduleRefactoring()
	{
		// Callers hold the monitor. The job is scheduled at most once until it starts, never while
		// a hold is active, and only when a refactoring was flagged.
		if (!resReqd || resSched || resHoldCnt>0) return;
		resSched=true;
		jobResolve.schedule();
	}

	/**
	 * Flag that a Java source refactoring is required soon; this is a 
	 * callback from a parsed Java source with a refactoring item to do.
	 * 
	 * @param pjs - the parsed Java source file that has a pending refactoring operation to apply
	 */
	public void flagRefactoringRequired(ParsedJavaSource pjs)
	{
		synchronized (this) 
		{
			if (resPendResolve==null) resPendResolve=new LinkedHashSet<>();
			resPendResolve.add(pjs);
			resReqd=true;
			scheduleRefactoring();
		}
	}
		
	/**
	 * Runs as the refactoring job. All pending entries must still require refactoring before any
	 * change is applied. Otherwise the stale entries are dropped and a fresh run is scheduled, and
	 * nothing is applied in this run.
	 */
	private IStatus resolveClasses(IProgressMonitor m)
	{
		LinkedHashSet<ParsedJavaSource> hs;
		synchronized (this)
		{
			// Cleared first so that a request arriving from now on can schedule the job again
			// while this run is still busy.
			resSched=false;
			// While a hold is active the pending set is kept as it is. exitRefactorHold schedules
			// the job again once the hold count drops to zero.
			if (resHoldCnt>0)
			{
				scheduleRefactoring();
				return Status.OK_STATUS;
			}
			hs=resPendResolve;
			boolean b1=false;
			boolean some=false;
			for (Iterator<ParsedJavaSource> it=hs.iterator();it.hasNext();)
			{
				ParsedJavaSource pjs=it.next();
				if (!pjs.isRefactoringRequired())
				{
					ILog.WARNING(JavaManager.class,"Refactoring about to run, but refactoring request for file '"+pjs.getSourceFile().getFullPath()+"' is no longer required, re-triggering refactor operation");
					b1=true;
					it.remove();
					continue;
				}
				if (!pjs.getSourceFile().isAccessible())
				{
					ILog.WARNING(JavaManager.class,"Refactoring about to run, but refactoring request for file '"+pjs.getSourceFile().getFullPath()+"' is no longer possible, file is not accessible");
					it.remove();
					continue;
				}
				if (pjs.getSourceFile().isReadOnly())
				{
					ILog.WARNING(JavaManager.class,"Refactoring about to run, but refactoring request for file '"+pjs.getSourceFile().getFullPath()+"' is no longer possible, file is read-only");
					it.remove();
					continue;
				}
				some=true;
			}
			// At least one entry no longer required refactoring, so this run applies nothing. An
			// empty set resets the state; a non-empty set gets a new run, which checks the
			// remaining entries again.
			if (b1)
			{
				if (hs.isEmpty())
				{
					ILog.INFO(JavaManager.class,"Refactoring request will not be re-triggered because there are no more operations to perform");
					resReqd=false;
					resPendResolve=null;
				}
				else
				{
					scheduleRefactoring();
				}
				return Status.OK_STATUS;
			}
			// The pending set is taken out and reset under the monitor. Requests flagged while
			// refactor() runs go into a new set and a new run.
			resReqd=false;
			hs=resPendResolve;
			resPendResolve=null;
			// Every entry was dropped as inaccessible or read-only, so there is nothing to
			// refactor.
			if (!some) return Status.OK_STATUS;
		}

		ArrayList<Change> al=new ArrayList<>();
		ISchedulingRule rule=null;
		
		// refactor() is called outside the monitor. A null change means that source has nothing to
		// apply.
		for (ParsedJavaSource pjs : hs)
		{
			Change c=pjs.refactor();
			if (c==null) continue;
			al.add(c);
			// The rule grows by one modify rule per changed file, so the workspace operation locks
			// only those files. MultiRule.combine accepts the initial null.
			rule=MultiRule.combine(rule,ResourcesPlugin.getWorkspace().getRuleFactory().modifyRule(pjs.getSourceFile()));
		}

		if (al.isEmpty())
		{
			if (DEBUG) System.err.println("runRefactoring: no changed from refactoring!");
			return Status.OK_STATUS;
		}
		
		CompositeChange cc=new CompositeChange("IIZI refactoring");
		for (Change c : al) cc.add(c);

		try
		{
			// The changes are validated and performed in one workspace operation. AVOID_UPDATE
			// defers resource change notifications while it runs.
			ResourcesPlugin.getWorkspace().run(pm->
			{
				RefactoringStatus rs=cc.isValid(pm);
				if (rs.isOK())
				{
					Change c=cc.perform(pm);
					// perform returns the undo change. It is not kept, so it is disposed right
					// away.
					if (c!=null) c.dispose();
				}
				else
				{
					ILog.WARNING(JavaManager.class,"Skipping refactoring change(s): "+rs.getMessageMatchingSeverity(rs.getSeverity()));
				}
			},rule,IWorkspace.AVOID_UPDATE,m);
		}
		catch (CoreException e)
		{
			ILog.SEVERE(JavaManager.class,"Failed performing refactoring change(s)",e);
			return new Status(IStatus.ERROR,"com.zaltenex","Failed performing refactoring change(s)",e);
		}
		return Status.OK_STATUS;
	}

	/**
	 * Access the Parsed Java Source object for the resource of an IType object.
	 * 
	 * @param t - the IType to get the IIZI java source structure for
	 * @return the ParsedJavaSource for this java source file, null if not known
	 * @see #getParsedJavaSource(IResource)
	 */
	public ParsedJavaSource getParsedJavaSource(IType t)
	{
		ParsedJavaSource js;
		synchronized (this)
		{
			js=parsedSources.get(t.getResource());
		}
		return js;
	}

	/**
	 * Access the Parsed Java Source object for this Java source file.
	 * Returns null if the source file is not known / parsed.
	 * 
	 * @param r - the resource object
	 * @return the ParsedJavaSource for this java source file
	 * @see #getParsedJavaSource(IType)
	 */
	public ParsedJavaSource getParsedJavaSource(IResource r)
	{
		ParsedJavaSource js;
		synchronized (this)
		{
			js=parsedSources.get(r);
		}
		return js;
	}

	/**
	 * Collect the public or static classes of all parsed Java sources.
	 * 
	 * @return a list of public or static classes
	 * @see #getAvailableMethods(IType, String, String)
	 */
	public List<JavaClass> getPublicOrStaticClasses()
	{
		synchronized (this)
		{
			ArrayList<JavaClass> al=new ArrayList<>();
			// Collection runs under the monitor, so the parsed sources cannot change meanwhile.
			// The same holds for getAvailableMethods.
			for (ParsedJavaSource pjs : parsedSources.values())
			{
				pjs.getPublicOrStaticClasses(al);
			}
			return al;
		}
	}

	/**
	 * Collect the available methods of all parsed Java sources matching
	 * the provided criteria.
	 * 
	 * @param returnType - the return type of the method
	 * @param prefix - the prefix for the method name
	 * @param parameterCount - passed on to each parsed Java source
	 * @return the list of the methods matching the criteria above
	 */
	public List<String> getAvailableMethods(IType returnType,String prefix,String parameterCount)
	{
		synchronized (this)
		{
			ArrayList<String> al=new ArrayList<>();

			for (ParsedJavaSource pjs : parsedSources.values())
			{
				pjs.getAvailableMethods(al,returnType,prefix,parameterCount);
			}
			return al;
		}
	}
}
