package com.zaltenex.project;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;

/**
 * A listener of the changes of files and folders in the Java source folders of the workspace.
 */
public interface IFolderFileChangeListener {
	void onFileAdded(IFile file) throws CoreException;

	/** @param flags the flags of the resource delta */
	void onFileChanged(IFile file,int flags) throws CoreException;

	void onFileMoved(IFile to,IFile from) throws CoreException;

	void onFileRemoved(IFile file) throws CoreException;

	void onFolderAdded(IFolder folder) throws CoreException;

	void onFolderMoved(IFolder to,IFolder from) throws CoreException;

	void onFolderRemoved(IFolder folder) throws CoreException;
}
