/*
 * Holds a GColor as a property value: file text is parsed by GColor.parse and written by
 * getString, and a foreign value converts as an ARGB integer with alpha or through its text.
 */
package com.galvedor.prop;

/**
 * A colour property ({@link GColor}).
 */
public class ColorProp extends GProp<GColor> {
	private static final long serialVersionUID = 1L;
	private static final Class<?>[] CLASSES = { GColor.class };

	public ColorProp() {
	}

	public ColorProp(Atom atom, GColor color) {
		super(atom);
		setPropValueIncognito(color);
	}

	public GColor getColor() {
		return getPropValue();
	}

	@Override
	public Class<?>[] getValueClasses() {
		return CLASSES;
	}

	@Override
	public String toElementString(GColor v) {
		return v != null ? v.getString() : null;
	}

	@Override
	public GColor fromElementString(String s) throws PropValidateException {
		// Null or blank text means no colour; any runtime failure of parsing becomes a
		// PropValidateException that names this property.
		try {
			return s == null || s.isBlank() ? null : GColor.parse(s);
		} catch (RuntimeException e) {
			throw new PropValidateException(this, e.getMessage());
		}
	}

	@Override
	protected Object getPropValue0(Object foreign, int descr) throws Exception {
		return foreign instanceof Integer i ? new GColor(i, true) : fromElementString(foreign.toString());
	}
}
