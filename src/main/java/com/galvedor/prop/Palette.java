package com.galvedor.prop;

/**
 * A palette: a named selection of palette colours, each member a {@link ColorReference} to a {@link PaletteColor}.
 */
public class Palette extends PropCnr {
	private static final long serialVersionUID = 1L;

	public Palette() {
	}

	public Palette(Atom atom) {
		super(atom);
	}

	/** @return true when the colour is a member of this palette */
	public boolean contains(PaletteColor color) {
		return getMember(color) != null;
	}

	/** @return the member referencing the colour, or null */
	public ColorReference getMember(PaletteColor color) {
		String ref = color.getReferencePropName();
		for (GProp<?> p : getProps())
			if (p instanceof ColorReference r && ref.equals(r.getReference()))
				return r;
		return null;
	}
}
