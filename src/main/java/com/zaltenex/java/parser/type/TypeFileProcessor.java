/*
 * Collects the type declarations and their methods for one parsed Java source, and answers class
 * and method validation queries from them. parse empties the container, clears the source's
 * problems and signature cache, then walks the AST. Each TypeDeclaration with a resolved binding
 * is stored in the container. Each MethodDeclaration with a resolved binding is attached to the
 * stored declaration of its declaring class. The AST visitor reaches a type before the methods in
 * its body, so the declaring class is already registered. Later lookups use the type's
 * dot-separated fully qualified name against the container that parse filled.
 */
package com.zaltenex.java.parser.type;

import com.zaltenex.java.JavaHelper;
import com.zaltenex.java.MethodLookup;
import com.zaltenex.java.parser.IJavaSourceParser;
import com.zaltenex.java.parser.JavaSourceFileProcessor;
import com.zaltenex.java.parser.ParsedJavaSource;
import com.galvedor.ILog;

import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.compiler.ReconcileContext;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class TypeFileProcessor extends JavaSourceFileProcessor<TypesContainer> {
	
	TypeFileProcessor(IJavaSourceParser<TypesContainer> parser) {
		super(parser);
	}

	@Override
	public void dispose() {
	}

	@Override
	public TypesContainer createPropertyContainer(ParsedJavaSource source) {
		return new TypesContainer();
	}

	@Override
	public void onInitialize() {
		container.setJavaSource(javaSource);
	}

	@Override
	public void onRestoreContainerClone() {
	}

	@Override
	public boolean isReparseRequired() {
		// A reparse is requested only when the container already holds at least one declaration,
		// so an empty container never asks for one.
		return container.hasTypeDeclarations();
	}
	
	public IzTypeDeclaration[] getTypes() {
		// Returns a copy taken under the container's lock, so callers can iterate while a
		// concurrent parse rebuilds the map.
		return container.getTypeDeclarations();
	}
	
	@Override
	public void parse(CompilationUnit cu) throws CoreException {
		// Removing declarations
		container.clearTypeDeclarations();

		// Clearing errors
		javaSource.removeAllProblems();
		// Problems and cached signatures are dropped before visiting because they belong to the
		// previous parse; the method declarations created below work against this same source.
		javaSource.clearSignatureCache();

		// Now visiting all AST and finding the types and methods
		cu.accept(new ASTVisitor() {
			// Visiting the Type Declaration (class or interface)
			@Override
			public boolean visit(TypeDeclaration node) {
				ITypeBinding td = node.resolveBinding();
				// A type whose binding cannot be resolved is skipped, and so are its methods,
				// since they will find no declaration under their class name.
				if (td != null) {
					IzTypeDeclaration dcl = new IzTypeDeclaration(node, td);
					container.addTypeDeclaration(dcl);
				}
				// Returning true makes the visitor descend into the type body, which is how nested
				// types and the method declarations get visited.
				return true;
			}
			
			// Visiting Method Declaration
			@Override
			public boolean visit(MethodDeclaration node) {
				IMethodBinding mb = node.resolveBinding();
				if (mb != null) {
					String classFQN = JavaHelper.getClassFQN(mb.getDeclaringClass());
					// The declaring class's name, as derived by JavaHelper, must match the key the
					// type was stored under; a method whose class was not registered is dropped.
					IzTypeDeclaration td = container.getTypeDeclaration(classFQN);
					if (td != null) {
						IzMethodDeclaration an = new IzMethodDeclaration(td, node, mb, javaSource);
						td.addMethodDeclaration(an);
					}
				}
				return true;
			}
		});
	}
	
	@Override
	public void reconcile(ReconcileContext context, CompilationUnit cu) {
		try {
			parse(cu);
		} catch (CoreException e) {
			// Reconcile failures are logged as warnings instead of propagated, leaving the
			// container as far as parse got before the exception.
			ILog.WARNING(TypeFileProcessor.class, "Could not update types and methods", e);
		}
	}

	@Override
	public String validateClass(IType type, String requiredInterface, String requiredClassAnnotation,
			String backRefPropAttr, String backRefPropValue) {
		// Returns null when the class passes, otherwise a message. Instantiability is checked
		// first; the annotation check runs only when no interface is required or the required
		// interface is implemented.
		String s;
		String classFQN = type.getFullyQualifiedName('.');
		IzTypeDeclaration dcl = container.getTypeDeclaration(classFQN);
		if (dcl != null) {
			s = dcl.canInstantiate();
			if (s == null) {
				if (requiredInterface != null && !dcl.implementsInterface(requiredInterface)) {
					s = JavaHelper.validateClass(type, requiredInterface);
				} else if (requiredClassAnnotation != null) {
					s = dcl.checkAnnotation(requiredClassAnnotation, backRefPropAttr, backRefPropValue);
				}
			}
		} else {
			// A type that this source does not declare yields "n/a" rather than null, so it is not
			// reported as valid.
			s = "n/a";
		}
		return s;
	}

	@Override
	protected MethodLookup validateMethod(IType type, String methodName, boolean isConstructor, String requiredAnnotation,
			String backRefPropAttr, String backRefPropValue, boolean checkSignatureAnnotation) {
		String classFQN = type.getFullyQualifiedName('.');
		IzTypeDeclaration dcl = container.getTypeDeclaration(classFQN);
		if (dcl != null) {
			return dcl.validateMethod(methodName, isConstructor, requiredAnnotation, backRefPropAttr, backRefPropValue, checkSignatureAnnotation);
		} else {
			// For a type not declared in this source, the returned lookup carries only a message
			// naming the class and the method.
			MethodLookup ml = new MethodLookup();
			ml.msg = "Class '" + classFQN + "' is not found, the method '" + methodName + "' cannot be looked up";
			return ml;
		}
	}
	
	@Override
	protected void getAvailableMethods(ArrayList<String> methods, IType type, String methodName, String excludeSignature) {
		// Every declaration in this source adds its candidates to the same list, so the result
		// mixes methods from all types in the file.
		for (IzTypeDeclaration dcl : getTypes()) {
			dcl.getAvailableMethods(methods, type, methodName, excludeSignature);
		}
	}
}
