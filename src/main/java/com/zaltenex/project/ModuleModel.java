package com.zaltenex.project;

import com.zaltenex.Activator;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.java.JavaManager;
import com.zaltenex.java.JavaRootContainer;
import com.zaltenex.plugin.PluginDescriptor;
import com.zaltenex.project.refactor.RefactoringOperation;
import com.zaltenex.prop.EditorFolderSettingsProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.FolderPropCnr;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.ResourceDesignerProp;
import com.zaltenex.text.KStringInfoProviderAdapter;
import com.galvedor.ILog;
import com.galvedor.event.ProjectNameEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ModuleApp;
import com.galvedor.prop.ModuleProjectSettings;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropValidateException;
import com.galvedor.prop.ReferenceProp;
import com.galvedor.prop.ReferenceString;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

import javax.xml.transform.TransformerException;

/**
 * The model of a module project: the property tree of the files of its module folders
 * (iiziModule/assets, image, text, vs, style, selector, panel), its settings (file .iiziModule) and
 * the results of parsing its Java sources, under one {@link ModuleRootPropCnr}. It follows the
 * changes of the workspace, and refactors the references of its tree after project operations.
 */
public class ModuleModel {
	/** The folder of the module folders. */
	public static final String MODULE_FOLDER="iiziModule";
	/** The file of the module settings, at the project root. */
	public static final String SETTINGS_FILE=".iiziModule";
	/** The file of the settings of a folder of a module folder, in the folder. */
	public static final String FOLDER_SETTINGS_FILE=".iiziFolder";
	private static final Atom APP=Atom.get("app");

	private final IProject project;
	private final ModuleRootPropCnr root;
	private final JavaRootContainer javaPropCnr=new JavaRootContainer();
	private final LinkedHashMap<String,ModuleFolder> folders=new LinkedHashMap<>();
	private final LinkedHashSet<PropCnr> refactoredFiles=new LinkedHashSet<>();
	private volatile ModuleProjectSettings settings;
	private volatile ModuleNature nature;
	private volatile boolean loaded, disposed;
	/** Whether a delta since the last {@link #refresh()} added, removed or changed files of the tree. */
	private boolean treeChanged;
	private List<IProject> buildPathProjects;
	private KStringInfoProviderAdapter infoProvider;

	public ModuleModel(IProject project) {
		this.project=project;
		root=new ModuleRootPropCnr(this);
		root.addProp2(javaPropCnr);
		setSettings(newSettings());
		for (Folder f : Folder.values()) {
			ModuleFolder mf=new ModuleFolder(this,f);
			for (Class<?> c : f.propertyClassList) mf.addAcceptedBaseProperty(c.asSubclass(PropCnr.class));
			folders.put(mf.name,mf);
		}
	}

	/** @return the model of a module project (the nature is created when needed), or null */
	public static ModuleModel from(IProject project) throws CoreException {
		return project.getNature(ModuleNature.NATURE_ID) instanceof ModuleNature n ? n.getModel() : null;
	}

	/**
	 * Create the module folders of a project that are missing.
	 *
	 * @param plugins the descriptors of the plug-in folders to create too, or null
	 */
	public static void createFolders(IProject project,PluginDescriptor[] plugins,IProgressMonitor monitor) throws CoreException {
		ArrayList<String> names=new ArrayList<>();
		for (Folder f : Folder.values()) names.add(f.folderName);
		if (plugins!=null) for (PluginDescriptor p : plugins) names.add(p.directory);
		SubMonitor sm=SubMonitor.convert(monitor,"Creating module folders",names.size());
		for (String n : names) {
			IFolder f=project.getFolder(MODULE_FOLDER+"/"+n);
			if (!f.exists()) Activator.prepareFolder(f,sm.split(1));
			else sm.worked(1);
		}
	}

	void attachNature(ModuleNature nature) {
		this.nature=nature;
	}

	public IProject getProject() {
		return project;
	}

