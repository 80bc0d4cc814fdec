package com.zaltenex.java.event;

import com.galvedor.event.GEvent;
import com.galvedor.prop.GProp;

/**
 * The Java class referenced by a class reference changed (resolved, renamed or lost); fired on the
 * owner of the class reference.
 */
public class JavaClassEvent extends GEvent {
	public JavaClassEvent(GProp<?> classReference) {
		super(JAVA_CLASS, classReference);
	}
}
