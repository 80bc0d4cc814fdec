package com.zaltenex.java;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.galvedor.event.GEvent;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropReference;
import com.galvedor.prop.PropReference;

import org.eclipse.core.resources.IFile;

/**
 * A reference from a Java source (an annotation) to a designer property: it resolves its name
 * ("project:/path", or a path in the module of the source) from the tree of the Java project of
 * the source file.
 */
public class JavaPropReference extends PropReference {
	/**
	 * @param propClass the class the property must have, null for any
	 */
	public JavaPropReference(String name,Class<?> propClass,IPropReference owner) {
		super(name,propClass,owner);
	}

	/**
	 * Resolve the reference from the Java source file.
	 *
	 * @return {@link #RESOLVED}, {@link #WRONG_CLASS} or {@link #UNRESOLVED}
	 */
	public int resolve(IFile source,boolean force,GEvent currentEvent) {
		GProp<?> from=source!=null ? getRoot(source) : null;
		return from!=null ? resolve(from,force,currentEvent) : UNRESOLVED;
	}

	private static GProp<?> getRoot(IFile source) {
		ModuleModel m=ProjectManager.getInstance().getModuleModel(source.getProject());
		if (m!=null) return m.isDisposed() ? null : m.getRootContainer();
		JavaProject jp=JavaManager.getInstance().getJavaProject(source.getProject());
		return jp!=null ? jp.getJavaRootContainer() : null;
	}
}