	public IJavaProject getJavaProject() {
		return JavaCore.create(project);
	}

	public ModuleRootPropCnr getRootContainer() {
		return root;
	}

	/** @return the container of the results of parsing the Java sources */
	public JavaRootContainer getJavaPropCnr() {
		return javaPropCnr;
	}

	public ModuleProjectSettings getSettings() {
		return settings;
	}

	public ModuleFolder getModuleFolder(String name) {
		return folders.get(name);
	}

	public ModuleFolder getAssetsModuleFolder() {
		return folders.get(Folder.ASSETS.folderName);
	}

	public ModuleFolder getImageModuleFolder() {
		return folders.get(Folder.IMAGE.folderName);
	}

	public ModuleFolder getTextTableModuleFolder() {
		return folders.get(Folder.TEXT.folderName);
	}

	public ModuleFolder getVirtualSpaceModuleFolder() {
		return folders.get(Folder.VIRTUAL_SPACE.folderName);
	}

	public ModuleFolder getStyleModuleFolder() {
		return folders.get(Folder.STYLE.folderName);
	}

	public ModuleFolder getPanelModuleFolder() {
		return folders.get(Folder.PANEL.folderName);
	}

	public boolean hasCompletedLoading() {
		return loaded;
	}

	public boolean isDisposed() {
		return disposed;
	}

	/** @return whether the tree is intact: not disposed, and every module folder in the root */
	public boolean isValid() {
		if (disposed || root.isDisposed()) return false;
		for (ModuleFolder mf : folders.values()) {
			if (mf.getContainer().getParent()!=root) return false;
		}
		return true;
	}

	/** @return whether the project holds its module folder */
	public boolean validateProjectResourcePresence() {
		return project.getFolder(MODULE_FOLDER).exists();
	}

	// ---------------------------------------------------------------- loading

	/**
	 * Load the settings and the files of the module folders.
	 *
	 * @param checkMappings      whether the missing module folders are created
	 * @param resolveReferences  whether the references of the tree are resolved (false while a
	 *                           rename refactors them first)
	 */
	public void load(IProgressMonitor monitor,boolean checkMappings,boolean resolveReferences) throws CoreException {
		SubMonitor sm=SubMonitor.convert(monitor,"Loading module '"+project.getName()+"'",folders.size()+2);
		if (checkMappings) createFolders(project,null,sm.split(1));
		else sm.worked(1);
		loadSettings();
		for (ModuleFolder mf : folders.values()) {
			loadFolder(mf.getContainer(),mf.getDirectory(),mf);
			sm.worked(1);
		}
		loaded=true;
		JavaManager.getInstance().onOpen(this);
		if (resolveReferences) root.resolveReferences(true);
		PropHelper.queueVerify(root);
		sm.done();
	}

	/** All module projects are loaded: references to other modules are resolved, and the tree is verified again. */
	public void afterStartup() {
		treeChanged=true;
		refresh();
	}

	private static ModuleProjectSettings newSettings() {
		ModuleProjectSettings s=new ModuleProjectSettings(Atom.SETTINGS);
		s.addProp2(new ModuleApp(APP));
		return s;
	}

	private void setSettings(ModuleProjectSettings s) {
		try {
			s.renameProp(Atom.SETTINGS);
		}
		catch (PropException e) {
			throw new IllegalStateException(e.getMessage(),e);
		}
		if (s.getModuleApp()==null) s.addProp2(new ModuleApp(APP));
		root.setProp2(s);
		settings=s;
	}

	private void loadSettings() {
		IFile f=project.getFile(SETTINGS_FILE);
		if (!f.exists()) return;
		try {
			PropCnr p=Activator.loadPropertiesFile(f);
			if (p instanceof ModuleProjectSettings s) {
				if (!s.equalsTree(settings)) setSettings(s);
			}
			else ILog.WARNING(ModuleModel.class,"Module settings "+f.getFullPath()+" hold "+p.getClass().getName());
		}
		catch (CoreException e) {
			ILog.WARNING(ModuleModel.class,"Module settings not loaded",e);
		}
	}

