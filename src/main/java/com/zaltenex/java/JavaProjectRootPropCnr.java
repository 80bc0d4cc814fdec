package com.zaltenex.java;

import com.zaltenex.project.ProjectRootPropCnr;

import org.eclipse.core.resources.IProject;

/**
 * The root container of a plain Java project (without the module nature): it holds the results of
 * parsing its sources, whose annotations refer to properties of modules.
 */
public class JavaProjectRootPropCnr extends ProjectRootPropCnr {
	private static final long serialVersionUID=1L;

	public JavaProjectRootPropCnr(IProject project) {
		super(project);
	}
}
