package com.zaltenex.java;

import com.zaltenex.java.parser.ParsedJavaSourceContainer;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import org.eclipse.core.resources.IFile;

/**
 * The results of parsing the Java sources of a project, one {@link ParsedJavaSourceContainer} per
 * source file; it lives in the root container of the project (module or plain Java project).
 */
public class JavaRootContainer extends PropCnr {
	private static final long serialVersionUID=1L;
	/** The name of the container in the root container. */
	public static final Atom ATOM=Atom.get("$java");

	public JavaRootContainer() {
		super(ATOM);
	}

	/** @return the container of the results of the file, created on first use */
	public synchronized ParsedJavaSourceContainer getContainer(IFile file) {
		Atom a=ParsedJavaSourceContainer.getAtom(file);
		GProp<?> p=getProp(a);
		if (p instanceof ParsedJavaSourceContainer c) return c;
		ParsedJavaSourceContainer c=new ParsedJavaSourceContainer(a);
		setProp2(c);
		return c;
	}
}
