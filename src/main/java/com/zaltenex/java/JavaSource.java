package com.zaltenex.java;

import com.zaltenex.java.prop.IClassReferenceListener;
import com.zaltenex.project.ModuleModel;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.IType;

/**
 * Where the Java classes referenced by designer properties are found: a parsed source file, a class
 * file of the class path, or nowhere (unresolved). It hands out one {@link JavaClass} per class name,
 * shared by all the properties referring to it.
 */
public abstract class JavaSource {
	/** The kinds of Java sources. */
	public enum Type {
		/** A Java source file of a Java project, parsed during builds. */
		PARSED,
		/** A class file on the class path. */
		BINARY,
		/** A class that is not found. */
		UNRESOLVED
	}

	private final HashMap<String,JavaClass> classes=new HashMap<>();

	public abstract Type getType();

	/** @return the module the source was looked up for, null when shared by all modules */
	public abstract ModuleModel getModel();

	/** @return the Java source file, null when there is none */
	public IFile getSourceFile() {
		return null;
	}

	/**
	 * @return the Java class of the name (created on first use), with the listener added
	 * @param type     the type of the class, null when not found
	 * @param listener the property referring to the class, or null
	 */
	public JavaClass getClass(String className,IType type,IClassReferenceListener listener) {
		JavaClass jc;
		synchronized (classes) {
			jc=classes.get(className);
			if (jc==null || jc.isDisposed()) {
				jc=new JavaClass(this,className,type);
				classes.put(className,jc);
			}
			else if (type!=null) jc.setType(type);
			if (listener!=null) jc.addListener(listener);
		}
		return jc;
	}

	/** @return the classes handed out and not yet disposed */
	protected JavaClass[] getClasses() {
		synchronized (classes) {
			return classes.values().toArray(new JavaClass[classes.size()]);
		}
	}

	/** The class was renamed: it is found under its new name from now on. */
	void renameClass(JavaClass jc,String newName) {
		synchronized (classes) {
			if (classes.get(jc.getClassName())==jc) classes.remove(jc.getClassName());
			JavaClass old=classes.put(newName,jc);
			if (old!=null && old!=jc) old.dispose();
		}
	}

	/** The last listener of the class is gone; a class file or unresolved source without classes is dropped. */
	void onClassDisposed(JavaClass jc) {
		boolean empty;
		synchronized (classes) {
			if (classes.get(jc.getClassName())==jc) classes.remove(jc.getClassName());
			empty=classes.isEmpty();
		}
		if (empty && getType()!=Type.PARSED) JavaManager.getInstance().removeCachedSource(this);
	}

	/** Dispose all classes; their listeners reconnect to where the classes are found now. */
	protected void disposeClasses() {
		ArrayList<JavaClass> al;
		synchronized (classes) {
			al=new ArrayList<>(classes.values());
			classes.clear();
		}
		for (JavaClass jc : al) {
			jc.dispose();
			jc.triggerSWTChangeEvent();
		}
	}

	/**
	 * @return null when the class satisfies the requirements of the listener, else why not
	 */
	protected abstract String validateClass(JavaClass jc,IClassReferenceListener listener);

	/** @return the result of looking up a method of the class */
	protected abstract MethodLookup validateMethod(JavaClass jc,String methodName,boolean isStatic,String requiredAnnotation,
			String backRefPropAttr,String backRefPropValue,boolean checkSignatureAnnotation);

	/** @return whether the class must be looked up again, as it is found elsewhere or is gone */
	protected abstract boolean isRenewRequired(JavaClass jc);
}
