package com.zaltenex.java.parser;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

import org.eclipse.core.resources.IFile;

/**
 * The results of the parsers for one Java source file: one container per parser, named by its ID.
 */
public class ParsedJavaSourceContainer extends PropCnr {
	private static final long serialVersionUID=1L;

	public ParsedJavaSourceContainer() {
	}

	public ParsedJavaSourceContainer(Atom atom) {
		super(atom);
	}

	/** @return the name of the container of a file: its workspace path with '|' for '/' */
	public static Atom getAtom(IFile file) {
		return Atom.get(file.getFullPath().toString().replace('/','|'));
	}
}
