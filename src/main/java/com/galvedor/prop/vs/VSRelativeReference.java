package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.ReferenceString;

/**
 * A reference from a component of a user interface to a component of its VirtualSpace, by a path of names relative
 * to a scope: the target of the nearest {@code vsSF} reference ({@link VSComponentReference}) of a container above it,
 * else the VirtualSpace of the participant (panel) it lies in.
 *
 * @param <T> the class of the referenced component
 */
public abstract class VSRelativeReference<T extends VSComponent> extends GProp<ReferenceString> {
	private static final long serialVersionUID = 1L;
	/** The name of the reference of a container that sets the scope of the references below it. */
	static final Atom SCOPE = Atom.get("vsSF");
	private static final Class<?>[] CLASSES = { ReferenceString.class };

	protected VSRelativeReference() {
	}

	protected VSRelativeReference(Atom atom) {
		super(atom);
	}


	/** @return the class the referenced component must have */
	protected abstract Class<T> getTargetClass();

	/** @return the path relative to the scope, or null when unset */
	public String getReference() {
		ReferenceString r = getPropValue();
		return r != null ? r.toString() : null;
	}

	/** @return the referenced component, or null when unset or not found */
	public T getVSTarget() {
		String ref = getReference();
		PropCnr scope = ref != null ? getScope() : null;
		GProp<?> p = scope != null ? scope.getPropFromPath(ref) : null;
		Class<T> c = getTargetClass();
		return c.isInstance(p) ? c.cast(p) : null;
	}

	/** @return the component or VirtualSpace the path is relative to, or null when not found */
	PropCnr getScope() {
		for (PropCnr p = getParent(); p != null; p = p.getParent()) {
			if (p.getProp(SCOPE) instanceof VSComponentReference r && r != this && r.getReference() != null)
				return r.getVSTarget();
			if (p instanceof VirtualSpace v)
				return v;
			if (p instanceof IVSAccessor a)
				return a.getVirtualSpace();
		}
		return null;
	}

	@Override
	public Class<?>[] getValueClasses() {
		return CLASSES;
	}

	@Override
	public ReferenceString fromElementString(String s) {
		return s == null || s.isBlank() ? null : new ReferenceString(s.trim());
	}

	@Override
	protected Object getPropValue0(Object foreign, int descr) {
		return fromElementString(foreign.toString());
	}

	/** A set reference must find its target. */
	@Override
	public boolean verify(PropVerification verification) {
		if (!super.verify(verification))
			return false;
		String ref = getReference();
		if (ref != null && getVSTarget() == null)
			verification.add(new PropVerificationError("ref", PropVerificationError.Severity.ERROR, getPropName(), this,
					"VirtualSpace " + getTargetClass().getSimpleName() + " '" + ref + "' is not found"
							+ (getScope() == null ? ": no VirtualSpace connected" : "")));
		return true;
	}
}
