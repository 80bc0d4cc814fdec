package com.galvedor.prop.font;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;

/**
 * The files of one font face (family, style and weight) with what a CSS {@code @font-face} rule declares of it:
 * {@code name} (family), {@code style} and {@code weight} (indexes into {@link #STYLES} and {@link #WEIGHTS_DESCR}),
 * {@code range} (unicode-range), {@code add} (further declarations), {@code local} (comma-separated names of
 * installed fonts tried first) and {@code cache} (index into {@link #CACHES}).
 */
public class FontFiles extends PropCnr {
	private static final long serialVersionUID = 1L;
	/** Whether a client caches the font files. */
	public static final String[] CACHES = { "Default", "Yes", "No" };
	/** The CSS font styles. */
	public static final String[] STYLES = { "normal", "italic", "oblique" };
	/** The font weights as shown to a user, in the order of {@link #WEIGHTS}. */
	public static final String[] WEIGHTS_DESCR = { "Normal (400)", "Bold (700)", "Thin (100)", "Extra Light (200)", "Light (300)",
			"Medium (500)", "Semi Bold (600)", "Extra Bold (800)", "Black (900)" };
	private static final String[] WEIGHTS = { "normal", "bold", "100", "200", "300", "500", "600", "800", "900" };
	private static final Atom LOCAL = Atom.get("local"), ADD = Atom.get("add");

	public FontFiles() {
	}

	public FontFiles(Atom atom) {
		super(atom);
	}

	/** @return the font files */
	public FontFile[] getFontFiles() {
		return getProps(FontFile.class);
	}

	/** @return the font family name, or null */
	public String getFontFamily() {
		return getString(Atom.NAME);
	}

	/** @return the CSS font-style */
	public String getFontStyle() {
		return STYLES[index(Atom.STYLE, STYLES)];
	}

	/** @return the CSS font-weight */
	public String getFontWeight() {
		return WEIGHTS[index(Atom.WEIGHT, WEIGHTS)];
	}

	/** @return the font weight as shown to a user */
	public String getDescriptiveFontWeight() {
		return WEIGHTS_DESCR[index(Atom.WEIGHT, WEIGHTS)];
	}

	private int index(Atom atom, String[] values) {
		int i = getInt(atom, 0);
		return i >= 0 && i < values.length ? i : 0;
	}

	/** @return what identifies the face among others: family, style and weight */
	public String getFontIdentification() {
		return "font-family '" + getFontFamily() + "', style " + getFontStyle() + ", weight " + getFontWeight();
	}

	/** @return the names of installed fonts, trimmed and comma-separated, or null when none */
	public String getLocalNames() {
		String s = getString(LOCAL);
		if (s == null)
			return null;
		ArrayList<String> l = new ArrayList<>();
		for (String n : s.split(","))
			if (!(n = n.trim()).isEmpty())
				l.add(n);
		return l.isEmpty() ? null : String.join(",", l);
	}

	/** @return the declarations of the {@code @font-face} rule besides family and src, each ending with ';' */
	public String getFontFaceBaseDeclaration() {
		StringBuilder b = new StringBuilder("font-style:").append(getFontStyle()).append(";font-weight:").append(getFontWeight()).append(';');
		String range = getString(Atom.RANGE), add = getString(ADD);
		if (range != null && !range.isBlank())
			b.append("unicode-range:").append(range.trim()).append(';');
		if (add != null && !(add = add.trim()).isEmpty())
			b.append(add).append(add.endsWith(";") ? "" : ";");
		return b.toString();
	}

	/** @return the file of the format the browser loads best, or null when it loads none of them */
	public FontFile getFontFile(BrowserFontFormat browser) {
		FontFile best = null;
		int bestRank = Integer.MAX_VALUE;
		for (FontFile f : getFontFiles()) {
			int r = browser.rank(f.getFormat());
			if (r >= 0 && r < bestRank) {
				best = f;
				bestRank = r;
			}
		}
		return best;
	}

	@Override
	public FontFiles clone() {
		try {
			return (FontFiles) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
