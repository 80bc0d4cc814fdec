package com.zaltenex.java.parser.type;

import com.zaltenex.java.JavaHelper;
import com.zaltenex.java.MethodLookup;
import com.zaltenex.java.parser.annotation.GAnnotation;
import com.zaltenex.java.prop.IClassReferenceListener;
import com.galvedor.api.AnnotationType;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.eclipse.jdt.core.IAnnotation;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A class or interface declared in a parsed Java source (or read from the Java model): modifiers,
 * all implemented interfaces, annotations and methods. It checks the requirements of designer class
 * and method references.
 */
public class IzTypeDeclaration implements Cloneable {
	/** The fully qualified name ('.' before nested names). */
	public final String classFQN;
	private final int flags;
	private final boolean isInterface, isMember;
	private LinkedHashSet<String> interfaces=new LinkedHashSet<>();
	private ArrayList<IzAnnotation> annotations=new ArrayList<>();
	private ArrayList<IzMethodDeclaration> methods=new ArrayList<>();

	public IzTypeDeclaration(TypeDeclaration node,ITypeBinding binding) {
		classFQN=JavaHelper.getClassFQN(binding);
		flags=binding.getModifiers();
		isInterface=binding.isInterface();
		isMember=binding.isMember();
		collectInterfaces(binding);
		for (IAnnotationBinding a : binding.getAnnotations()) annotations.add(new IzAnnotation(a));
	}

	/** A type of the Java model (a class file, or a source not parsed yet), with its methods. */
	public IzTypeDeclaration(IType type) throws JavaModelException {
		classFQN=type.getFullyQualifiedName('.');
		flags=type.getFlags();
		isInterface=type.isInterface();
		isMember=type.isMember();
		for (IType i : type.newSupertypeHierarchy(null).getAllSuperInterfaces(type)) interfaces.add(i.getFullyQualifiedName('.'));
		for (IAnnotation a : type.getAnnotations()) annotations.add(new IzAnnotation(a,type));
		for (IMethod m : type.getMethods()) methods.add(new IzMethodDeclaration(m,type));
	}

	public IzTypeDeclaration(Element e) {
		classFQN=e.getAttribute("fqn");
		flags=Integer.parseInt(e.getAttribute("flags"));
		isInterface=Boolean.parseBoolean(e.getAttribute("interface"));
		isMember=Boolean.parseBoolean(e.getAttribute("member"));
		for (String s : e.getAttribute("interfaces").split(",")) {
			if (!s.isEmpty()) interfaces.add(s);
		}
		for (Node n=e.getFirstChild();n!=null;n=n.getNextSibling()) {
			if (!(n instanceof Element c)) continue;
			if (c.getNodeName().equals("annotation")) annotations.add(new IzAnnotation(c));
			else if (c.getNodeName().equals("method")) methods.add(new IzMethodDeclaration(c));
		}
	}

	private void collectInterfaces(ITypeBinding b) {
		if (b==null) return;
		for (ITypeBinding i : b.getInterfaces()) {
			if (interfaces.add(i.getErasure().getQualifiedName())) collectInterfaces(i);
		}
		collectInterfaces(b.getSuperclass());
	}

	public void addMethodDeclaration(IzMethodDeclaration m) {
		methods.add(m);
	}

	public boolean implementsInterface(String fqn) {
		return interfaces.contains(fqn);
	}

	/** @return whether the type is public or a static nested type */
	public boolean isPublicOrStatic() {
		return Modifier.isPublic(flags) || Modifier.isStatic(flags);
	}

	private String simpleName() {
		return classFQN.substring(classFQN.lastIndexOf('.')+1);
	}

	private static String simple(String fqn) {
		return fqn.substring(fqn.lastIndexOf('.')+1);
	}

	/** @return null when a designer can create instances of the class, else why not */
	public String canInstantiate() {
		String n=simpleName();
		if (isInterface) return "'"+n+"' is an interface, not a class";
		if (Modifier.isAbstract(flags)) return "Class '"+n+"' is abstract and cannot be instantiated";
		if (!Modifier.isPublic(flags)) return "Class '"+n+"' must be public";
		if (isMember && !Modifier.isStatic(flags)) return "Class '"+n+"' is an inner class and must be static";
		boolean hasConstructor=false;
		for (IzMethodDeclaration m : methods) {
			if (!m.constructor) continue;
			hasConstructor=true;
			if (m.isPublic() && m.signature!=null && m.signature.endsWith("()")) return null;
		}
		return hasConstructor ? "Class '"+n+"' needs a public constructor without parameters" : null;
	}

	/**
	 * @param attr  the member of the annotation that must refer back to value, or null
	 * @return null when the class carries the annotation (referring back), else why not
	 */
	public String checkAnnotation(String annotation,String attr,String value) {
		IzAnnotation a=IzAnnotation.find(annotations,annotation);
		if (a==null) return "Class '"+simpleName()+"' is missing the annotation '@"+simple(annotation)+"'";
		if (attr!=null && !isSameReference(a.getParam(attr),value))
			return "The annotation '@"+simple(annotation)+"' of class '"+simpleName()+"' must refer back to '"+value+"' with '"+attr+"', not to '"+a.getParam(attr,"")+"'";
		return null;
	}

