package com.zaltenex.java.parser.annotation;

import com.zaltenex.java.JavaManager;
import com.zaltenex.java.parser.IJavaSourceParser;
import com.zaltenex.java.parser.JavaSourceFileProcessor;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IJavaProject;

/**
 * The parser checking the designer's annotations of Java sources (AnnotationSourceProcessor): it
 * links them to designer properties, reports their problems and rewrites them on refactorings.
 */
public class AnnotationsEngine implements IJavaSourceParser<AnnotationsContainer> {
	/** Register the parser with the Java manager. */
	public static void initialize() {
		JavaManager.getInstance().addParser(new AnnotationsEngine());
	}

	@Override
	public String getID() {
		return "annotations";
	}

	@SuppressWarnings("unchecked")
	@Override
	public JavaSourceFileProcessor<AnnotationsContainer> createProcessor() {
		return new AnnotationSourceProcessor(this);
	}

	/** The annotations live in the containers of the parsed sources, which the manager drops on a clean. */
	@Override
	public void cleanProject(IProject project,IJavaProject javaProject) {
	}
}