	/**
	 * Save the module settings.
	 *
	 * @return null when saved, else the failure
	 */
	public CoreException flushSettings() {
		try {
			Activator.savePropertiesFile(settings,project.getFile(SETTINGS_FILE),null);
			return null;
		}
		catch (CoreException e) {
			return e;
		}
	}

	private void loadFolder(PropCnr cnr,IFolder dir,ModuleFolder mf) throws CoreException {
		if (!dir.exists()) return;
		loadFolderSettings(cnr,dir.getFile(FOLDER_SETTINGS_FILE));
		for (IResource r : dir.members()) {
			if (r.getName().startsWith(".")) continue;
			if (r instanceof IFolder f) {
				FolderPropCnr sub=new FolderPropCnr(Atom.get(f.getName()),f,mf.isAssets);
				cnr.setProp2(sub);
				loadFolder(sub,f,mf);
			}
			else if (r instanceof IFile f) {
				PropCnr p=loadFile(f,mf);
				if (p!=null) cnr.setProp2(p);
			}
		}
	}

	/** Load the settings of a folder container from its file, unless they are the same. */
	private static void loadFolderSettings(PropCnr cnr,IFile f) {
		if (!f.exists()) return;
		try {
			PropCnr p=Activator.loadPropertiesFile(f);
			if (!(p instanceof EditorFolderSettingsProp s)) {
				ILog.WARNING(ModuleModel.class,"Folder settings "+f.getFullPath()+" hold "+p.getClass().getName());
				return;
			}
			if (cnr.getProp(Atom.SETTINGS) instanceof PropCnr old && old.equalsTree(s)) return;
			s.renameProp(Atom.SETTINGS);
			cnr.setProp2(s);
		}
		catch (CoreException | PropException e) {
			ILog.WARNING(ModuleModel.class,"Folder settings "+f.getFullPath()+" not loaded",e);
		}
	}

	/** @return whether the file is an item of the module folder */
	private static boolean isItem(IFile f,ModuleFolder mf) {
		return !f.getName().startsWith(".") && (mf.extension==null || mf.extension.equals(f.getFileExtension()));
	}

	/** @return the name of the container of a file: the file name for assets, else without the extension */
	private static Atom itemAtom(IResource r,ModuleFolder mf) {
		String n=r.getName();
		return Atom.get(r instanceof IFile && mf.extension!=null ? n.substring(0,n.length()-mf.extension.length()-1) : n);
	}

	/**
	 * @return the file container of the file (a file holds the data container as root, or a file
	 *         container), null when it is not an item or cannot be read
	 */
	private static PropCnr loadFile(IFile f,ModuleFolder mf) {
		if (!isItem(f,mf)) return null;
		try {
			FilePropCnr p;
			if (mf.extension==null) return new FilePropCnr(itemAtom(f,mf),f);
			PropCnr c=Activator.loadPropertiesFile(f);
			if (c instanceof FilePropCnr fc) {
				p=fc;
				p.renameProp(itemAtom(f,mf));
				p.getDesigner().setResource(f,true);
			}
			else {
				p=new FilePropCnr(itemAtom(f,mf),f);
				c.renameProp(Atom.DATA_CONTAINER);
				p.addProp(c);
			}
			return p;
		}
		catch (CoreException | PropException | RuntimeException e) {
			ILog.WARNING(ModuleModel.class,"File "+f.getFullPath()+" not loaded",e);
			return null;
		}
	}

	// ---------------------------------------------------------------- workspace changes

	/** @return the module folder holding the resource (which is below iiziModule/name), or null */
	private ModuleFolder folderOf(IPath relative) {
		return relative.segmentCount()>=2 && MODULE_FOLDER.equals(relative.segment(0)) ? folders.get(relative.segment(1)) : null;
	}

