/*
 * Keeps a method-name property linked to a Java method, either a static method in the class named
 * before the last dot or a non-static method in the class held by the parent's class reference.
 * Incoming events, resolve callbacks and Java-change callbacks run through onEventSelf,
 * resolveClassAndLookup and lookupWithClass, and all of them end in lookupMethod. That method
 * records the found signatures, the Java element and the property error. The class reference is
 * swapped only inside synchronized(this), and the old reference is released with onDispose after
 * the lock is left. Rename callbacks rewrite the stored name only when the stored signatures
 * match.
 */
package com.zaltenex.java.prop;

import com.zaltenex.java.JavaClass;
import com.zaltenex.java.JavaHelper;
import com.zaltenex.java.MethodLookup;
import com.zaltenex.java.event.JavaMethodEvent;
import com.zaltenex.java.parser.ParsedJavaSource;
import com.galvedor.api.IBackReferenceProvider;
import com.galvedor.event.GEvent;
import com.galvedor.event.ResolveReferencesEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.MethodReference2;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItem;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;

// A method reference is either "pkg.Class.method" (static, looked up in the named class)
// or a plain method name (non-static, looked up in the parent's class reference).
public abstract class EditorMethodReference2 extends MethodReference2
		implements IClassReferenceListener {
	/**
	 * Key under which every lookup failure is stored as a property error; the static lookup also
	 * passes it to validateMethod when the property being validated is this one.
	 */
	public static final String ERROR_ID = "ref";

	// class reference for the class part of a static method reference, null otherwise
	private volatile JavaClass classReference;
	/**
	 * Cleared by each lookupWithClass; when non-null, lookupMethod reports it instead of the
	 * lookup's own message.
	 */
	private String				lookupError;
	/**
	 * Set only when the reference tree is valid; read by getJavaElement and isAnnotationMissing.
	 */
	private IJavaElement 		javaElement;

	private String validSignature;  // signature of the method found without error
	private String signature;		// signature of the method found, error or not

	public EditorMethodReference2() {
	}

	public EditorMethodReference2(Atom atom) {
		super(atom);
	}

	public EditorMethodReference2(Atom atom, String methodName) {
		super(atom, methodName);
	}

	/**
	 * The copy starts without a class reference, so disposing the copy never calls onDispose on
	 * the original's JavaClass; the copy gets its own reference on its next relink.
	 */
	public EditorMethodReference2 clone() {
		try {
			EditorMethodReference2 copy = (EditorMethodReference2)super.clone();
			copy.classReference = null;
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new InternalError("Shouldn't be", e);
		}
	}

	/**
	 * A null return means no annotation is required, and isAnnotationMissing then reports nothing
	 * missing; the static variant below works the same way.
	 */
	public abstract String getRequiredNonStaticAnnotation();

	public abstract String getRequiredStaticAnnotation();

	@Override
	public String getRequiredInterface() {
		return null;
	}

	@Override
	public String getRequiredClassAnnotation() {
		return null;
	}

	@Override
	public boolean isAnnotationBackReferenceRequired() {
		return false;
	}

	@Override
	public String getAnnotationBackReference() {
		// Unwraps a back-reference provider to its base Java reference, the same unwrapping the
		// static lookup uses to get the next reference name.
		PropCnr cnr = getParent();
		if (cnr instanceof IBackReferenceProvider)
			cnr = ((IBackReferenceProvider)cnr).getBaseJavaReference();
		return cnr.getReferencePropName();
	}

	@Override
	public PropCnr getBackReferenceProperty() {
		PropCnr prop = getParent();
		if (prop instanceof IBackReferenceProvider)
			return ((IBackReferenceProvider)prop).getBaseJavaReference();
		return prop;
	}

	public void onEventSelf(GEvent event) {
		switch (event.getEventID()) {
		case 1:
			// re-link the class reference to the class part of the method name
			String methodName = null;
			JavaClass newClassRef = null;
			JavaClass oldClassRef = null;
			// Only the decision and the field swap happen under the lock; onDispose and the lookup
			// run after it is released.
			synchronized (this) {
				methodName = getMethodName();
				// For example, "com.x.Util.run" gives class "com.x.Util", while a plain "run"
				// gives "" and drops any class reference.
				int dotIdx = methodName.lastIndexOf('.');
				String fullClassName = dotIdx >=0 ? methodName.substring(0, dotIdx) : "";
				if (fullClassName.isEmpty()) {
					oldClassRef = this.classReference;
					this.classReference = null;
					removePropError(EditorMethodReference2.ERROR_ID);
				} else if (this.classReference==null || !fullClassName.equals(this.classReference.getClassName())) {
					oldClassRef = this.classReference;
					newClassRef = this.classReference = JavaHelper.createClassReference(this, fullClassName, this);
				}
			}
			if (oldClassRef != null)
				oldClassRef.onDispose(this);
			// Clearing the signatures keeps a stale match from the previous name from driving
			// renameMethodReference when the new lookup finds no method.
			signature = null;
			validSignature = null;
			lookupWithClass(this, newClassRef);
			break;
		case 16:
			// static references are queried on their own class, others on the parent's class
			JavaClass parentClassRef;
			if (isStatic())
				parentClassRef = classReference;
			else
				parentClassRef = EditorMethodReference.getJavaClass(getParent());
			// With no class reference the query is dropped.
			if (parentClassRef != null)
				parentClassRef.onQuery(this, event);
			break;
		case 9:
			resolveClassAndLookup(this);
			break;
		case 20:
			resolve();
			break;
		case 21:
			// The cast requires that event 21 is always a JavaMethodEvent; any other type throws
			// ClassCastException.
			JavaMethodEvent methodEvent = (JavaMethodEvent)event;
			renameMethodReference(methodEvent.oldName, methodEvent.newName, methodEvent.signature);
			break;
		default:
			break;
		}
	}

	protected void onReferenceEvent(ResolveReferencesEvent event) {
		// Only the post-resolving phase triggers a relink and lookup.
		if (event.isPostResolving())
			resolveClassAndLookup(this);
	}

	/**
	 * Looks up the method, creating the class reference first if there is none,
	 * then disposes this property.
	 */
	public MethodLookup lookup(GProp<?> prop) {
		MethodLookup lookup;
		// With an existing reference, it is used as is, even if it needs renewing; only a missing
		// reference triggers the full relink.
		if (classReference==null)
			lookup = resolveClassAndLookup(prop);
		else
			lookup = lookupMethod(prop);
		// The lookup result is returned even though disposal has already released the class
		// reference.
		dispose();
		return lookup;
	}

	@Override
	protected void onPropDispose() {
		JavaClass javaClass;
		synchronized (this) {
			// Taking the reference and clearing the field under one lock gives the old reference
			// to exactly one caller to release.
			javaClass = this.classReference;
			this.classReference = null;
		}
		if (javaClass != null) {
			// When the class came from a ParsedJavaSource, a recompile is triggered before this
			// listener is unregistered.
			if (javaClass.getJavaSource() instanceof ParsedJavaSource source)
				source.triggerRecompile();
			javaClass.onDispose(this);
		}
		super.onPropDispose();
	}

	/**
	 * Does the same swap as onPropDispose, without the recompile and without disposing the
	 * property.
	 */
	private void detachClassReference() {
		JavaClass javaClass;
		synchronized (this) {
			javaClass = this.classReference;
			this.classReference = null;
		}
		if (javaClass != null)
			javaClass.onDispose(this);
	}

	@Override
	public void onResolve(JavaClass javaClass, boolean fullParse, String msg) {
		if (msg==null)
			removePropError(ERROR_ID);
		else if (isPropReferenceTreeValid())
			addPropError(new PropErrorItem(ERROR_ID, msg, 2));
		if (javaClass.isRenewReferenceRequired()) {
			javaClass.triggerSWTChangeEvent();
		}
	}

	/**
	 * There are four cases: no class part clears the reference; a missing or renew-required
	 * reference is replaced; an unresolved reference is reused and resolved again; a resolved
	 * reference is left alone, with no new resolve.
	 */
	private MethodLookup resolveClassAndLookup(GProp<?> prop) {
		JavaClass oldClassRef = null;
		JavaClass newClassRef = null;
		synchronized (this) {
			String methodName = getMethodName();
			int idx = methodName.lastIndexOf('.');
			String fullClassName = idx>=0 ? methodName.substring(0, idx) : "";
			if (fullClassName.isEmpty()) {
				removePropError(ERROR_ID);
				oldClassRef = classReference;
				classReference = null;
			} else if (classReference==null || classReference.isRenewReferenceRequired()) {
				oldClassRef = classReference;
				newClassRef = classReference = JavaHelper.createClassReference(prop, fullClassName, this);
			} else if (!classReference.isResolved())
				newClassRef = classReference;
		}
		// The old reference is released only when it is a different object from the one now held.
		if (oldClassRef != null && oldClassRef != newClassRef)
			oldClassRef.onDispose(this);
		return lookupWithClass(prop, newClassRef);
	}

	/**
	 * Resolving the given reference first can call onResolve before the method lookup runs; a null
	 * reference skips that step.
	 */
	private MethodLookup lookupWithClass(GProp<?> prop, JavaClass newClassRef) {
		this.lookupError = null;
		if (newClassRef != null)
			newClassRef.resolve(this);
		return lookupMethod(prop);
	}

	/**
	 * Looks up against the current reference without relinking.
	 */
	public MethodLookup resolve() {
		return lookupMethod(this);
	}

	/**
	 * Validates the method: static in the class named before the last dot, otherwise
	 * non-static in the parent's class reference. Updates the signatures, the Java element
	 * and the property error.
	 */
	private MethodLookup lookupMethod(GProp<?> prop) {
		MethodLookup lookup = null;
		// With an invalid tree, lookup stays null and the signatures and element are left
		// unchanged. The error then comes only from lookupError, or is removed.
		if (prop.isPropReferenceTreeValid()) {
			IType classType = null;
			String methodName = getMethodName();
			validSignature = null;

			// An empty name produces a lookup whose message becomes the property error.
			if (methodName.isEmpty()) {
				signature = null;
				lookup = new MethodLookup("", "(no method name)");
				lookup.msg = "Empty method name";
			}
			else {
				// The labeled block lets the static branch skip the non-static branch with a
				// break.
				objectFirst:
				{
					int lastIdxDot = methodName.lastIndexOf('.');
					if (lastIdxDot>=0) {
						// For example, "a.b.C.run" gives class "a.b.C" and method "run".
						String fullClassName = methodName.substring(0, lastIdxDot);
						String simpleMethodName = methodName.substring(lastIdxDot+1);
						// The volatile field is read once, so the null check and the later use see
						// the same reference.
						JavaClass classReference = this.classReference;
						if (classReference==null) {
							lookup = new MethodLookup("Class '"+fullClassName+
									"' is not found, cannot look up method");
						} else {
							classType = classReference.getType();
							PropCnr cnr = prop.getParent();
							if (cnr instanceof IBackReferenceProvider)
								cnr = ((IBackReferenceProvider)cnr).getBaseJavaReference();
							String nextReferenceName = cnr.getReferencePropName();
							// The error id goes to validateMethod only when this property is the
							// one validated; lookups done for another property pass null.
							lookup = classReference.validateMethod(simpleMethodName, true, getRequiredStaticAnnotation(),
									prop==this ? ERROR_ID : null, nextReferenceName, true);
							if (lookup.element instanceof IMethod) {
								String signature = JavaHelper.getSimpleSignature((IMethod)lookup.element);
								// The signature is kept even when validation reports a message, so
								// a rename can still match a method that was found but failed
								// validation.
								if (lookup.msg == null) {
									this.signature = this.validSignature = signature;
								} else {
									this.validSignature = null;
									this.signature = signature;
								}
							}
						}
						break objectFirst;
					}

					PropCnr cnr = prop.getParent();
					EditorClassReference classReference = EditorMethodReference.getClassReference(cnr);
					if (classReference==null)
						lookup = new MethodLookup("Class Reference is not resolved");
					else {
						// A null result means the parent's class name could not be resolved to a
						// class.
						JavaClass classRef = classReference.ensureReference();
						if (classRef==null)
							lookup = new MethodLookup("Class '"+classReference.getString("<undefined>")+
									"' is not found, cannot look up method");
						else {
							classType = classRef.getType();
							if (cnr instanceof IBackReferenceProvider)
								cnr = ((IBackReferenceProvider)cnr).getBaseJavaReference();
							String nextReferenceName = cnr.getRelativePropName(classReference.getParent());
							// Unlike the static branch, this branch passes "name" as the error id.
							lookup = classRef.validateMethod(methodName, false, getRequiredNonStaticAnnotation(),
									prop==this ? "name" : null, nextReferenceName, true);
							if (lookup.element instanceof IMethod) {
								String signature = JavaHelper.getSimpleSignature((IMethod)lookup.element);
								if (lookup.msg == null) {
									this.signature = this.validSignature = signature;
								} else {
									this.validSignature = null;
									this.signature = signature;
								}
							}
						}
					}
				}
			}
			// the method if found, else the type it was looked up in
			javaElement = lookup.element!=null ? lookup.element : classType;
		}
		// Priority order: lookupError first, then the lookup's message, else the error is cleared.
		if (lookupError!=null)
			addPropError(new PropErrorItem(ERROR_ID, lookupError, 2));
		else if (lookup!=null && lookup.msg != null)
			addPropError(new PropErrorItem(ERROR_ID, lookup.msg, 2));
		else
			removePropError(ERROR_ID);
		return lookup;
	}

	/**
	 * Returns null until a lookup has run with a valid reference tree.
	 */
	public IJavaElement getJavaElement() {
		return javaElement;
	}

	/**
	 * Returns true when an annotation is required, a method was found and any error is stored
	 * under ERROR_ID, whatever that error's message is.
	 */
	public boolean isAnnotationMissing() {
		if (isStatic()) {
			if (getRequiredStaticAnnotation()==null || !(javaElement instanceof IMethod) || 
					getPropError(ERROR_ID)==null) 
				return false;
		} else {
			if (getRequiredNonStaticAnnotation()==null || !(javaElement instanceof IMethod) || 
					getPropError(ERROR_ID)==null) 
				return false;
		}
		return true;
	}

	public String getDescription() {
		// Runs a fresh lookup, which also updates the property error, and prefers the description
		// over the message.
		MethodLookup lookup = resolve();
		return lookup.description!=null ? lookup.description : lookup.msg;
	}

	@Override
	public void onJavaChangedSWT(JavaClass javaClass) {
		// Detaching first leaves classReference null, so resolveClassAndLookup builds a new
		// reference; resolve then runs a second lookup.
		if (javaClass.isRenewReferenceRequired())
			detachClassReference();
		resolveClassAndLookup(this);
		resolve();
	}

	@Override
	public void onRename(JavaClass newClass, String fullClassName) {
		String methodName = getMethodName();
		int classSepIdx = methodName.lastIndexOf('.');
		// Keeps the ".method" suffix; for example, "old.A.run" renamed to "new.B" becomes
		// "new.B.run". Names without a dot are unchanged.
		if (classSepIdx>=0) {
			setMethodName(fullClassName+methodName.substring(classSepIdx));
		}
	}
	
	@Override
	public void onMethodRenamed(JavaClass javaClass, String signature, 
			String oldMethodName, String newMethodName) {
		renameMethodReference(oldMethodName, newMethodName, signature);
	}
	
	// renames only when the name and one of the known signatures match
	private void renameMethodReference(String oldMethodName, String newMethodName, String signature) {
		// Nothing is renamed before a lookup has recorded a signature.
		if (validSignature!=null || this.signature!=null) {
			String pkgMethodName = "";
			String methodName = getString("");
			int idxClassDelim = methodName.lastIndexOf('.');
			// For example, "a.B.run" splits into prefix "a.B." and name "run", so renaming run to
			// go gives "a.B.go".
			if (idxClassDelim>=0) {
				pkgMethodName = methodName.substring(0, idxClassDelim+1);
				methodName = methodName.substring(idxClassDelim+1);
			}
			if (methodName.equals(oldMethodName) && 
					(signature.equals(validSignature) || signature.equals(this.signature))) {
				setMethodName(pkgMethodName+newMethodName);
			}
		}
	}
}
