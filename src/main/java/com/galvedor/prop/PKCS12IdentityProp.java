package com.galvedor.prop;

import java.util.Base64;

/**
 * A PKCS#12 key store (private key and certificates) as bytes; in a file it is written in Base64. It is private: it
 * is never sent to clients.
 */
public class PKCS12IdentityProp extends GProp<byte[]> {
	private static final long serialVersionUID = 1L;
	private static final Class<?>[] CLASSES = { byte[].class };

	public PKCS12IdentityProp() {
	}

	public PKCS12IdentityProp(Atom atom, byte[] data) {
		super(atom);
		setPropValueIncognito(data != null ? data.clone() : null);
	}

	@Override
	protected boolean isPropPrivateAtCreation() {
		return true;
	}

	@Override
	public Class<?>[] getValueClasses() {
		return CLASSES;
	}

	@Override
	public String toElementString(byte[] v) {
		return v != null ? Base64.getEncoder().encodeToString(v) : null;
	}

	@Override
	public byte[] fromElementString(String s) throws PropValidateException {
		try {
			return s == null || s.isBlank() ? null : Base64.getMimeDecoder().decode(s.trim());
		} catch (IllegalArgumentException e) {
			throw new PropValidateException(this, "Not Base64 data");
		}
	}

	@Override
	protected String paramString(boolean done) {
		byte[] v = getPropValue();
		return "name=" + getFullPropName() + ",bytes=" + (v != null ? v.length : 0);
	}
}
