package com.galvedor.prop;

/**
 * A reference to a palette colour ({@link PaletteColor}) or to a colour of the base palette, by name: a scheme
 * value of a palette colour that points at another colour, or a member of a {@link Palette}. It is rewritten by
 * {@link ColorRefRefactor} when the colour is renamed or moved.
 */
public class ColorReference extends GProp<ReferenceString> {
	private static final long serialVersionUID = 1L;
	private static final Class<?>[] CLASSES = { ReferenceString.class };

	public ColorReference() {
	}

	/**
	 * @param reference the reference name of the colour
	 */
	public ColorReference(Atom atom, String reference) {
		super(atom);
		if (reference != null && !reference.isEmpty())
			setPropValueIncognito(new ReferenceString(reference));
	}

	/** @return the reference name, or null when unset */
	public String getReference() {
		ReferenceString r = getPropValue();
		return r != null ? r.toString() : null;
	}

	@Override
	public Class<?>[] getValueClasses() {
		return CLASSES;
	}

	@Override
	public ReferenceString fromElementString(String s) {
		return s == null || s.isBlank() ? null : new ReferenceString(s.trim());
	}

	@Override
	protected Object getPropValue0(Object foreign, int descr) {
		return fromElementString(foreign.toString());
	}

	@Override
	public boolean verify(PropVerification verification) {
		if (!super.verify(verification))
			return false;
		String ref = getReference();
		if (ref != null) {
			ColorResolver.Result r = ColorResolver.resolve(this, ref, "light", null, ColorResolver.getBasePalette());
			if (!r.isResolved())
				verification.add(new PropVerificationError(ReferenceProp.ERROR_ID, PropVerificationError.Severity.ERROR, getPropName(), this,
						"Color reference '" + ref + "': " + r.getDetail()));
		}
		return true;
	}
}
