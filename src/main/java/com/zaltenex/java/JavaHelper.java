package com.zaltenex.java;

import com.zaltenex.Activator;
import com.zaltenex.java.parser.ParsedJavaSource;
import com.zaltenex.java.prop.IClassReferenceListener;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.galvedor.prop.GProp;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.swt.widgets.Shell;

/**
 * Helpers for the Java model and ASTs. A simple signature is the return type and the parameter
 * types of a method by their simple erased names, e.g. {@code void(String,int[])}; constructors
 * return {@code void}.
 */
public class JavaHelper {
	private JavaHelper() {
	}

	public static boolean hasJavaNature(IProject project) throws CoreException {
		return project.hasNature(JavaCore.NATURE_ID);
	}

	public static IJavaProject getJavaProject(IProject project) {
		return JavaCore.create(project);
	}

	/** @return the source folders of the project (a project that is its own source folder has none) */
	public static IFolder[] getSourceFolders(IJavaProject project) throws JavaModelException {
		ArrayList<IFolder> al=new ArrayList<>();
		for (IClasspathEntry e : project.getRawClasspath()) {
			if (e.getEntryKind()==IClasspathEntry.CPE_SOURCE && e.getPath().segmentCount()>1)
				al.add(ResourcesPlugin.getWorkspace().getRoot().getFolder(e.getPath()));
		}
		return al.toArray(new IFolder[al.size()]);
	}

	/** @return the class file of a binary type, null for a source type */
	public static IClassFile getClassFile(IType type) {
		return type.isBinary() ? type.getClassFile() : null;
	}

	/**
	 * @param level the AST level, -1 for the latest
	 * @return a parser of compilation units with the compiler options of the project
	 */
	public static ASTParser getASTParser(IJavaProject project,int level) {
		ASTParser parser=ASTParser.newParser(level<0 ? AST.getJLSLatest() : level);
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		if (project!=null) parser.setCompilerOptions(project.getOptions(true));
		return parser;
	}

	/** @return the fully qualified name of the (erased) class, '.' before nested names */
	public static String getClassFQN(ITypeBinding type) {
		ITypeBinding t=type.getErasure();
		String s=t.getQualifiedName();
		return s.isEmpty() ? t.getBinaryName() : s;
	}

	/** @return the simple signature of a method, null when it cannot be read */
	public static String getSimpleSignature(IMethod method) {
		try {
			StringBuilder b=new StringBuilder(simpleType(method.isConstructor() ? "V" : method.getReturnType())).append('(');
			String[] p=method.getParameterTypes();
			for (int i=0;i<p.length;i++) b.append(i>0 ? "," : "").append(simpleType(p[i]));
			return b.append(')').toString();
		}
		catch (JavaModelException e) {
			return null;
		}
	}

	private static String simpleType(String signature) {
		return Signature.getSimpleName(Signature.toString(Signature.getTypeErasure(signature)));
	}

	/**
	 * @param source the parsed source caching the signatures, or null
	 * @return the simple signature of a method, null when its binding is incomplete
	 */
	public static String getSimpleSignature(IMethodBinding method,ParsedJavaSource source) {
		String key=method.getKey();
		String s=source!=null && key!=null ? source.getSignatureCache().get(key) : null;
		if (s!=null) return s;
		ITypeBinding r=method.getReturnType();
		if (r==null) return null;
		StringBuilder b=new StringBuilder(r.getErasure().getName()).append('(');
		ITypeBinding[] p=method.getParameterTypes();
		for (int i=0;i<p.length;i++) {
			if (p[i]==null || p[i].isRecovered()) return null;
			b.append(i>0 ? "," : "").append(p[i].getErasure().getName());
		}
		s=b.append(')').toString();
		if (source!=null && key!=null) source.getSignatureCache().put(key,s);
		return s;
	}

	/** @return the name of the library class of a property (designer subclasses are skipped) */
	public static String getNonDesignerNamedClass(GProp<?> prop) {
		Class<?> c=prop.getClass();
		while (c.getSuperclass()!=null && c.getName().startsWith("com.zaltenex.")) c=c.getSuperclass();
		return c.getName();
	}

	/** @return null when the type implements the interface (through its hierarchy), else why not */
	public static String validateClass(IType type,String requiredInterface) {
		try {
			for (IType i : type.newSupertypeHierarchy(null).getAllSuperInterfaces(type)) {
				if (i.getFullyQualifiedName('.').equals(requiredInterface)) return null;
			}
			return "Class '"+type.getElementName()+"' must implement the interface '"+requiredInterface+"'";
		}
		catch (JavaModelException e) {
			return "Class '"+type.getElementName()+"' cannot be checked: "+e.getMessage();
		}
	}

	/**
	 * @param prop the property referring to the class, in a module
	 * @return the class of the module, with the listener added; null outside a module
	 */
	public static JavaClass createClassReference(GProp<?> prop,String className,IClassReferenceListener listener) {
		ModuleModel m=ProjectManager.getInstance().getModuleModel(prop);
		return m!=null && !m.isDisposed() ? JavaManager.getInstance().findClass(m,className,listener) : null;
	}

	/** Open the type in the Java editor; a failure is shown with the title. */
	public static boolean gotoJava(Shell shell,String title,IType type) {
		if (type==null) return false;
		try {
			return JavaUI.openInEditor(type)!=null;
		}
		catch (CoreException e) {
			Activator.errorMessageBox(shell,title,"Failed opening '"+type.getFullyQualifiedName('.')+"' in the Java editor.",e);
			return false;
		}
	}

	/**
	 * @param type             the class whose instance methods are listed, or null
	 * @param annotation       the annotation of the instance methods listed by name
	 * @param staticAnnotation the annotation of the static methods (of any class) listed as "pkg.Class.method"
	 * @return the methods of the parsed sources that may be chosen
	 */
	public static List<String> getAvailableMethods(IType type,String annotation,String staticAnnotation) {
		return JavaManager.getInstance().getAvailableMethods(type,annotation,staticAnnotation);
	}
}
