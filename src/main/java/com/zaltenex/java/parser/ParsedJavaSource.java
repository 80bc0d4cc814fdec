package com.zaltenex.java.parser;

import com.zaltenex.java.JavaClass;
import com.zaltenex.java.JavaManager;
import com.zaltenex.java.JavaProject;
import com.zaltenex.java.JavaSource;
import com.zaltenex.java.MethodLookup;
import com.zaltenex.java.parser.type.IzTypeDeclaration;
import com.zaltenex.java.parser.type.TypeFileProcessor;
import com.zaltenex.java.problem.AnnotationProblem;
import com.zaltenex.java.prop.IClassReferenceListener;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.DesignerProp;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.compiler.BuildContext;
import org.eclipse.jdt.core.compiler.CategorizedProblem;
import org.eclipse.jdt.core.compiler.ReconcileContext;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.TextFileChange;
import org.eclipse.text.edits.MultiTextEdit;

/**
 * A Java source file of a Java project, parsed at each build and reconcile by the processors of the
 * registered parsers. It keeps their problems (reported to JDT), the designer properties referred
 * to by string literals (for the hover), the classes it declares that properties refer to, and the
 * pending edits of its designer references.
 */
public class ParsedJavaSource extends JavaSource {
	private record Mark(int end,DesignerProp prop) {
	}

	private volatile IFile file;
	private final ModuleModel model;
	private final ParsedJavaSourceContainer container;
	private final JavaSourceFileProcessor<?>[] processors;
	private final HashMap<JavaSourceFileProcessor<?>,ArrayList<AnnotationProblem>> problems=new HashMap<>();
	private final TreeMap<Integer,Mark> marks=new TreeMap<>();
	private final ConcurrentHashMap<String,String> signatures=new ConcurrentHashMap<>();
	private JavaSourceFileProcessor<?> current;
	private volatile boolean disposed, valid, refactoringRequired;
	/** The modification stamp of the file when it was last parsed by a build */
	private volatile long parsedStamp;

	/**
	 * @param model     the module of the Java project, null for a plain Java project
	 * @param container the container of the results of the file
	 */
	public ParsedJavaSource(IFile file,ModuleModel model,ParsedJavaSourceContainer container,ArrayList<IJavaSourceParser<?>> parsers) {
		this.file=file;
		this.model=model;
		this.container=container;
		ArrayList<JavaSourceFileProcessor<?>> al=new ArrayList<>();
		boolean reparse=false;
		for (IJavaSourceParser<?> parser : parsers) {
			JavaSourceFileProcessor<?> p=parser.createProcessor();
			boolean restored=container.getProp(parser.getID())!=null;
			p.initialize(this,container);
			reparse|=restored && p.isReparseRequired();
			problems.put(p,new ArrayList<>());
			al.add(p);
		}
		processors=al.isEmpty() ? null : al.toArray(new JavaSourceFileProcessor<?>[al.size()]);
		if (reparse) triggerRecompile();
	}

	@Override
	public Type getType() {
		return Type.PARSED;
	}

	@Override
	public ModuleModel getModel() {
		return model;
	}

	@Override
	public IFile getSourceFile() {
		return file;
	}

	public String getFileName() {
		return file.getFullPath().toString();
	}

	public IJavaProject getJavaProject() {
		return JavaCore.create(file.getProject());
	}

	public boolean isDisposed() {
		return disposed;
	}

	/** @return whether the source was parsed since it was created, and is not disposed */
	public boolean isValid() {
		return valid && !disposed;
	}

	/** @return the processors, null when no parser is registered */
	public JavaSourceFileProcessor<?>[] getJavaSourceFileProcessors() {
		return processors;
	}

	public TypeFileProcessor getTypeFileProcessor() {
		if (processors!=null) for (JavaSourceFileProcessor<?> p : processors) {
			if (p instanceof TypeFileProcessor t) return t;
		}
		return null;
	}

	// ---------------------------------------------------------------- parsing

