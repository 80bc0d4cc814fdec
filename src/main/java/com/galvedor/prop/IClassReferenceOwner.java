package com.galvedor.prop;

/**
 * A container owning a {@link ClassReference}: method references below it refer to methods of that class.
 */
public interface IClassReferenceOwner {
	/**
	 * @param name   the name of the class reference, null for the owner's main one
	 * @param create whether to create it when missing
	 * @return the class reference, or null
	 */
	ClassReference getClassReference(String name, boolean create);

	/** @return whether the referenced class must carry an annotation referring back to the owner */
	boolean isClassReferenceAnnotationBackReferenceRequired(String classReferenceName);
}