	/** @return the container of the module tree standing for the folder or file, or null */
	private PropCnr findContainer(IPath relative,ModuleFolder mf) {
		PropCnr c=mf.getContainer();
		for (int i=2;c!=null && i<relative.segmentCount();i++) {
			boolean last=i==relative.segmentCount()-1;
			String n=relative.segment(i);
			if (last && mf.extension!=null && n.endsWith("."+mf.extension)) n=n.substring(0,n.length()-mf.extension.length()-1);
			c=c.getProp(n,PropCnr.class);
		}
		return c;
	}

	/**
	 * Follow a change of a resource of the project in the tree.
	 *
	 * @param changedFiles the workspace paths of the files changed in the tree are added
	 * @return whether the children of the resource are to be visited
	 */
	public boolean visitDelta(IResourceDelta delta,HashSet<String> changedFiles) {
		if (disposed) return false;
		IResource r=delta.getResource();
		IPath rel=r.getProjectRelativePath();
		int kind=delta.getKind(), flags=delta.getFlags();
		if (r instanceof IFile && rel.toString().equals(SETTINGS_FILE)) {
			if (kind!=IResourceDelta.REMOVED && (kind==IResourceDelta.ADDED || (flags&IResourceDelta.CONTENT)!=0)) {
				loadSettings();
				treeChanged=true;
				changedFiles.add(r.getFullPath().toString());
			}
			return false;
		}
		if (rel.segmentCount()==0 || (rel.segmentCount()==1 && MODULE_FOLDER.equals(rel.segment(0)))) return true;
		ModuleFolder mf=folderOf(rel);
		if (mf==null) return false;
		if (rel.segmentCount()==2) {
			if (!(r instanceof IFolder fo)) return false;
			if (kind==IResourceDelta.ADDED) mf.getContainer().getDesigner().setResource(fo,mf.isAssets);
			else if (kind==IResourceDelta.REMOVED) for (GProp<?> p : mf.getContainer().getProps()) mf.getContainer().removeProp2(p.getPropAtom());
			return kind!=IResourceDelta.REMOVED;
		}
		if (r instanceof IFile && r.getName().equals(FOLDER_SETTINGS_FILE)) {
			PropCnr c=findContainer(rel.removeLastSegments(1),mf);
			if (c==null) return false;
			if (kind==IResourceDelta.REMOVED) c.removeProp2(Atom.SETTINGS);
			else loadFolderSettings(c,(IFile)r);
			treeChanged=true;
			changedFiles.add(r.getFullPath().toString());
			return false;
		}
		if (r instanceof IFile f && !isItem(f,mf)) return false;
		if (kind!=IResourceDelta.CHANGED || (flags&(IResourceDelta.CONTENT|IResourceDelta.REPLACED))!=0) treeChanged=true;
		try {
			switch (kind) {
			case IResourceDelta.ADDED:
				onAdded(r,rel,mf,(flags&IResourceDelta.MOVED_FROM)!=0 ? delta.getMovedFromPath() : null);
				break;
			case IResourceDelta.REMOVED:
				if ((flags&IResourceDelta.MOVED_TO)!=0 && isTracked(delta.getMovedToPath(),r instanceof IFile)) return false;
				PropCnr c=findContainer(rel,mf);
				if (c!=null && c.getParent()!=null) c.getParent().removeProp2(c.getPropAtom());
				return false;
			case IResourceDelta.CHANGED:
				if (r instanceof IFile f && (flags&(IResourceDelta.CONTENT|IResourceDelta.REPLACED))!=0) reload(f,rel,mf);
				break;
			default:
				break;
			}
		}
		catch (PropException e) {
			ILog.WARNING(ModuleModel.class,"Change of "+r.getFullPath()+" not followed",e);
		}
		changedFiles.add(r.getFullPath().toString());
		return r instanceof IFolder;
	}

