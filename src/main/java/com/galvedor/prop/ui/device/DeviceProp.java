/*
 * Holds a GSimpleDevice as a property value, written as its semicolon-separated device text and
 * read back through the GSimpleDevice text constructor.
 */
package com.galvedor.prop.ui.device;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropValidateException;

/**
 * The device a panel is designed for ({@link GSimpleDevice}).
 */
public class DeviceProp extends GProp<GSimpleDevice> {
	private static final long serialVersionUID = 1L;
	private static final Class<?>[] CLASSES = { GSimpleDevice.class };

	public DeviceProp() {
	}

	public DeviceProp(Atom atom, GSimpleDevice device) {
		super(atom);
		setPropValueIncognito(device);
	}

	@Override
	public Class<?>[] getValueClasses() {
		return CLASSES;
	}

	@Override
	public String toElementString(GSimpleDevice v) {
		return v != null ? v.dataToString() : null;
	}

	@Override
	public GSimpleDevice fromElementString(String s) throws PropValidateException {
		try {
			// Null or blank text gives no device rather than an error; other text is trimmed
			// first, so " device;iPad;1024;768;2.0 " reads as the iPad.
			return s == null || s.isBlank() ? null : new GSimpleDevice(s.trim());
		} catch (IllegalArgumentException e) {
			// This also catches the NumberFormatException from a non-numeric size, since it is an
			// IllegalArgumentException.
			throw new PropValidateException(this, e.getMessage(), e);
		}
	}

	@Override
	protected Object getPropValue0(Object foreign, int descr) throws Exception {
		return fromElementString(foreign.toString());
	}
}
