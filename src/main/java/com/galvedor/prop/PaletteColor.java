package com.galvedor.prop;

/**
 * A palette colour: a container with one value per scheme ({@code light}, {@code dark}), each a literal
 * {@link ColorProp} (which may itself hold a {@code %reference}) or a {@link ColorReference} to another colour.
 * An undefined dark value falls back to the light one, an undefined light value to the colour of the same name in
 * the base palette ({@link ColorResolver}).
 */
public class PaletteColor extends PropCnr {
	private static final long serialVersionUID = 1L;

	public PaletteColor() {
	}

	public PaletteColor(Atom atom) {
		super(atom);
	}

	/**
	 * @param scheme the scheme name, "light" or "dark"
	 * @return the value of the scheme: a {@link ColorProp} or {@link ColorReference}, or null when undefined
	 */
	public GProp<?> getSchemeValue(String scheme) {
		GProp<?> p = scheme != null ? getProp(scheme) : null;
		return p instanceof ColorProp || p instanceof ColorReference ? p : null;
	}
}
