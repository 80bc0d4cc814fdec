/*
 * A property holding a Boolean, false by default, that reads text as case-insensitive "true" or
 * "false" and converts numbers by their value.
 */
package com.galvedor.prop;

/**
 * A boolean property.
 */
public class BoolProp extends GProp<Boolean> {
	private static final long serialVersionUID = 1L;
	private static final Class<?>[] CLASSES = { Boolean.class };

	public BoolProp() {
		setPropValueIncognito(Boolean.FALSE);
	}

	public BoolProp(Atom atom) {
		this(atom, Boolean.FALSE);
	}

	public BoolProp(Atom atom, Boolean value) {
		super(atom);
		// A null value is stored as false, so the property never holds null from this constructor.
		setPropValueIncognito(value != null ? value : Boolean.FALSE);
	}

	/** @return the value, false when unset */
	public boolean getBool() {
		return Boolean.TRUE.equals(getPropValue());
	}

	@Override
	public Class<?>[] getValueClasses() {
		return CLASSES;
	}

	@Override
	public Boolean fromElementString(String s) throws PropValidateException {
		// Null text becomes "" and is refused; " TRUE " is trimmed and parsed as true.
		if ("true".equalsIgnoreCase(s = s != null ? s.trim() : ""))
			return Boolean.TRUE;
		if ("false".equalsIgnoreCase(s))
			return Boolean.FALSE;
		throw new PropValidateException(this, "Not a boolean: '" + s + "'");
	}

	@Override
	protected Object getPropValue0(Object foreign, int descr) throws Exception {
		// Any nonzero number is true (0.5 gives true, 0 false); other values are parsed from their
		// toString text.
		return foreign instanceof Number n ? Boolean.valueOf(n.doubleValue() != 0) : fromElementString(foreign.toString());
	}
}
