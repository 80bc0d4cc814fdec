package com.galvedor.prop.image;

import com.galvedor.prop.Atom;

/**
 * One icon of a font ({@link FontIconsDefinition}): its text {@link Atom#TEXT} (the glyph), variants for
 * right-to-left ({@code rtlContent}) and selection ({@code selectContent}), whether it is mirrored right-to-left
 * ({@code rtlFlip}) and the CSS of each state ({@link IImageStyle#TYPES}).
 */
public class FontIconDefinition extends AbstractImageDefinition {
	private static final long serialVersionUID = 1L;

	public FontIconDefinition() {
	}

	public FontIconDefinition(Atom atom) {
		super(atom);
	}

	/** @return whether the icon is mirrored horizontally in right-to-left languages */
	public boolean isHorizontallyFlippedRTL() {
		return getBool("rtlFlip", false);
	}

	/** @return the CSS of each state of {@link IImageStyle#TYPES}, "" where none is given */
	public String[] getStatesCSS() {
		String[] css = new String[IImageStyle.TYPES.length];
		for (int i = 0; i < css.length; i++)
			css[i] = getString("$" + IImageStyle.TYPES[i], "");
		return css;
	}
}