	/** @return whether the workspace path is below the module folders of this project */
	private boolean isInModule(IPath path) {
		return project.getFolder(MODULE_FOLDER).getFullPath().isPrefixOf(path);
	}

	/** @return whether a resource moved to the path is in the tree, so the move is followed from there */
	private boolean isTracked(IPath path,boolean file) {
		if (!isInModule(path)) return false;
		IPath rel=path.removeFirstSegments(1);
		ModuleFolder mf=folderOf(rel);
		return mf!=null && rel.segmentCount()>2 && (!file || ((mf.extension==null || mf.extension.equals(rel.getFileExtension())) && !rel.lastSegment().startsWith(".")));
	}

	private void onAdded(IResource r,IPath rel,ModuleFolder mf,IPath movedFrom) throws PropException {
		PropCnr parent=findContainer(rel.removeLastSegments(1),mf);
		if (parent==null) return;
		Atom atom=itemAtom(r,mf);
		PropCnr c=parent.getProp(atom,PropCnr.class);
		if (c==null && movedFrom!=null && isInModule(movedFrom)) {
			IPath oldRel=movedFrom.removeFirstSegments(1);
			ModuleFolder omf=folderOf(oldRel);
			PropCnr old=omf!=null ? findContainer(oldRel,omf) : null;
			if (old!=null && old.getParent()!=null) {
				parent.moveProp(old,atom,-1);
				c=old;
			}
		}
		if (c!=null) bind(c,r,mf);
		else if (r instanceof IFolder f) parent.setProp2(new FolderPropCnr(atom,f,mf.isAssets));
		else {
			PropCnr p=loadFile((IFile)r,mf);
			if (p!=null) parent.setProp2(p);
		}
	}

	/** The container (and its subtree) stands for the resource now (after a move). */
	private static void bind(PropCnr c,IResource r,ModuleFolder mf) {
		if (c instanceof FolderPropCnr fc && r instanceof IFolder f) {
			fc.getDesigner().setResource(f,mf.isAssets);
			for (GProp<?> p : fc.getProps()) {
				if (p instanceof PropCnr cp && p instanceof IPropDesigner d && d.getDesigner().getIResource()!=null) {
					IResource child=d.getDesigner().getIResource();
					bind(cp,child instanceof IFolder ? f.getFolder(child.getName()) : f.getFile(child.getName()),mf);
				}
			}
		}
		else if (c instanceof FilePropCnr fp && r instanceof IFile f) fp.getDesigner().setResource(f,true);
	}

	/** The data container of the module's file is loaded again when it differs from the file (changes discarded). */
	public void reload(IFile f) throws PropException {
		IPath rel=f.getProjectRelativePath();
		ModuleFolder mf=folderOf(rel);
		if (mf!=null) reload(f,rel,mf);
	}

	/**
	 * The file changed: its data container is replaced when it differs from the tree, unless the
	 * tree was saved to it.
	 */
	private void reload(IFile f,IPath rel,ModuleFolder mf) throws PropException {
		if (mf.extension==null || !(findContainer(rel,mf) instanceof FilePropCnr fp) || fp.getParent()==null) return;
		PropCnr old=fp.getDataContainer();
		if (old!=null) try (InputStream in=f.getContents(true)) {
			if (Arrays.equals(in.readAllBytes(),Activator.createInputData(old))) return;
		}
		catch (IOException | TransformerException | CoreException e) {
			ILog.FINEST(ModuleModel.class,"Changed file "+f.getFullPath()+" not compared",e);
		}
		PropCnr c;
		try {
			c=Activator.loadPropertiesFile(f);
		}
		catch (CoreException e) {
			ILog.WARNING(ModuleModel.class,"Changed file "+f.getFullPath()+" not loaded",e);
			return;
		}
		if (c instanceof FilePropCnr n) {
			if (old!=null && n.getDataContainer()!=null && old.equalsTree(n.getDataContainer())) return;
			n.renameProp(fp.getPropAtom());
			n.getDesigner().setResource(f,true);
			fp.getParent().setProp2(n);
		}
		else if (old==null || !old.equalsTree(c)) {
			c.renameProp(Atom.DATA_CONTAINER);
			fp.setProp2(c);
		}
	}