	private synchronized void run(Consumer<JavaSourceFileProcessor<?>> action) {
		if (disposed || processors==null) return;
		for (JavaSourceFileProcessor<?> p : processors) {
			current=p;
			try {
				action.accept(p);
			}
			catch (RuntimeException e) {
				ILog.SEVERE(ParsedJavaSource.class,"Parser '"+p.getClass().getSimpleName()+"' failed on "+getFileName(),e);
			}
			finally {
				current=null;
			}
		}
	}

	/** Parse the AST of a build and report the problems found to it; pending edits are scheduled again. */
	public void parse(BuildContext context,CompilationUnit unit) {
		long stamp=file.getModificationStamp();
		run(p->{
			try {
				p.parse(unit);
			}
			catch (Exception e) {
				ILog.SEVERE(ParsedJavaSource.class,"Failed parsing "+getFileName(),e);
			}
		});
		if (disposed) return;
		parsedStamp=stamp;
		valid=true;
		CategorizedProblem[] pa=getProblems();
		if (pa.length>0) context.recordNewProblems(pa);
		JavaManager.getInstance().onParsed(this);
		if (isRefactoringRequired()) JavaManager.getInstance().flagRefactoringRequired(this);
		for (JavaClass jc : getClasses()) jc.triggerSWTChangeEvent();
	}

	/** Parse the AST of an editor reconcile and report the problems found to it. */
	public void reconcile(ReconcileContext context) {
		CompilationUnit unit;
		try {
			unit=context.getAST(AST.getJLSLatest());
		}
		catch (JavaModelException e) {
			ILog.WARNING(ParsedJavaSource.class,"No AST to reconcile "+getFileName(),e);
			return;
		}
		if (unit==null) return;
		run(p->p.reconcile(context,unit));
		if (!disposed) context.putProblems(AnnotationProblem.MARKER_TYPE,getProblems());
	}

	private CategorizedProblem[] getProblems() {
		ArrayList<CategorizedProblem> al=new ArrayList<>();
		synchronized (this) {
			for (ArrayList<AnnotationProblem> l : problems.values()) al.addAll(l);
		}
		return al.toArray(new CategorizedProblem[al.size()]);
	}

	/** Add a problem of the processor that is parsing. */
	public synchronized void addProblem(AnnotationProblem problem) {
		ArrayList<AnnotationProblem> l=current!=null ? problems.get(current) : null;
		if (l!=null) l.add(problem);
	}

	/** Remove the problems of the processor that is parsing. */
	public synchronized void removeAllProblems() {
		ArrayList<AnnotationProblem> l=current!=null ? problems.get(current) : null;
		if (l!=null) l.clear();
	}

	/** @return the simple signatures of the methods met while parsing, by binding key */
	public Map<String,String> getSignatureCache() {
		return signatures;
	}

	public void clearSignatureCache() {
		signatures.clear();
	}

	// ---------------------------------------------------------------- designer properties in strings

	/** A string literal from start (length characters) refers to a designer property. */
	public void addDesignerPropFromPositionInString(int start,int length,DesignerProp prop) {
		synchronized (marks) {
			marks.put(start,new Mark(start+length,prop));
		}
	}

	public void resetDesignerPropFromPositionInString() {
		synchronized (marks) {
			marks.clear();
		}
	}

	/** @return the designer property referred to by the string literal at the offset, or null */
	public DesignerProp getDesignerPropFromPositionInString(int offset) {
		synchronized (marks) {
			Map.Entry<Integer,Mark> e=marks.floorEntry(offset);
			return e!=null && offset<e.getValue().end() ? e.getValue().prop() : null;
		}
	}

	// ---------------------------------------------------------------- classes

