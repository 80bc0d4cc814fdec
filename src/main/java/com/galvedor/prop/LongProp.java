/*
 * Long property that parses trimmed element text or takes any Number, and holds 0 when created
 * empty.
 */
package com.galvedor.prop;

/**
 * A long integer property.
 */
public class LongProp extends GProp<Long> {
	private static final long serialVersionUID = 1L;
	private static final Class<?>[] CLASSES = { Long.class };

	public LongProp() {
		setPropValueIncognito(0L);
	}

	public LongProp(Atom atom, long value) {
		super(atom);
		setPropValueIncognito(value);
	}

	@Override
	public Class<?>[] getValueClasses() {
		return CLASSES;
	}

	@Override
	public Long fromElementString(String s) throws PropValidateException {
		try {
			return Long.valueOf(s.trim());
		} catch (RuntimeException e) {
			// A null string makes trim throw, and that failure is reported here like any other
			// parse failure.
			throw new PropValidateException(this, "Not a long integer: '" + s + "'");
		}
	}

	@Override
	protected Object getPropValue0(Object foreign, int descr) throws Exception {
		// Numbers convert through longValue, so fractions truncate (2.7 becomes 2). Other objects
		// are parsed from toString.
		return foreign instanceof Number n ? Long.valueOf(n.longValue()) : fromElementString(foreign.toString());
	}
}