	/**
	 * The workspace changes of a delta are in the tree: references that may now resolve are resolved, and the tree
	 * is verified again (soon) when files were added, removed or changed (not for markers alone).
	 */
	public void refresh() {
		if (disposed) return;
		root.resolveReferences(false);
		if (treeChanged) PropHelper.queueVerify(root);
		treeChanged=false;
	}

	// ---------------------------------------------------------------- references and refactoring

	/**
	 * Validate the references of the tree.
	 *
	 * @param fullValidation true to check resolved references again
	 */
	public void validateReferences(boolean fullValidation) {
		if (!disposed) ProjectRootPropCnr.doValidateReferences(root,fullValidation);
	}

	/** @return the bits of the operations after which the model refactors its references */
	public int getRefactorBits() {
		int bits=0;
		for (RefactoringOperation o : RefactoringOperation.values()) bits|=o.bitValue;
		return bits;
	}

	/**
	 * Refactor after the operations of the bits (on the UI thread): the references are resolved
	 * again, and the files changed by a project rename, a Java refactoring or a palette colour rename
	 * are saved unless an editor has them open.
	 */
	public void applyRefactor(int bits) {
		if (disposed || (bits&getRefactorBits())==0) return;
		root.resolveReferences(true);
		ArrayList<PropCnr> files;
		synchronized (refactoredFiles) {
			files=new ArrayList<>(refactoredFiles);
			refactoredFiles.clear();
		}
		for (PropCnr p : files) {
			if (p.isDisposed() || !(p instanceof FilePropCnr fp) || !fp.getAttachedEditors().isEmpty() || fp.getDataContainer()==null) continue;
			IResource f=fp.getDesigner().getIResource();
			try {
				if (f instanceof IFile file) Activator.savePropertiesFile(fp.getDataContainer(),file,null);
			}
			catch (CoreException e) {
				ILog.WARNING(ModuleModel.class,"Refactored file "+f.getFullPath()+" not saved",e);
			}
		}
	}

	/**
	 * A module project was renamed: annotations and references "oldName:..." of the tree now name
	 * newName. Changed files are saved by {@link #applyRefactor(int)}.
	 */
	public void refactorNames(String newName,String oldName) {
		if (!disposed) refactorNames(root,newName,oldName);
	}

	private void refactorNames(GProp<?> p,String newName,String oldName) {
		p.onEventSelf(new ProjectNameEvent(p,oldName,newName));
		if (p instanceof ReferenceProp r) {
			String ref=r.getReference();
			if (ref!=null && ref.startsWith(oldName+':')) {
				try {
					r.setPropValue(new ReferenceString(newName+ref.substring(oldName.length())));
					PropCnr file=r.getParent(FilePropCnr.class);
					if (file!=null) synchronized (refactoredFiles) {
						refactoredFiles.add(file);
					}
				}
				catch (PropValidateException e) {
					ILog.WARNING(ModuleModel.class,"Reference "+ref+" not renamed",e);
				}
			}
		}
		if (p instanceof PropCnr c) for (GProp<?> x : c.getProps()) refactorNames(x,newName,oldName);
	}

	/** A Java refactoring (a rename) or a colour rename changed the property: its file is saved by {@link #applyRefactor(int)}. */
	public void onJavaRefactored(GProp<?> p) {
		PropCnr file=p.getParent(FilePropCnr.class);
		if (file==null || disposed) return;
		synchronized (refactoredFiles) {
			refactoredFiles.add(file);
		}
		ProjectManager.getInstance().recordOperation(RefactoringOperation.JAVA_REFACTOR);
	}

	/** The project is cleaned: the problem markers of the properties are made again. */
	public void cleanRebuildPropertyMarkers() {
		cleanRebuildPropertyMarkers(root);
	}