	@Override
	protected String validateClass(JavaClass jc,IClassReferenceListener l) {
		IType t=jc.getType();
		String attr=l.isAnnotationBackReferenceRequired() ? "ref" : null;
		TypeFileProcessor tfp=getTypeFileProcessor();
		String s=tfp!=null ? tfp.validateClass(t,l.getRequiredInterface(),l.getRequiredClassAnnotation(),attr,l.getAnnotationBackReference()) : "n/a";
		if (!"n/a".equals(s)) return s;
		try {
			return IzTypeDeclaration.validateClass(new IzTypeDeclaration(t),t,l);
		}
		catch (JavaModelException e) {
			return "Class '"+jc.getClassName()+"' cannot be read: "+e.getMessage();
		}
	}

	@Override
	protected MethodLookup validateMethod(JavaClass jc,String methodName,boolean isStatic,String requiredAnnotation,
			String backRefPropAttr,String backRefPropValue,boolean checkSignatureAnnotation) {
		IType t=jc.getType();
		JavaSourceFileProcessor<?> tfp=getTypeFileProcessor();
		if (tfp!=null && declares(jc.getClassName()))
			return tfp.validateMethod(t,methodName,isStatic,requiredAnnotation,backRefPropAttr,backRefPropValue,checkSignatureAnnotation);
		try {
			return new IzTypeDeclaration(t).validateMethod(methodName,isStatic,requiredAnnotation,backRefPropAttr,backRefPropValue,checkSignatureAnnotation);
		}
		catch (JavaModelException e) {
			return new MethodLookup("Class '"+jc.getClassName()+"' cannot be read: "+e.getMessage());
		}
	}

	private boolean declares(String className) {
		TypeFileProcessor tfp=getTypeFileProcessor();
		if (tfp!=null) for (IzTypeDeclaration t : tfp.getTypes()) {
			if (t.classFQN.equals(className)) return true;
		}
		return false;
	}

	@Override
	protected boolean isRenewRequired(JavaClass jc) {
		IType t=jc.getType();
		return disposed || t==null || !t.exists() || !file.equals(t.getResource());
	}

	/** The classes of the source that are found elsewhere now get their listeners to look them up again. */
	public void resolveClassReferences() {
		for (JavaClass jc : getClasses()) {
			if (isRenewRequired(jc)) jc.triggerSWTChangeEvent();
		}
	}

	/** Add the public or static classes declared in the source. */
	public void getPublicOrStaticClasses(ArrayList<JavaClass> al) {
		TypeFileProcessor tfp=getTypeFileProcessor();
		if (tfp==null || disposed) return;
		IJavaProject jp=getJavaProject();
		for (IzTypeDeclaration t : tfp.getTypes()) {
			if (!t.isPublicOrStatic()) continue;
			try {
				IType it=jp.findType(t.classFQN);
				if (it!=null) al.add(getClass(t.classFQN,it,null));
			}
			catch (JavaModelException e) {
			}
		}
	}

	/** Add the names of the methods that may be chosen (see JavaHelper.getAvailableMethods). */
	public void getAvailableMethods(ArrayList<String> methods,IType type,String annotation,String staticAnnotation) {
		if (processors!=null && !disposed) for (JavaSourceFileProcessor<?> p : processors) p.getAvailableMethods(methods,type,annotation,staticAnnotation);
	}

	/**
	 * The file was moved (or renamed): the classes of a new package are renamed and the results
	 * container follows the file.
	 *
	 * @param oldPackage the package before, null when not in a source folder
	 * @param newPackage the package after, null when not in a source folder
	 */
	public void onJavaSourceMoved(IFile to,String oldPackage,String newPackage) {
		file=to;
		JavaProject jp=JavaManager.getInstance().getJavaProject(to.getProject());
		PropCnr target=jp!=null ? jp.getJavaRootContainer() : null;
		Atom atom=ParsedJavaSourceContainer.getAtom(to);
		try {
			if (target!=null && target!=container.getParent() && container.getParent()!=null) target.moveProp(container,atom,-1);
			else container.renameProp(atom);
		}
		catch (PropException e) {
			ILog.WARNING(ParsedJavaSource.class,"Results of "+getFileName()+" not moved",e);
		}
		if (oldPackage==null || newPackage==null || oldPackage.equals(newPackage)) return;
		for (JavaClass jc : getClasses()) {
			String n=jc.getClassName();
			String rest=oldPackage.isEmpty() ? n : n.startsWith(oldPackage+'.') ? n.substring(oldPackage.length()+1) : null;
			if (rest!=null && rest.indexOf('.')<0) jc.onRename(newPackage.isEmpty() ? rest : newPackage+'.'+rest);
		}
	}

