package com.zaltenex.java;

import com.zaltenex.java.prop.IClassReferenceListener;
import com.zaltenex.project.ModuleModel;

import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;

/**
 * The Java source of a class that is not found in a module: it records the class until it appears,
 * then tells its listeners to look it up again.
 */
public class LicenseRegistration extends JavaSource {
	private final ModuleModel model;
	private final String className;

	public LicenseRegistration(ModuleModel model,String className) {
		this.model=model;
		this.className=className;
	}

	@Override
	public Type getType() {
		return Type.UNRESOLVED;
	}

	@Override
	public ModuleModel getModel() {
		return model;
	}

	public String getClassName() {
		return className;
	}

	/** @return the key in the manager: project name, '|', class name */
	public String getKey() {
		return model.getProject().getName()+'|'+className;
	}

	/** The classes that are now found get their listeners to look them up again. */
	public void resolveClassReferences() {
		for (JavaClass jc : getClasses()) {
			if (isRenewRequired(jc)) jc.triggerSWTChangeEvent();
		}
	}

	/** Tell the listeners of the classes that the Java sources changed. */
	public void triggerSWTChangeEvent() {
		for (JavaClass jc : getClasses()) jc.triggerSWTChangeEvent();
	}

	@Override
	protected String validateClass(JavaClass jc,IClassReferenceListener l) {
		return "Class '"+jc.getClassName()+"' is not found";
	}

	@Override
	protected MethodLookup validateMethod(JavaClass jc,String methodName,boolean isStatic,String requiredAnnotation,
			String backRefPropAttr,String backRefPropValue,boolean checkSignatureAnnotation) {
		return new MethodLookup("Class '"+jc.getClassName()+"' is not found, the method '"+methodName+"' cannot be looked up");
	}

	/** @return whether the manager now finds the class (as it looks it up): in a parsed source or a class file */
	@Override
	protected boolean isRenewRequired(JavaClass jc) {
		if (model.isDisposed()) return false;
		try {
			IType t=model.getJavaProject().findType(jc.getClassName());
			return t!=null && (JavaManager.getInstance().getParsedJavaSource(t)!=null || JavaHelper.getClassFile(t)!=null);
		}
		catch (JavaModelException e) {
			return false;
		}
	}
}
