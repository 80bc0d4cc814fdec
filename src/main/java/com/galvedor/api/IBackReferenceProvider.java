package com.galvedor.api;

import com.galvedor.prop.PropCnr;

/**
 * A property that decides itself whether a Java class or method annotated with a reference to it is its
 * back-reference, instead of a child class or method reference.
 */
public interface IBackReferenceProvider {

	/**
	 * @param type   the annotation
	 * @param name   the annotated class (qualified name), or method (name; "pkg.Class.name" for a static method)
	 * @param assign true to make it the back-reference when none is set, false to check only
	 * @return null when it is the back-reference, else the reason it is not
	 */
	String isBackReferenceValid(AnnotationType type, String name, boolean assign);

	/** @return the container whose class reference and reference name stand for this property in Java */
	PropCnr getBaseJavaReference();
}
