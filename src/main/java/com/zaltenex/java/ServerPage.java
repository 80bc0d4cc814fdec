package com.zaltenex.java;

import com.zaltenex.java.parser.type.IzTypeDeclaration;
import com.zaltenex.java.prop.IClassReferenceListener;
import com.zaltenex.project.ModuleModel;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;

/**
 * The Java source of classes found in a class file of the class path (a library or class folder):
 * the classes are checked through the Java model. One is shared by all modules per class file path.
 */
public class ServerPage extends JavaSource {
	private final IPath path;

	public ServerPage(IPath path) {
		this.path=path;
	}

	/** @return the path of the class file container (library or class folder) */
	public IPath getPath() {
		return path;
	}

	@Override
	public Type getType() {
		return Type.BINARY;
	}

	@Override
	public ModuleModel getModel() {
		return null;
	}

	@Override
	protected String validateClass(JavaClass jc,IClassReferenceListener l) {
		try {
			return IzTypeDeclaration.validateClass(new IzTypeDeclaration(jc.getType()),jc.getType(),l);
		}
		catch (JavaModelException e) {
			return "Class '"+jc.getClassName()+"' cannot be read: "+e.getMessage();
		}
	}

	@Override
	protected MethodLookup validateMethod(JavaClass jc,String methodName,boolean isStatic,String requiredAnnotation,
			String backRefPropAttr,String backRefPropValue,boolean checkSignatureAnnotation) {
		try {
			return new IzTypeDeclaration(jc.getType()).validateMethod(methodName,isStatic,requiredAnnotation,backRefPropAttr,backRefPropValue,checkSignatureAnnotation);
		}
		catch (JavaModelException e) {
			return new MethodLookup("Class '"+jc.getClassName()+"' cannot be read: "+e.getMessage());
		}
	}

	@Override
	protected boolean isRenewRequired(JavaClass jc) {
		IType t=jc.getType();
		return t==null || !t.exists();
	}
}
