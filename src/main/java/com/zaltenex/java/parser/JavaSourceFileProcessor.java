package com.zaltenex.java.parser;

import com.zaltenex.java.MethodLookup;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.compiler.ReconcileContext;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.text.edits.MultiTextEdit;

/**
 * The work of one {@link IJavaSourceParser} on one parsed Java source file: it parses the AST of
 * the file at each build and reconcile into its property container.
 */
public abstract class JavaSourceFileProcessor<C extends GProp<?>> {
	/** The property container of the results, below the container of the source file. */
	public C container;
	/** The parsed source file. */
	public ParsedJavaSource javaSource;
	private final IJavaSourceParser<C> parser;

	protected JavaSourceFileProcessor(IJavaSourceParser<C> parser) {
		this.parser=parser;
	}

	/**
	 * Bind the processor to its source: the container of the parser found in the file container is
	 * taken over (restored), else a new one is created and added.
	 */
	@SuppressWarnings("unchecked")
	final void initialize(ParsedJavaSource source,PropCnr fileContainer) {
		javaSource=source;
		Atom atom=Atom.get(parser.getID());
		C c=createPropertyContainer(source);
		GProp<?> old=fileContainer.getProp(atom);
		boolean restored=old!=null && old.getClass()==c.getClass();
		if (restored) {
			c.dispose();
			container=(C)old;
		}
		else {
			try {
				c.renameProp(atom);
			}
			catch (PropException e) {
				throw new IllegalStateException(e.getMessage(),e);
			}
			fileContainer.setProp2(c);
			container=c;
		}
		onInitialize();
		if (restored) onRestoreContainerClone();
	}

	/** @return a new, unnamed container of the results for the source */
	public abstract C createPropertyContainer(ParsedJavaSource source);

	/** The container and the source are set. */
	public abstract void onInitialize();

	/** The container was taken over from an earlier processor of the file. */
	public abstract void onRestoreContainerClone();

	/** @return whether the file must be compiled again so that its results are up to date */
	public abstract boolean isReparseRequired();

	/** Parse the AST of a build. */
	public abstract void parse(CompilationUnit unit) throws CoreException;

	/** Parse the AST of an editor reconcile. */
	public abstract void reconcile(ReconcileContext context,CompilationUnit unit);

	/** The source is disposed. */
	public abstract void dispose();

	/** @return whether edits of the source are pending */
	public boolean isRefactorRequired() {
		return false;
	}

	/** Add the pending edits of the source. */
	public void onRefactorCommit(MultiTextEdit edit) {
	}

	/**
	 * @return null when the class declared in the source satisfies the requirements, else why not;
	 *         "n/a" when the processor does not know the class
	 */
	public String validateClass(IType type,String requiredInterface,String requiredClassAnnotation,String backRefPropAttr,String backRefPropValue) {
		return "n/a";
	}

	/** @return the lookup of a method of a class declared in the source, null when not known */
	protected MethodLookup validateMethod(IType type,String methodName,boolean isStatic,String requiredAnnotation,
			String backRefPropAttr,String backRefPropValue,boolean checkSignatureAnnotation) {
		return null;
	}

	/** Add the names of the methods of the source that may be chosen (see JavaHelper.getAvailableMethods). */
	protected void getAvailableMethods(ArrayList<String> methods,IType type,String annotation,String staticAnnotation) {
	}
}
