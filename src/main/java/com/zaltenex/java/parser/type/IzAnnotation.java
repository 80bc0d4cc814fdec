package com.zaltenex.java.parser.type;

import java.util.LinkedHashMap;

import org.eclipse.jdt.core.IAnnotation;
import org.eclipse.jdt.core.IMemberValuePair;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IMemberValuePairBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An annotation of a recorded type or method: its fully qualified type name and the text of its
 * members (defaults included when known). A class literal is its class name, an enum constant its
 * name, an array its elements joined by ','.
 */
public class IzAnnotation {
	/** The fully qualified name of the annotation type. */
	public final String fqn;
	private final LinkedHashMap<String,String> params=new LinkedHashMap<>();

	IzAnnotation(IAnnotationBinding binding) {
		fqn=binding.getAnnotationType().getErasure().getQualifiedName();
		for (IMemberValuePairBinding p : binding.getAllMemberValuePairs()) params.put(p.getName(),text(p.getValue()));
	}

	/** @param owner the type the annotation is declared in, to resolve simple names of source annotations */
	IzAnnotation(IAnnotation annotation,IType owner) throws JavaModelException {
		fqn=resolve(annotation.getElementName(),owner);
		for (IMemberValuePair p : annotation.getMemberValuePairs()) {
			Object v=p.getValue();
			boolean qualified=p.getValueKind()==IMemberValuePair.K_QUALIFIED_NAME;
			if (v instanceof Object[] a) {
				StringBuilder b=new StringBuilder();
				for (Object o : a) b.append(b.length()>0 ? "," : "").append(qualified ? lastPart(o) : String.valueOf(o));
				params.put(p.getMemberName(),b.toString());
			}
			else params.put(p.getMemberName(),qualified ? lastPart(v) : String.valueOf(v));
		}
	}

	IzAnnotation(Element e) {
		fqn=e.getAttribute("type");
		for (Node n=e.getFirstChild();n!=null;n=n.getNextSibling()) {
			if (n instanceof Element p && p.getNodeName().equals("param")) params.put(p.getAttribute("name"),p.getAttribute("value"));
		}
	}

	private static String lastPart(Object o) {
		String s=String.valueOf(o);
		return s.substring(s.lastIndexOf('.')+1);
	}

	private static String resolve(String name,IType owner) throws JavaModelException {
		if (owner==null || owner.isBinary()) return name;
		String[][] r=owner.resolveType(name);
		return r!=null && r.length==1 ? (r[0][0].isEmpty() ? r[0][1] : r[0][0]+'.'+r[0][1]) : name;
	}

	private static String text(Object v) {
		if (v instanceof ITypeBinding t) return t.getErasure().getQualifiedName();
		if (v instanceof IVariableBinding b) return b.getName();
		if (v instanceof IAnnotationBinding a) return a.getAnnotationType().getQualifiedName();
		if (v instanceof Object[] a) {
			StringBuilder b=new StringBuilder();
			for (Object o : a) b.append(b.length()>0 ? "," : "").append(text(o));
			return b.toString();
		}
		return String.valueOf(v);
	}

	/** @return the text of the member, null when it has none */
	public String getParam(String name) {
		return params.get(name);
	}

	/** @return the text of the member, or the default when it has none */
	public String getParam(String name,String defaultValue) {
		String s=params.get(name);
		return s!=null ? s : defaultValue;
	}

	void writeTo(Document doc,Element parent) {
		Element e=doc.createElement("annotation");
		e.setAttribute("type",fqn);
		for (var p : params.entrySet()) {
			Element pe=doc.createElement("param");
			pe.setAttribute("name",p.getKey());
			pe.setAttribute("value",p.getValue());
			e.appendChild(pe);
		}
		parent.appendChild(e);
	}

	/** @return the annotation of the type name in the list, or null */
	static IzAnnotation find(Iterable<IzAnnotation> annotations,String fqn) {
		for (IzAnnotation a : annotations) {
			if (a.fqn.equals(fqn)) return a;
		}
		return null;
	}
}
