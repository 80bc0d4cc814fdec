package com.zaltenex.java.parser.type;

import com.zaltenex.java.JavaManager;
import com.zaltenex.java.parser.IJavaSourceParser;
import com.zaltenex.java.parser.JavaSourceFileProcessor;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IJavaProject;

/**
 * The parser recording the types and methods declared in Java sources (TypeFileProcessor), used to
 * check designer class and method references.
 */
public class TypeEngine implements IJavaSourceParser<TypesContainer> {
	/** Register the parser with the Java manager. */
	public static void initialize() {
		JavaManager.getInstance().addParser(new TypeEngine());
	}

	@Override
	public String getID() {
		return "types";
	}

	@Override
	public JavaSourceFileProcessor<TypesContainer> createProcessor() {
		return new TypeFileProcessor(this);
	}

	/** The records live in the containers of the parsed sources, which the manager drops on a clean. */
	@Override
	public void cleanProject(IProject project,IJavaProject javaProject) {
	}
}
