/*
 * Reports the move of a compilation unit from one workspace path to another to the Java manager as
 * a refactoring change. Performing it returns the reverse change, which the refactoring framework
 * uses as its undo.
 */
package com.zaltenex.java.refactor;

import com.zaltenex.java.JavaManager;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;

class CompilationUnitRenameChange extends Change {

	private final String name;
	private final IPath path;
	private final IPath newPath;

	CompilationUnitRenameChange(String name, IPath path, IPath newPath) {
		this.name = name;
		this.path = path;
		this.newPath = newPath;
	}

	public String getName() {
		return name;
	}

	public RefactoringStatus isValid(IProgressMonitor pm) {
		// No check is made; the change always reports an OK status.
		return new RefactoringStatus();
	}

	public Change perform(IProgressMonitor pm) throws CoreException {
		JavaManager.getInstance().onRefactoringChange(path, newPath);
		// undo change swaps old and new paths
		return new CompilationUnitRenameChange(name, newPath, path);
	}

	public void initializeValidationData(IProgressMonitor pm) {
	}

	public Object getModifiedElement() {
		// Returns the file handle at the old path in the workspace root; the file itself may no
		// longer exist there.
		return ResourcesPlugin.getWorkspace().getRoot().getFile(path);
	}

}
