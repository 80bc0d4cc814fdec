package com.zaltenex.project.refactor;

/**
 * Workspace operations after which the module models refactor (re-resolve) their references; each
 * has a bit, and the bits of the operations of a workspace change are committed together.
 */
public enum RefactoringOperation {
	PROJECT_OPEN(1), PROJECT_CLOSE(2), PROJECT_RENAME(4), PROJECT_SETTINGS_CHANGE(8), JAVA_REFACTOR(16);

	/** The bit of the operation. */
	public final int bitValue;

	RefactoringOperation(int bitValue) {
		this.bitValue=bitValue;
	}
}
