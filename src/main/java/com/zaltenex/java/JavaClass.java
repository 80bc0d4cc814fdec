package com.zaltenex.java;

import com.zaltenex.java.parser.ParsedJavaSource;
import com.zaltenex.java.prop.IClassReferenceListener;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.galvedor.event.GEvent;
import com.galvedor.prop.GProp;

import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jdt.core.IType;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * A Java class referenced by designer properties (its listeners), found in a {@link JavaSource}. It
 * checks the class and its methods against what the properties require, and tells them about
 * renames and changes. It is disposed when its last listener is gone or its source is dropped.
 */
public class JavaClass {
	private final JavaSource javaSource;
	private final CopyOnWriteArrayList<IClassReferenceListener> listeners=new CopyOnWriteArrayList<>();
	private volatile String className;
	private volatile IType type;
	private volatile boolean resolved, disposed;

	JavaClass(JavaSource javaSource,String className,IType type) {
		this.javaSource=javaSource;
		this.className=className;
		this.type=type;
	}

	public String getClassName() {
		return className;
	}

	/** @return the type of the class, null when it is not found */
	public IType getType() {
		return type;
	}

	void setType(IType type) {
		this.type=type;
	}

	public JavaSource getJavaSource() {
		return javaSource;
	}

	public boolean isDisposed() {
		return disposed;
	}

	/** @return whether the last resolution found the class */
	public boolean isResolved() {
		return resolved;
	}

	/** @return whether the listeners must look the class up again (it is gone or now found elsewhere) */
	public boolean isRenewReferenceRequired() {
		return disposed || javaSource.isRenewRequired(this);
	}

	void addListener(IClassReferenceListener l) {
		listeners.addIfAbsent(l);
	}

	/** The listener no longer refers to the class; without listeners the class is disposed. */
	public void onDispose(IClassReferenceListener l) {
		listeners.remove(l);
		if (listeners.isEmpty() && !disposed) {
			dispose();
			javaSource.onClassDisposed(this);
		}
	}

	void dispose() {
		disposed=true;
		resolved=false;
	}

	/** Check the class against the requirements of the listener and tell it the result. */
	public void resolve(IClassReferenceListener l) {
		IType t=type;
		boolean found=!disposed && t!=null && t.exists();
		String msg=found ? javaSource.validateClass(this,l) : "Class '"+className+"' is not found";
		resolved=found;
		l.onResolve(this,found,msg);
	}

	/**
	 * A property asks for the parse result of the class (cross reference): a referring property is
	 * resolved again, and the parsed source of the class is compiled again so that its annotations
	 * are checked against the property.
	 */
	public void onQuery(GProp<?> prop,GEvent event) {
		if (prop instanceof IClassReferenceListener l && listeners.contains(l)) resolve(l);
		if (javaSource instanceof ParsedJavaSource pjs) pjs.triggerRecompile();
	}

	/**
	 * Look up a method of the class.
	 *
	 * @param isStatic                 whether the method must be static
	 * @param requiredAnnotation       the annotation the method must carry, or null
	 * @param backRefPropAttr          the member of that annotation that must name backRefPropValue, or null
	 * @param checkSignatureAnnotation whether the method signature must be the one of the annotation
	 */
	public MethodLookup validateMethod(String methodName,boolean isStatic,String requiredAnnotation,String backRefPropAttr,
			String backRefPropValue,boolean checkSignatureAnnotation) {
		IType t=type;
		if (disposed || t==null || !t.exists()) return new MethodLookup("Class '"+className+"' is not found, the method '"+methodName+"' cannot be looked up");
		return javaSource.validateMethod(this,methodName,isStatic,requiredAnnotation,backRefPropAttr,backRefPropValue,checkSignatureAnnotation);
	}

	/** Tell the listeners, on the SWT thread, that the Java source of the class changed. */
	public void triggerSWTChangeEvent() {
		if (listeners.isEmpty()) return;
		Runnable r=()->{
			for (IClassReferenceListener l : listeners) l.onJavaChangedSWT(this);
		};
		Display d=PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDisplay() : null;
		if (d!=null && !d.isDisposed()) d.asyncExec(r);
		else r.run();
	}

	/** The class was renamed (refactored or moved): the listeners take the new name. */
	public void onRename(String newClassName) {
		if (newClassName.equals(className)) return;
		javaSource.renameClass(this,newClassName);
		className=newClassName;
		for (IClassReferenceListener l : listeners) {
			l.onRename(this,newClassName);
			onRefactored(l);
		}
	}

	/** A method of the class was renamed: the listeners follow it. */
	public void onMethodRenamed(String signature,String oldMethodName,String newMethodName) {
		for (IClassReferenceListener l : listeners) {
			l.onMethodRenamed(this,signature,oldMethodName,newMethodName);
			onRefactored(l);
		}
	}

	/** The designer file of a listener is saved after the refactoring. */
	private static void onRefactored(IClassReferenceListener l) {
		ModuleModel m=l instanceof GProp<?> p ? ProjectManager.getInstance().getModuleModel(p) : null;
		if (m!=null) m.onJavaRefactored((GProp<?>)l);
	}

	@Override
	public String toString() {
		return "JavaClass["+className+","+javaSource.getType()+(disposed ? ",disposed" : "")+"]";
	}
}
