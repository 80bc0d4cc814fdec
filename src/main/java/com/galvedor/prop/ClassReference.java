package com.galvedor.prop;

/**
 * A reference to a Java class by its fully qualified name. The class may be required to implement an interface
 * and to carry an annotation; the designer resolves it against the Java project.
 */
public class ClassReference extends StringProp {
	private static final long serialVersionUID = 1L;
	/** The interface the class must implement, or null. */
	protected String implementsInterface;
	/** The annotation the class must carry, or null. */
	protected String requiredAnnotation;

	public ClassReference() {
	}

	public ClassReference(Atom atom) {
		super(atom);
	}

	/**
	 * @param className the fully qualified class name
	 */
	public ClassReference(Atom atom, String className) {
		super(atom, className);
	}

	/** @return the interface the class must implement, or null */
	public String getRequiredInterface() {
		return implementsInterface;
	}

	/** @return the annotation the class must carry, or null */
	public String getRequiredClassAnnotation() {
		return requiredAnnotation;
	}

	/**
	 * Set the class name.
	 *
	 * @throws IllegalStateException when the property is disposed
	 */
	@Override
	public boolean setPropValue(String className) {
		try {
			return super.setPropValue(className);
		} catch (PropValidateException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	public ClassReference clone() {
		try {
			return (ClassReference) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}
}
