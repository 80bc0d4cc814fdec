package com.galvedor.prop;

/**
 * A {@link IClassReferenceOwner} told of changes of its class reference.
 */
public interface IClassReferenceOwnerUpdates {
	/** The referenced class was renamed or moved by a refactoring; the reference holds the new name. */
	void onClassRefactored(ClassReference reference, String oldClassName, String newClassName);

	/** The referenced class (or the reference) changed. */
	void onClassReferenceChanged(ClassReference reference);
}
