package com.zaltenex.java.parser;

import com.galvedor.prop.GProp;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IJavaProject;

/**
 * A parser of Java sources registered with the Java manager: it gives each parsed source file a
 * processor that keeps its results in a property container of type C.
 */
public interface IJavaSourceParser<C extends GProp<?>> {
	/** @return the identifier of the parser, also the name of its containers */
	String getID();

	/** @return a new processor for one source file */
	JavaSourceFileProcessor<C> createProcessor();

	/** The project is cleaned (its parsed sources are dropped); release what the parser keeps for it. */
	void cleanProject(IProject project,IJavaProject javaProject);
}
