package com.galvedor.prop;

/**
 * A reference to a method: {@code pkg.Class.method} for a static method of a named class, or a plain method name
 * for a method of the class referenced by the nearest {@link IClassReferenceOwner} above it.
 */
public class MethodReference2 extends StringProp {
	private static final long serialVersionUID = 1L;

	public MethodReference2() {
	}

	public MethodReference2(Atom atom) {
		super(atom);
	}

	/**
	 * @param methodName the method name, {@code pkg.Class.method} for a static method
	 */
	public MethodReference2(Atom atom, String methodName) {
		super(atom, methodName);
	}

	/** @return the method name as set ("" when unset) */
	public String getMethodName() {
		return getString();
	}

	/**
	 * Set the method name.
	 *
	 * @throws IllegalStateException when the property is disposed
	 */
	public void setMethodName(String methodName) {
		try {
			setPropValue(methodName);
		} catch (PropValidateException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** @return true for a static method reference: the name holds the class ({@code pkg.Class.method}) */
	public boolean isStatic() {
		return getMethodName().lastIndexOf('.') >= 0;
	}
}
