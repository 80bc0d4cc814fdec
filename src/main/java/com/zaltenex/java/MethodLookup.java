package com.zaltenex.java;

import org.eclipse.jdt.core.IJavaElement;

/**
 * The result of looking up a method of a Java class: an error message (null when the method is
 * valid), the element found (the method, or null) and a description of it.
 */
public class MethodLookup {
	/** The error message, null when the method is found and valid. */
	public String msg;
	/** The method found, or null. */
	public IJavaElement element;
	/** The description of the method found (its signature), or null. */
	public String description;

	public MethodLookup() {
	}

	public MethodLookup(String msg) {
		this.msg = msg;
	}

	public MethodLookup(String msg, String description) {
		this.msg = msg;
		this.description = description;
	}
}
