package com.galvedor.prop;

/**
 * A reference to a method, by name, of the class referenced by the nearest {@link IClassReferenceOwner} above it.
 */
public class MethodReference extends StringProp {
	private static final long serialVersionUID = 1L;
	/** The annotation the method must carry, or null. */
	protected String requiredAnnotation;

	public MethodReference() {
	}

	public MethodReference(Atom atom) {
		super(atom);
	}

	/**
	 * @param methodName the method name
	 */
	public MethodReference(Atom atom, String methodName) {
		super(atom, methodName);
	}
}
