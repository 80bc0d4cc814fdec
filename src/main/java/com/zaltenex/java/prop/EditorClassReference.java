/*
 * Property whose string value names a Java class, kept in step with a JavaClass handle that
 * resolves that name and reports back through the listener callbacks. When the value changes or
 * references are resolved, the handle is created or replaced under the object lock. The replaced
 * handle is disposed outside the lock, and resolution starts; it ends in onResolve. onResolve sets
 * or removes the "ref" error and tells the parent through a JavaClassEvent. Disposal, renames and
 * Java changes also reach the parent. Method renames are forwarded both to the parent and to the
 * method references beneath it that use this class.
 */
package com.zaltenex.java.prop;

import com.zaltenex.java.JavaClass;
import com.zaltenex.java.JavaHelper;
import com.zaltenex.java.JavaManager;
import com.zaltenex.java.event.JavaClassEvent;
import com.zaltenex.java.event.JavaMethodEvent;
import com.galvedor.event.GEvent;
import com.galvedor.event.ResolveReferencesEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IClassReferenceOwner;
import com.galvedor.prop.IClassReferenceOwnerUpdates;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItem;

import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class EditorClassReference extends ClassReference implements IClassReferenceListener {
	
	public static final String ERROR_ID = "ref";

	/**
	 * Written under the object lock but read without it by getReference, getType, ensureReference
	 * and the query case.
	 */
	private volatile JavaClass javaClass;
	
	public EditorClassReference() {
	}

	public EditorClassReference(Atom parent) {
		super(parent);
	}

	public EditorClassReference(Atom parent, String editorName) {
		super(parent, editorName);
	}

	@Override
	public EditorClassReference clone() {
		EditorClassReference n = (EditorClassReference) super.clone();
		// The copy starts without a handle so it does not share the original's registration; a new
		// one is created on its next value change or resolve.
		n.javaClass = null;
		return n;
	}

	public void setRequiredInterface(String implementsInterface) {
		this.implementsInterface = implementsInterface;
	}

	@Override
	public String getRequiredInterface() {
		return implementsInterface;
	}

	public void setRequiredClassAnnotation(String requiredAnnotation) {
		this.requiredAnnotation = requiredAnnotation;
	}

	@Override
	public String getRequiredClassAnnotation() {
		return requiredAnnotation;
	}

	@Override
	public boolean isAnnotationBackReferenceRequired() {
		PropCnr parent = getParent();
		if (parent instanceof IClassReferenceOwner) {
			// Only an IClassReferenceOwner parent can demand a back reference, answered for this
			// property's name; any other parent means none is required.
			return ((IClassReferenceOwner) parent).isClassReferenceAnnotationBackReferenceRequired(getPropName());
		} else {
			return false;
		}
	}

	@Override
	public String getAnnotationBackReference() {
		return getParent().getReferencePropName();
	}
	
	@Override
	public PropCnr getBackReferenceProperty() {
		return getParent();
	}

	//--------------------------------------------------------------------------
	// Event handling
	//--------------------------------------------------------------------------

	@Override
	public void onEventSelf(GEvent event) {
		switch(event.getEventID()) {
		case 1:
			// -------------------------------------------------------------------
			// Value Change. However if the value is not changed ignoring the call
			JavaClass old = null;
			JavaClass cn = null;
			boolean isClearError;
			synchronized (this) {
				isClearError = false;
				// A missing value reads as "", which is treated as "no class".
				String name = getString("");
				if (name.isEmpty()) {
					old = javaClass;
					javaClass = null;
					isClearError = true;
				} else if (javaClass == null || !name.equals(javaClass.getClassName())) {
					old = javaClass;
					cn = javaClass = JavaHelper.createClassReference(this, name, this);
				} else {
					// Value is not changed -> returning
					return;
				}
			}
			// The old handle is disposed after the lock is released, so its callbacks do not run
			// while this object is locked.
			if (old != null) {
				old.onDispose(this);
			}
			if (isClearError) {
				removePropError(ERROR_ID);
			}
			// When the value was cleared, cn is null and nothing is resolved.
			resolveJavaClass(cn);
			break;
			
		case 16:
			// -------------------------------------------------------------------
			// Requesting parse result (for cross reference)
			JavaClass jc = javaClass;
			if (jc != null) {
				jc.onQuery(this, event);
			}
			break;
		}
	}
	
	@Override
	protected void onReferenceEvent(ResolveReferencesEvent event) {
		// Classes resolve in the first pass only; EditorMethodReference resolves in the
		// post-resolving pass, so the class handle exists before methods look it up.
		if (!event.isPostResolving()) {
			resolveReference();
		}
	}


	@Override
	protected void onPropDispose() {
		JavaClass jc;
		synchronized (this) {
			jc = javaClass;
			javaClass = null;
		}
		if (jc != null) {
			jc.onDispose(this);
		}
		// Notifying the property owner (if the owner is not in the disposing phase)
		PropCnr parent = getParent();
		// A parent that is itself disposing is not notified.
		if (parent != null && !parent.isDisposed()) {
			notifyClassChanged();
		}
		super.onPropDispose();
	}

	private void resolveReference() {
		// Read before taking the lock; it decides whether an empty value must clear an error and
		// whether a resolved handle needs resolving again.
		boolean hasError = getPropError(ERROR_ID) != null;
		boolean isClearError = false;
		JavaClass old = null;
		JavaClass cn = null;
		synchronized (this) {
			String name = getString("");
			if (name.isEmpty()) {
				old = javaClass;
				javaClass = null;
				isClearError = hasError;
			} else if (javaClass == null || javaClass.isRenewReferenceRequired()) {
				old = javaClass;
				cn = javaClass = JavaHelper.createClassReference(this, name, this);
			} else if (hasError || !javaClass.isResolved()) {
				cn = javaClass;
			}
		}
		// Disposes the replaced handle, never the one just chosen for resolution.
		if (old != null && old != cn) {
			old.onDispose(this);
		}
		if (isClearError) {
			removePropError(ERROR_ID);
		}
		resolveJavaClass(cn);
	}

	private void resolveJavaClass(JavaClass clsRef) {
		if (clsRef != null) {
			IWorkbench workbench = PlatformUI.getWorkbench();
			// Resolution is skipped while the workbench is shutting down or unavailable.
			if (workbench != null && !workbench.isClosing()) {
				if (JavaManager.DEBUG) {
					System.err.printf(">>> ClassReference.resolv(%s): class=%s, interface=%s, annotation=%s%n",
							clsRef.getJavaSource().getType(),
							getString(),
							getRequiredInterface(),
							getRequiredClassAnnotation());
				}
				clsRef.resolve(this);
				if (JavaManager.DEBUG) {
					System.err.printf("<<< ClassReference.resolv(%s): class=%s, interface=%s, annotation=%s%n",
							clsRef.getJavaSource().getType(),
							getString(),
							getRequiredInterface(),
							getRequiredClassAnnotation());
				}
			}
		}
	}

	//--------------------------------------------------------------------------
	// Interface for the user
	//--------------------------------------------------------------------------

	public JavaClass getReference() {
		return javaClass;
	}

	/**
	 * Creates the handle on demand when the value is non-empty, this property is live and the
	 * reference tree is valid; otherwise it may still return null.
	 */
	public JavaClass ensureReference() {
		JavaClass cn = javaClass;
		if (cn == null && !isDisposed()) {
			if (!getString("").isEmpty()) {
				if (isPropReferenceTreeValid()) {
					resolveReference();
					cn = javaClass;
				}
			}
		}
		return cn;
	}

	public IType getType() {
		JavaClass jcn = javaClass;
		return jcn != null ? jcn.getType() : null;
	}
	
	public boolean canShowInJavaEditor() {
		IType cls = getType();
		// Only types backed by an accessible resource with the "java" extension qualify; no
		// resource or a JavaModelException gives false.
		if (cls != null) try {
			IResource resource = cls.getUnderlyingResource();
			if (resource != null && resource.isAccessible()) {
				String ext = resource.getFileExtension();
				return "java".equals(ext);
			}
		} catch (JavaModelException e) {
		}
		return false;
	}
	
	public boolean showInJavaEditor(Shell shell) {
		IType cls = getType();
		return JavaHelper.gotoJava(shell, "Go to class declaration", cls);
	}

	//--------------------------------------------------------------------------
	// IClassReferenceListener interface
	//--------------------------------------------------------------------------

	@Override
	public void onResolve(JavaClass jcn, boolean isClassFound, String error) {
		if (JavaManager.DEBUG) {
			System.err.printf("ClassReference.onResolve: class=%s, interface=%s, annotation=%s --> isClassFound=%b, msg=%s%n",
					getString(),
					getRequiredInterface(),
					getRequiredClassAnnotation(),
					isClassFound,
					error);
		}
		// A null error always clears; a message is shown only while the property is live and its
		// reference tree is valid.
		if (error == null) {
			removePropError(ERROR_ID);
		} else if (!isDisposed() && isPropReferenceTreeValid()) {
			addPropError(new PropErrorItem(ERROR_ID, error, 2));
		}
		// A found class notifies the parent. A disposed handle is dropped and the name is resolved
		// to a fresh handle. A handle needing renewal is left to notify its references.
		if (isClassFound) {
			// Class is found
			notifyClassChanged();
		} else if (jcn.isDisposed()) {
			// JavaClass is disposed -> trying to reconnect to another class
			disposeReference();
			resolveReference();
			notifyClassChanged();
		} else if (jcn.isRenewReferenceRequired()) {
			// The JavaClass is notified first, it then notifies its references
			jcn.triggerSWTChangeEvent();
		}
	}	

	@Override
	public void onRename(JavaClass jc, String newClassName) {
		// The old name is read before the value is replaced, so the owner receives both names.
		String oldName = getString();
		setPropValue(newClassName);
		notifyClassChanged();
		PropCnr parent = getParent();
		if (parent instanceof IClassReferenceOwnerUpdates) {
			((IClassReferenceOwnerUpdates) parent).onClassRefactored(this, oldName, newClassName);
		}
	}

	@Override
	public void onJavaChangedSWT(JavaClass jc) {
		// Dropping the handle first makes resolveReference build a new one rather than reuse the
		// stale one.
		if (jc.isRenewReferenceRequired()) {
			disposeReference();
		}
		resolveReference();
		notifyClassChanged();
		PropCnr parent = getParent();
		if (parent instanceof IClassReferenceOwnerUpdates) {
			((IClassReferenceOwnerUpdates) parent).onClassReferenceChanged(this);
		}
	}

	private void disposeReference() {
		JavaClass jc;
		synchronized (this) {
			jc = javaClass;
			javaClass = null;
		}
		if (jc != null) {
			jc.onDispose(this);
		}
	}

	private void notifyClassChanged() {
		PropCnr parent = getParent();
		if (parent != null) {
			parent.onEvent(new JavaClassEvent(this));
		}
	}
	
	@Override
	public void onMethodRenamed(JavaClass javaClass, String signature, String oldMethodName, String newMethodName) {
		// notifying the Owner of the ClassReferences
		PropCnr parent = getParent();
		if (parent != null) {
			JavaMethodEvent event = new JavaMethodEvent(this, signature, oldMethodName, newMethodName);
			parent.onEvent(event);
			// events bubble up: the method references below the owner that use this class get it too
			for (GProp<?> p : parent.getAllProps(GProp.class))
				if (EditorMethodReference.getClassReference(p.getParent()) == this) p.onEventSelf(event);
		}
	}
}
