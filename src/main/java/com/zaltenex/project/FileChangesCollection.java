package com.zaltenex.project;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * A visitor of resource deltas in a set of folders (e.g. Java source folders) that reports added,
 * changed, moved and removed files and folders. A move inside the folders is reported once, from
 * its destination; a move out of them from its origin.
 */
public abstract class FileChangesCollection implements IResourceDeltaVisitor {
	private final String name;
	private final ProjectManager projectManager;
	private volatile IFolder[] folders=new IFolder[0];

	/**
	 * @param name           what the collection watches, for messages
	 * @param projectManager tells whether a moved resource stays on the class path of a module
	 */
	protected FileChangesCollection(String name,ProjectManager projectManager) {
		this.name=name;
		this.projectManager=projectManager;
	}

	/** Set the folders whose deltas are visited next. */
	public void setNewFolders(IFolder[] folders) {
		this.folders=folders!=null ? folders : new IFolder[0];
	}

	/** @return whether the file is reported */
	protected abstract boolean isFileProcessed(IFile file);

	protected abstract void onFileAdded(IFile file) throws CoreException;

	protected abstract void onFileChanged(IFile file,int flags) throws CoreException;

	protected abstract void onFileMoved(IFile to,IFile from) throws CoreException;

	protected abstract void onFileRemoved(IFile file) throws CoreException;

	protected abstract void onFolderAdded(IFolder folder) throws CoreException;

	protected abstract void onFolderMoved(IFolder to,IFolder from) throws CoreException;

	protected abstract void onFolderRemoved(IFolder folder) throws CoreException;

	/** @return whether the moved resource is visited at its destination, so the move is reported from there */
	private boolean isVisitedAt(IPath to) {
		for (IFolder f : folders) {
			if (f.getFullPath().isPrefixOf(to)) return true;
		}
		IResource r=ResourcesPlugin.getWorkspace().getRoot().findMember(to);
		return r!=null && projectManager.isOnClassPath(r)!=null;
	}

	@Override
	public boolean visit(IResourceDelta delta) throws CoreException {
		IResource r=delta.getResource();
		int kind=delta.getKind(), flags=delta.getFlags();
		IWorkspaceRoot root=ResourcesPlugin.getWorkspace().getRoot();
		boolean movedFrom=(flags&IResourceDelta.MOVED_FROM)!=0, movedTo=(flags&IResourceDelta.MOVED_TO)!=0;
		if (r instanceof IFile f) {
			if (!isFileProcessed(f)) return false;
			switch (kind) {
			case IResourceDelta.ADDED:
				if (movedFrom) onFileMoved(f,root.getFile(delta.getMovedFromPath()));
				else onFileAdded(f);
				break;
			case IResourceDelta.REMOVED:
				if (!movedTo) onFileRemoved(f);
				else if (!isVisitedAt(delta.getMovedToPath())) onFileMoved(root.getFile(delta.getMovedToPath()),f);
				break;
			case IResourceDelta.CHANGED:
				onFileChanged(f,flags);
				break;
			default:
				break;
			}
			return false;
		}
		if (r instanceof IFolder f) {
			if (kind==IResourceDelta.ADDED) {
				if (movedFrom) onFolderMoved(f,root.getFolder(delta.getMovedFromPath()));
				else onFolderAdded(f);
			}
			else if (kind==IResourceDelta.REMOVED) {
				if (!movedTo) onFolderRemoved(f);
				else if (!isVisitedAt(delta.getMovedToPath())) onFolderMoved(root.getFolder(delta.getMovedToPath()),f);
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName()+"["+name+"]";
	}
}
