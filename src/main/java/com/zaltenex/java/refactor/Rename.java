/*
 * Joins Eclipse rename refactorings. initialize inspects the renamed element, stores paths or old
 * and new keys with a description, and picks a kind. createChange later turns that stored state
 * into one change object.
 */
package com.zaltenex.java.refactor;

import com.zaltenex.java.JavaHelper;
import com.galvedor.ILog;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.RenameParticipant;

// Forwards renames of compilation units, classes and methods to the Java manager.
public class Rename extends RenameParticipant {

	/**
	 * Set by initialize; createChange picks the change class from it.
	 */
	private RenameKind kind;
	private String description;

	/**
	 * The path fields are filled only for compilation units; the file and key fields below only
	 * for types and methods.
	 */
	private IPath resourcePath;
	private IPath newPath;

	private IFile file;
	private String oldKey;
	private String newKey;
	private String declaringTypeName;

	/**
	 * Returning false tells the refactoring framework that this participant does not take part in
	 * the rename.
	 */
	protected boolean initialize(Object element) {
		if (element instanceof ICompilationUnit) {
			ICompilationUnit unit = (ICompilationUnit) element;
			resourcePath = unit.getPath();
			// Only the last segment is replaced; for example, "/p/src/a/Old.java" with new name N
			// becomes "/p/src/a/N".
			newPath = resourcePath.removeLastSegments(1).append(getArguments().getNewName());
			description = "Rename compilation unit " + resourcePath.lastSegment();
			kind = RenameKind.CU;
		} else if (element instanceof IType) {
			IType type = (IType) element;
			try {
				// Only elements backed by a file take part; any other resource, or a model
				// exception, declines.
				final IResource resource = type.getUnderlyingResource();
				if (resource instanceof IFile) {
					file = (IFile) resource;
				} else {
					return false;
				}
			} catch (JavaModelException e) {
				return false;
			}
			oldKey = type.getFullyQualifiedName('.');
			newKey = getArguments().getNewName();
			int i = oldKey.lastIndexOf('.');
			// "a.b.Old" renamed to "New" gives "a.b.New"; with no dot, the new key is just the new
			// name.
			if (i > 0) {
				newKey = oldKey.substring(0, i + 1) + newKey;
			}
			description = "Rename class " + oldKey;
			kind = RenameKind.TYPE;
		} else if (element instanceof IMethod) {
			IMethod method = (IMethod) element;
			try {
				final IResource resource = method.getUnderlyingResource();
				if (resource instanceof IFile) {
					file = (IFile) resource;
				} else {
					return false;
				}
			} catch (JavaModelException e) {
				return false;
			}
			declaringTypeName = method.getDeclaringType().getFullyQualifiedName('.');
			// Without a signature the method keys cannot be built, so the rename is logged and
			// declined.
			final String signature = JavaHelper.getSimpleSignature(method);
			if (signature == null) {
				ILog.WARNING(Rename.class, "Failed getting the method '" + method
						+ "' signature, ignoring rename refactor operation for the IIZI Project");
				return false;
			}
			// The keys are the method name, a comma and the signature; the signature stays the
			// same, so only the name part differs.
			oldKey = method.getElementName() + ',' + signature;
			newKey = getArguments().getNewName() + ',' + signature;
			description = "Rename method " + oldKey + " in class " + declaringTypeName;
			kind = RenameKind.METHOD;
		} else {
			return false;
		}
		return true;
	}

	public String getName() {
		return description;
	}

	public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext cc)
			throws OperationCanceledException {
		// No conditions are checked; the status is always OK.
		return new RefactoringStatus();
	}

	public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
		switch (kind) {
		case CU:
			return new CompilationUnitRenameChange(description, resourcePath, newPath);
		case TYPE:
		case METHOD:
			// Types and methods share one change class; only the shape of their keys differs.
			return new JavaElementRenameChange(description, file, declaringTypeName, oldKey, newKey);
		default:
			return null;
		}
	}

	private static enum RenameKind {
		CU, TYPE, METHOD
	}

}