	/**
	 * A Java element of the source was renamed by a refactoring.
	 *
	 * @param declaringType null for a class rename, else the class of a renamed method
	 * @param oldName       the old class name, or the method key "name,signature"
	 * @param newName       the new class name, or the method key "name,signature"
	 */
	public void onRefactoringChange(String declaringType,String oldName,String newName) {
		if (declaringType==null) {
			for (JavaClass jc : getClasses()) {
				String n=jc.getClassName();
				if (n.equals(oldName)) jc.onRename(newName);
				else if (n.startsWith(oldName+'.')) jc.onRename(newName+n.substring(oldName.length()));
			}
			return;
		}
		int i=oldName.indexOf(','), j=newName.indexOf(',');
		if (i<0 || j<0) return;
		String signature=oldName.substring(i+1);
		for (JavaClass jc : getClasses()) {
			if (jc.getClassName().equals(declaringType)) jc.onMethodRenamed(signature,oldName.substring(0,i),newName.substring(0,j));
		}
	}

	// ---------------------------------------------------------------- recompile and refactoring

	/** Have the file compiled again (asynchronously). */
	public void triggerRecompile() {
		IFile f=file;
		if (disposed || !f.isAccessible()) return;
		ICompilationUnit cu=JavaCore.createCompilationUnitFrom(f);
		if (cu!=null) RecompileTrigger.triggerRecompile(cu);
	}

	/** Edits of the designer references of the source are pending: the manager schedules them. */
	public void flagRefactoringRequired() {
		refactoringRequired=true;
		JavaManager.getInstance().flagRefactoringRequired(this);
	}

	public boolean isRefactoringRequired() {
		if (!refactoringRequired || disposed || processors==null) return false;
		for (JavaSourceFileProcessor<?> p : processors) {
			if (p.isRefactorRequired()) return true;
		}
		return false;
	}

	/**
	 * @return the change with the pending edits of the source, null when there are none or when the
	 *         file changed since its last parse: then the edits wait for the next parse
	 */
	public Change refactor() {
		MultiTextEdit edit=new MultiTextEdit();
		TextFileChange change=new TextFileChange("Designer references in "+file.getName(),file);
		synchronized (this) {
			if (!refactoringRequired || disposed || processors==null) return null;
			// Taken before the stamp is compared, so the change is refused when the file changes later.
			change.initializeValidationData(null);
			// The file changed since its last parse: the edits wait for the next one (see parse).
			if (file.getModificationStamp()!=parsedStamp) return null;
			refactoringRequired=false;
			for (JavaSourceFileProcessor<?> p : processors) {
				if (p.isRefactorRequired()) p.onRefactorCommit(edit);
			}
		}
		if (!edit.hasChildren()) return null;
		change.setEdit(edit);
		return change;
	}

	// ---------------------------------------------------------------- disposal

	/** Remove the results container from its tree and dispose it. */
	public void disposeContainer() {
		PropCnr parent=container.getParent();
		if (parent!=null) parent.removeProp2(container.getPropAtom());
		else container.dispose();
	}

	/** Dispose the source: the processors are released and the listeners of its classes reconnect. */
	public void dispose() {
		synchronized (this) {
			if (disposed) return;
			disposed=true;
			problems.clear();
		}
		if (processors!=null) for (JavaSourceFileProcessor<?> p : processors) p.dispose();
		resetDesignerPropFromPositionInString();
		signatures.clear();
		disposeClasses();
	}

	@Override
	public String toString() {
		return "ParsedJavaSource["+getFileName()+(disposed ? ",disposed" : "")+"]";
	}
}
