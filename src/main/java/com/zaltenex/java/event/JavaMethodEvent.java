package com.zaltenex.java.event;

import com.galvedor.event.GEvent;
import com.galvedor.prop.GProp;

/**
 * A method of the Java class referenced by a class reference was renamed; fired on the owner of
 * the class reference so that its method references follow.
 */
public class JavaMethodEvent extends GEvent {
	/** The simple signature of the method ({@link com.zaltenex.java.JavaHelper#getSimpleSignature}). */
	public final String signature;
	public final String oldName, newName;

	public JavaMethodEvent(GProp<?> classReference, String signature, String oldName, String newName) {
		super(JAVA_METHOD, classReference);
		this.signature = signature;
		this.oldName = oldName;
		this.newName = newName;
	}
}