	private static void cleanRebuildPropertyMarkers(PropCnr c) {
		for (GProp<?> p : c.getProps()) {
			if (p instanceof IPropDesigner d && d.getDesigner() instanceof ResourceDesignerProp rd) rd.onPropErrorChanged();
			if (p instanceof FolderPropCnr f) cleanRebuildPropertyMarkers(f);
		}
	}

	// ---------------------------------------------------------------- class path

	/** @return the projects the Java project of the module requires */
	public synchronized List<IProject> getBuildPathProjects() {
		if (buildPathProjects==null) {
			ArrayList<IProject> al=new ArrayList<>();
			try {
				for (String n : getJavaProject().getRequiredProjectNames()) al.add(ResourcesPlugin.getWorkspace().getRoot().getProject(n));
			}
			catch (JavaModelException e) {
				ILog.FINEST(ModuleModel.class,"No build path of "+project.getName(),e);
			}
			buildPathProjects=al;
		}
		return buildPathProjects;
	}

	/** The class path changed: what is derived from it is computed again. */
	public synchronized void saveClasspath() {
		buildPathProjects=null;
	}

	/** @return the names of the module projects the module depends on (on its build path) */
	public String[] getModuleNameReferences() {
		ArrayList<String> al=new ArrayList<>();
		for (IProject p : getBuildPathProjects()) {
			if (ProjectManager.getInstance().isRegistered(p)) al.add(p.getName());
		}
		return al.toArray(new String[al.size()]);
	}

	/** @return whether the resource is on the class path of the module (its project's or a required project's) */
	public boolean isOnClassPath(IResource resource) {
		IProject p=resource.getProject();
		if (p==null || !p.isAccessible() || (!p.equals(project) && !getBuildPathProjects().contains(p))) return false;
		return JavaCore.create(p).isOnClasspath(resource);
	}

	/** Schedule a clean build and a full build of the project. */
	public void scheduleCleanAndRebuild() {
		Job job=new Job("Clean and rebuild project '"+project.getName()+"'") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				SubMonitor sm=SubMonitor.convert(monitor,2);
				try {
					project.build(IncrementalProjectBuilder.CLEAN_BUILD,sm.split(1));
					project.build(IncrementalProjectBuilder.FULL_BUILD,sm.split(1));
					return Status.OK_STATUS;
				}
				catch (CoreException e) {
					return new Status(IStatus.ERROR,Activator.PLUGIN_ID,"Clean and rebuild of '"+project.getName()+"' failed",e);
				}
			}

			@Override
			public boolean belongsTo(Object family) {
				return ResourcesPlugin.FAMILY_MANUAL_BUILD.equals(family) || project.equals(family);
			}
		};
		job.setRule(ResourcesPlugin.getWorkspace().getRuleFactory().buildRule());
		job.setPriority(Job.BUILD);
		job.schedule();
	}

	// ---------------------------------------------------------------- texts

	/** @return the provider of texts of the module (its references, fonts and custom CSS) */
	public synchronized KStringInfoProviderAdapter getKStringInfoProvider() {
		if (infoProvider==null || infoProvider.getResolveReferenceProperty()!=root) infoProvider=Activator.getInstance().createKStringInfoProvider(root,true);
		return infoProvider;
	}

	/** Fonts or CSS of the module changed: the provider holding them is made again on next use. */
	public synchronized void clearInstalledFontsMapAndCustomCSSCache() {
		infoProvider=null;
	}

	/** Dispose the tree; the nature forgets the model. */
	public void dispose() {
		synchronized (this) {
			if (disposed) return;
			disposed=true;
			infoProvider=null;
		}
		root.dispose();
		ModuleNature n=nature;
		if (n!=null) n.clearModel(this);
	}

	@Override
	public String toString() {
		return "ModuleModel["+project.getName()+(disposed ? ",disposed" : loaded ? ",loaded" : "")+"]";
	}
}
