/*
 * Records one method or constructor of a type so it can be checked later as a designer method
 * reference. It is built from a parsed declaration and its binding, from a Java model method when
 * no source is parsed, or from an XML element written by writeTo, and all three constructors fill
 * the same final fields. The handle identifier lets getMethod recover the live Java element when
 * needed.
 */
package com.zaltenex.java.parser.type;

import com.zaltenex.java.JavaHelper;
import com.zaltenex.java.parser.ParsedJavaSource;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.IAnnotation;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.Javadoc;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TagElement;
import org.eclipse.jdt.core.dom.TextElement;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A method (or constructor) of a recorded type: name, modifiers, simple signature, annotations, the
 * first sentence of its Javadoc and the handle of its Java element.
 */
public class IzMethodDeclaration {
	final String name;
	final int flags;
	final boolean constructor;
	/**
	 * signature, description and handle may be null; writeTo leaves out the null ones, and attr
	 * reads a missing attribute back as null.
	 */
	final String signature, description, handle;
	final ArrayList<IzAnnotation> annotations=new ArrayList<>();

	/**
	 * @param type the type declaring the method
	 */
	public IzMethodDeclaration(IzTypeDeclaration type,MethodDeclaration node,IMethodBinding binding,ParsedJavaSource source) {
		name=binding.getName();
		flags=binding.getModifiers();
		constructor=binding.isConstructor();
		signature=JavaHelper.getSimpleSignature(binding,source);
		description=firstSentence(node.getJavadoc());
		IJavaElement je=binding.getJavaElement();
		// A binding with no Java element leaves handle null, so getMethod later returns null.
		handle=je!=null ? je.getHandleIdentifier() : null;
		for (IAnnotationBinding a : binding.getAnnotations()) annotations.add(new IzAnnotation(a));
	}

	IzMethodDeclaration(IMethod method,IType owner) throws JavaModelException {
		name=method.getElementName();
		flags=method.getFlags();
		constructor=method.isConstructor();
		signature=JavaHelper.getSimpleSignature(method);
		description=null;
		handle=method.getHandleIdentifier();
		for (IAnnotation a : method.getAnnotations()) annotations.add(new IzAnnotation(a,owner));
	}

	IzMethodDeclaration(Element e) {
		name=e.getAttribute("name");
		// writeTo always writes name, flags and constructor, so these are read without a presence
		// check.
		flags=Integer.parseInt(e.getAttribute("flags"));
		constructor=Boolean.parseBoolean(e.getAttribute("constructor"));
		signature=attr(e,"signature");
		description=attr(e,"description");
		handle=attr(e,"handle");
		for (Node n=e.getFirstChild();n!=null;n=n.getNextSibling()) {
			if (n instanceof Element a && a.getNodeName().equals("annotation")) annotations.add(new IzAnnotation(a));
		}
	}

	static String attr(Element e,String name) {
		// getAttribute returns an empty string for a missing attribute; this keeps an absent value
		// apart from an empty one.
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	/** @return the first sentence of the main text of the Javadoc, or null */
	static String firstSentence(Javadoc doc) {
		if (doc==null) return null;
		StringBuilder b=new StringBuilder();
		for (Object t : doc.tags()) {
			// Only the untagged main text counts: tags such as @param have a tag name and are
			// skipped, and inline tags are not TextElements, so they are dropped.
			if (((TagElement)t).getTagName()!=null) continue;
			for (Object f : ((TagElement)t).fragments()) {
				// Each text piece is trimmed and followed by one space, so Javadoc line breaks
				// become single spaces.
				if (f instanceof TextElement te) b.append(te.getText().trim()).append(' ');
			}
		}
		String s=b.toString().trim();
		// The text is cut after the first period that is followed by a space: "Adds a row. Returns
		// it." gives "Adds a row.", while "Adds a row." has no such period and is kept whole.
		int k=s.indexOf(". ");
		if (k>=0) s=s.substring(0,k+1);
		return s.isEmpty() ? null : s;
	}

	boolean isPublic() {
		return Modifier.isPublic(flags);
	}

	boolean isStatic() {
		return Modifier.isStatic(flags);
	}

	List<IzAnnotation> getAnnotations() {
		return annotations;
	}

	/** @return the Java element of the method, or null */
	IMethod getMethod() {
		// The handle may resolve to nothing or to an element that is not a method; both cases give
		// null.
		return handle!=null && JavaCore.create(handle) instanceof IMethod m ? m : null;
	}

	void writeTo(Document doc,Element parent) {
		Element e=doc.createElement("method");
		e.setAttribute("name",name);
		e.setAttribute("flags",Integer.toString(flags));
		e.setAttribute("constructor",Boolean.toString(constructor));
		if (signature!=null) e.setAttribute("signature",signature);
		if (description!=null) e.setAttribute("description",description);
		if (handle!=null) e.setAttribute("handle",handle);
		for (IzAnnotation a : annotations) a.writeTo(doc,e);
		parent.appendChild(e);
	}
}
