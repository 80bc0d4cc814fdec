/*
 * Passes a class or method rename, given as an old key and a new key within one file, to the Java
 * manager as a refactoring change. Performing it returns a change with the keys swapped, which
 * serves as the undo.
 */
package com.zaltenex.java.refactor;

import com.zaltenex.java.JavaManager;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;

class JavaElementRenameChange extends Change {

	private final String name;
	private final IFile file;
	/**
	 * Fully qualified name of the class that declares a renamed method; it is passed through
	 * unchanged to the Java manager.
	 */
	private final String declaringType;
	private final String oldKey;
	private final String newKey;

	JavaElementRenameChange(String name, IFile file, String declaringType, String oldKey, String newKey) {
		this.name = name;
		this.file = file;
		this.declaringType = declaringType;
		this.oldKey = oldKey;
		this.newKey = newKey;
	}

	public String getName() {
		return name;
	}

	public RefactoringStatus isValid(IProgressMonitor pm) {
		// No check is made; the change always reports an OK status.
		return new RefactoringStatus();
	}

	public Change perform(IProgressMonitor pm) throws CoreException {
		JavaManager.getInstance().onRefactoringChange(file, declaringType, oldKey, newKey);
		// undo change swaps old and new keys
		return new JavaElementRenameChange(name, file, declaringType, newKey, oldKey);
	}

	public void initializeValidationData(IProgressMonitor pm) {
	}

	public Object getModifiedElement() {
		return file;
	}

}
