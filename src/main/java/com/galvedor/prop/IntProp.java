/*
 * Integer property that reads its value from element text or from foreign objects, and treats a
 * missing value as 0.
 */
package com.galvedor.prop;

/**
 * An integer property.
 */
public class IntProp extends GProp<Integer> {
	private static final long serialVersionUID = 1L;
	private static final Class<?>[] CLASSES = { Integer.class };

	public IntProp() {
		setPropValueIncognito(0);
	}

	/**
	 * @throws PropValidateException when the value is not valid (for subclasses that limit it)
	 */
	public IntProp(Atom atom, Integer value) throws PropValidateException {
		super(atom);
		// A null value is stored as 0. This call can still throw for subclasses that restrict the
		// value.
		initPropValue(value != null ? value : 0);
	}

	/** @return the value, 0 when unset */
	public int getInt() {
		Integer i = getPropValue();
		return i != null ? i : 0;
	}

	@Override
	public Class<?>[] getValueClasses() {
		return CLASSES;
	}

	@Override
	public Integer fromElementString(String s) throws PropValidateException {
		try {
			// Catching RuntimeException also catches the NullPointerException that trim throws on
			// a null string, so that case is reported as invalid too.
			return Integer.valueOf(s.trim());
		} catch (RuntimeException e) {
			throw new PropValidateException(this, "Not an integer: '" + s + "'");
		}
	}

	@Override
	protected Object getPropValue0(Object foreign, int descr) throws Exception {
		// Numbers are narrowed through longValue and Math.toIntExact, so 3.9 becomes 3 and
		// 3000000000L throws ArithmeticException. Other objects are parsed from toString, so " 42
		// " gives 42.
		return foreign instanceof Number n ? Integer.valueOf(Math.toIntExact(n.longValue())) : fromElementString(foreign.toString());
	}
}
