/*
 * Property whose string value names a method of the class chosen by the nearest ancestor that is
 * an IClassReferenceOwner, and which checks that name against that class. resolve walks up to the
 * owner's EditorClassReference and makes sure its JavaClass exists. It then asks that class to
 * validate the method, passing the required annotation and a back reference built from this
 * property's path below the class reference's parent. The resulting MethodLookup sets the stored
 * element, two remembered signatures and the "ref" error. The signatures let a method-rename event
 * change this value only when it refers to the renamed overload.
 */
package com.zaltenex.java.prop;

import com.zaltenex.java.JavaClass;
import com.zaltenex.java.JavaHelper;
import com.zaltenex.java.MethodLookup;
import com.zaltenex.java.event.JavaMethodEvent;
import com.zaltenex.java.parser.ParsedJavaSource;
import com.galvedor.event.GEvent;
import com.galvedor.event.ResolveReferencesEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IClassReferenceOwner;
import com.galvedor.prop.MethodReference;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItem;
import com.galvedor.prop.PropValidateException;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;

public class EditorMethodReference extends MethodReference {

	public static final String ERROR_ID = "ref";

	private IJavaElement javaElement;
	/**
	 * validSignature holds the signature of the method found by the last lookup without a message;
	 * lastSignature holds the found method's signature even when the lookup reported a problem.
	 */
	private String validSignature;
	private String lastSignature;

	public EditorMethodReference() {
	}

	public EditorMethodReference(Atom parent) {
		super(parent);
	}

	public EditorMethodReference(Atom parent, String editorName) {
		super(parent, editorName);
	}

	public void setRequiredAnnotation(String requiredAnnotation) {
		this.requiredAnnotation = requiredAnnotation;
	}

	public String getRequiredAnnotation() {
		return requiredAnnotation;
	}

	//--------------------------------------------------------------------------
	// Events
	//--------------------------------------------------------------------------
	
	@Override
	public void onEventSelf(GEvent event) {
		switch(event.getEventID()) {
		case 1:
			// Resetting the method signatures
			lastSignature = null;
			validSignature = null;
			resolve();
			break;

		case 9:
		// These IDs re-resolve but keep the remembered signatures.
		case 20:
			resolve();
			break;
						
		case 16:
			// -------------------------------------------------------------------
			// Requesting parse result (for cross reference)
			JavaClass jc = getJavaClass(getParent());
			if (jc != null) {
				jc.onQuery(this, event);
			}
			break;
			
		case 21:
			// A rename applies only if an earlier lookup found a method.
			if (validSignature != null || lastSignature != null) {
				// Rename method
				JavaMethodEvent mev = (JavaMethodEvent) event;
				String v = getString("");
				String s = mev.signature;
				// The value must equal the old name and the event's signature must match one
				// remembered signature, so overloads with other signatures keep their name.
				if (v.equals(mev.oldName) && (s.equals(validSignature) || s.equals(lastSignature))) {
					try {
						setPropValue(mev.newName);
					} catch (PropValidateException e) {
						// shouldn't be
						throw new InternalError("Shouldn't be", e);
					}
				}
			}
			break;
		}
	}

	@Override
	protected void onReferenceEvent(ResolveReferencesEvent event) {
		// Runs only in the post-resolving pass, after class references resolved in the first pass.
		if (event.isPostResolving()) {
			resolve();
		}
	}

	/**
	 * Stops at the first owner up the chain; null if there is no owner or the owner has no class
	 * reference.
	 */
	public static JavaClass getJavaClass(PropCnr cnr) {
		while (cnr != null) {
			if (cnr instanceof IClassReferenceOwner) {
				EditorClassReference or = (EditorClassReference) ((IClassReferenceOwner) cnr).getClassReference(null, false);
				return or != null ? or.getReference() : null;
			}
			cnr = cnr.getParent();
		}
		return null;
	}

	public static IClassReferenceOwner getClassReferenceOwner(PropCnr cnr) {
		while (cnr != null) {
			if (cnr instanceof IClassReferenceOwner) {
				return (IClassReferenceOwner) cnr;
			}
			cnr = cnr.getParent();
		}
		return null;
	}

	public static EditorClassReference getClassReference(PropCnr cnr) {
		while (cnr != null) {
			if (cnr instanceof IClassReferenceOwner) {
				return (EditorClassReference) ((IClassReferenceOwner) cnr).getClassReference(null, false);
			}
			cnr = cnr.getParent();
		}
		return null;
	}

	public MethodLookup resolve() {
		MethodLookup ml = null;
		String s;

		// Computed once; with an invalid tree no lookup happens and any error is cleared.
		boolean isReferenceValid = isPropReferenceTreeValid();

		// ignore if a reference is expired
		if (isReferenceValid) {
			s = getString("");
			// Each resolve in a valid tree clears validSignature; lastSignature survives unless
			// overwritten or cleared below.
			validSignature = null;
			if (s.isEmpty()) {
				lastSignature = null;
			} else {
				PropCnr parent = getParent();
				if (parent != null) {
					EditorClassReference classRef = getClassReference(parent);
					if (classRef == null) {
						ml = new MethodLookup("Class Reference is not resolved");
					} else {
						JavaClass jc = classRef.ensureReference();
						if (jc == null) {
							ml = new MethodLookup("Class '" + classRef.getString("<undefined>") + "' is not found, cannot look up method");
						} else {
							PropCnr classRefParent = classRef.getParent();
							if (classRefParent != null) {
								// Path from the class reference's parent down to this property's
								// parent; with no path this reference cannot be tied to the class,
								// so it is neither validated nor flagged.
								String paths = parent.getRelativePropName(classRefParent);
								if (paths == null) {
									lastSignature = null;
								} else {
									// Looked up as a plain method, not a constructor, with the
									// back reference checked as attribute "name" equal to the
									// path.
									ml = jc.validateMethod(s, false, requiredAnnotation, "name", paths, false);
									if (ml.element instanceof IMethod) {
										String mdv = JavaHelper.getSimpleSignature((IMethod) ml.element);
										if (ml.msg == null) {
											lastSignature = mdv;
											validSignature = mdv;
										} else {
											// A found but invalid method keeps lastSignature, so a
											// rename still reaches a reference that currently
											// shows an error.
											validSignature = null;
											lastSignature = mdv;
										}
									}
								}
							}
						}
					}
				}
			}
		}

		javaElement = ml != null ? ml.element : null;
		
		// No lookup at all (empty value, no parent or no path) or a lookup without a message
		// clears the error.
		if (ml != null && ml.msg != null) {
			if (isReferenceValid) {
				addPropError(new PropErrorItem(ERROR_ID, ml.msg, 2));
			}
		} else {
			removePropError(ERROR_ID);
		}
		return ml;
	}

	public IJavaElement getJavaElement() {
		return javaElement;
	}

	public boolean isAnnotationMissing() {
		// True whenever an annotation is required, the lookup found a method and any "ref" error
		// is set.
		if (requiredAnnotation != null && javaElement instanceof IMethod) {
			return getPropError(ERROR_ID) != null;
		}
		return false;
	}
	
	@Override
	protected void onPropDispose() {
		// Recompiling the source of the referenced class
		JavaClass jc = getJavaClass(getParent());
		if (jc != null) {
			if (jc.getJavaSource() instanceof ParsedJavaSource) {
				((ParsedJavaSource) jc.getJavaSource()).triggerRecompile();
			}
		}
		super.onPropDispose();
	}

}
