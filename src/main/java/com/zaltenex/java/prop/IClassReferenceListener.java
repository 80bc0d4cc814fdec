package com.zaltenex.java.prop;

import com.zaltenex.java.JavaClass;
import com.galvedor.prop.PropCnr;

/**
 * A property referring to a Java class through a {@link JavaClass}: it states what the class must
 * satisfy and is told how the class resolves, when it is renamed, when its Java source changed and
 * when one of its methods was renamed.
 */
public interface IClassReferenceListener {
	/**
	 * The class was resolved.
	 *
	 * @param isClassFound whether the class exists
	 * @param error        why the class does not satisfy the requirements, null when it does
	 */
	void onResolve(JavaClass javaClass, boolean isClassFound, String error);

	/** The class was renamed (refactored or moved) to a new fully qualified name. */
	void onRename(JavaClass javaClass, String newClassName);

	/** The Java source of the class changed; called on the SWT thread. */
	void onJavaChangedSWT(JavaClass javaClass);

	/** A method of the class with the simple signature was renamed. */
	void onMethodRenamed(JavaClass javaClass, String signature, String oldMethodName, String newMethodName);

	/** @return the fully qualified name of the interface the class must implement, or null */
	String getRequiredInterface();

	/** @return the fully qualified name of the annotation the class must carry, or null */
	String getRequiredClassAnnotation();

	/** @return whether the class annotation must refer back to {@link #getAnnotationBackReference()} */
	boolean isAnnotationBackReferenceRequired();

	/** @return the reference name the class annotation must refer to */
	String getAnnotationBackReference();

	/** @return the property the class annotation refers to */
	PropCnr getBackReferenceProperty();
}