	/**
	 * @return whether two references name the same property: a "project:" prefix, and leading and
	 *         trailing '/', are not compared
	 */
	static boolean isSameReference(String a,String b) {
		return a!=null && b!=null && path(a).equals(path(b));
	}

	private static String path(String s) {
		int c=s.indexOf(':');
		if (c>=0) s=s.substring(c+1);
		int i=0, j=s.length();
		while (i<j && s.charAt(i)=='/') i++;
		while (j>i && s.charAt(j-1)=='/') j--;
		return s.substring(i,j);
	}

	/**
	 * Look up a method by name.
	 *
	 * @param isStatic whether the method must be static
	 * @return the lookup: the method found (element), the first sentence of its Javadoc
	 *         (description) and what is wrong with it (msg), or only msg when not found
	 */
	public MethodLookup validateMethod(String methodName,boolean isStatic,String requiredAnnotation,String backRefPropAttr,
			String backRefPropValue,boolean checkSignatureAnnotation) {
		IzMethodDeclaration m=null;
		for (IzMethodDeclaration d : methods) {
			if (d.constructor || !d.name.equals(methodName)) continue;
			if (m==null || (d.isPublic() && d.isStatic()==isStatic && (requiredAnnotation==null || IzAnnotation.find(d.annotations,requiredAnnotation)!=null))) m=d;
		}
		if (m==null) return new MethodLookup("Method '"+methodName+"' is not found in class '"+simpleName()+"'");
		MethodLookup ml=new MethodLookup(null,m.description);
		ml.element=m.getMethod();
		if (!m.isPublic()) ml.msg="Method '"+methodName+"' must be public";
		else if (m.isStatic()!=isStatic) ml.msg="Method '"+methodName+"' must "+(isStatic ? "" : "not ")+"be static";
		else if (requiredAnnotation!=null) {
			IzAnnotation a=IzAnnotation.find(m.annotations,requiredAnnotation);
			AnnotationType at=GAnnotation.getFQNType(requiredAnnotation);
			if (a==null) ml.msg="Method '"+methodName+"' is missing the annotation '@"+simple(requiredAnnotation)+"'";
			else if (backRefPropAttr!=null && !isSameReference(a.getParam(backRefPropAttr),backRefPropValue))
				ml.msg="The annotation '@"+simple(requiredAnnotation)+"' of method '"+methodName+"' must refer back to '"+backRefPropValue+"' with '"+backRefPropAttr+"', not to '"+a.getParam(backRefPropAttr,"")+"'";
			else if (checkSignatureAnnotation && at!=null && at.signature!=null && !at.signature.equals(m.signature))
				ml.msg="Method '"+methodName+"' must have the signature '"+at.signature+"', not '"+m.signature+"'";
		}
		return ml;
	}

	/**
	 * Add the methods that may be chosen: the public instance methods of this type with the annotation
	 * by name when this is the given type, and the public static methods with the static annotation as
	 * "pkg.Class.method".
	 */
	public void getAvailableMethods(ArrayList<String> list,IType type,String annotation,String staticAnnotation) {
		boolean own=type!=null && classFQN.equals(type.getFullyQualifiedName('.'));
		for (IzMethodDeclaration m : methods) {
			if (m.constructor || !m.isPublic()) continue;
			String s=null;
			if (m.isStatic()) {
				if (staticAnnotation!=null && IzAnnotation.find(m.annotations,staticAnnotation)!=null) s=classFQN+'.'+m.name;
			}
			else if (own && annotation!=null && IzAnnotation.find(m.annotations,annotation)!=null) s=m.name;
			if (s!=null && !list.contains(s)) list.add(s);
		}
	}

	/**
	 * Check a class against the requirements of a class reference: instantiable, then the interface
	 * (through the type hierarchy when not recorded), else the annotation.
	 *
	 * @return null when satisfied, else why not
	 */
	public static String validateClass(IzTypeDeclaration dcl,IType type,IClassReferenceListener l) {
		String s=dcl.canInstantiate();
		if (s!=null) return s;
		String iface=l.getRequiredInterface(), annotation=l.getRequiredClassAnnotation();
		if (iface!=null && !dcl.implementsInterface(iface)) return JavaHelper.validateClass(type,iface);
		if (annotation!=null) return dcl.checkAnnotation(annotation,l.isAnnotationBackReferenceRequired() ? "ref" : null,l.getAnnotationBackReference());
		return null;
	}

	@Override
	public IzTypeDeclaration clone() {
		try {
			IzTypeDeclaration c=(IzTypeDeclaration)super.clone();
			c.interfaces=new LinkedHashSet<>(interfaces);
			c.annotations=new ArrayList<>(annotations);
			c.methods=new ArrayList<>(methods);
			return c;
		}
		catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	public void writeToElement(Document doc,Element e) {
		e.setAttribute("fqn",classFQN);
		e.setAttribute("flags",Integer.toString(flags));
		e.setAttribute("interface",Boolean.toString(isInterface));
		e.setAttribute("member",Boolean.toString(isMember));
		e.setAttribute("interfaces",String.join(",",interfaces));
		for (IzAnnotation a : annotations) a.writeTo(doc,e);
		for (IzMethodDeclaration m : methods) m.writeTo(doc,e);
	}
}
