/*
 * Holds a length as a GUnit, written as its CSS value and parsed back from that text.
 */
package com.galvedor.prop;

/**
 * A length property ({@link GUnit}).
 */
public class UnitProp extends GProp<GUnit> {
	private static final long serialVersionUID = 1L;
	private static final Class<?>[] CLASSES = { GUnit.class };

	public UnitProp() {
	}

	public UnitProp(Atom atom, GUnit unit) {
		super(atom);
		setPropValueIncognito(unit);
	}

	public GUnit getUnit() {
		return getPropValue();
	}

	@Override
	public Class<?>[] getValueClasses() {
		return CLASSES;
	}

	@Override
	public String toElementString(GUnit v) {
		return v != null ? v.getCSSValue() : null;
	}

	@Override
	public GUnit fromElementString(String s) throws PropValidateException {
		try {
			// Null or blank text gives null; a GUnitException becomes a PropValidateException with
			// the same message.
			return s == null || s.isBlank() ? null : GUnit.createGUnit(s);
		} catch (GUnitException e) {
			throw new PropValidateException(this, e.getMessage(), e);
		}
	}

	@Override
	protected Object getPropValue0(Object foreign, int descr) throws Exception {
		// intValue drops any fraction, so 2.9 becomes a GUnit of 2; other objects go through their
		// text.
		return foreign instanceof Number n ? new GUnit(n.intValue()) : fromElementString(foreign.toString());
	}
}
