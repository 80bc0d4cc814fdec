package com.galvedor.prop;

import java.util.Locale;
import java.util.Objects;

/**
 * A colour: an ARGB value, a reference to a palette colour ({@code %name}), or inherited from the parent.
 * Its text form is {@code #RRGGBB} (opaque), {@code #RRGGBBAA}, {@code %reference}, {@code inherit} or {@code none}.
 */
public final class GColor {
	/** The colour of the parent. */
	public static final GColor INHERIT = new GColor(0, true, null, 1);
	/** No colour: fully transparent. */
	public static final GColor NONE = new GColor(0, true, null, 2);
	/** The colour shown for a reference that cannot be resolved (magenta). */
	public static final GColor UNRESOLVED = new GColor(0xFFFF00FF, true);

	private final int argb;
	private final String ref;
	private final int kind;

	/**
	 * @param color    the colour, 0xAARRGGBB when withAlpha, else 0xRRGGBB (opaque)
	 * @param withAlpha whether the top byte is the alpha
	 */
	public GColor(int color, boolean withAlpha) {
		this(withAlpha ? color : color | 0xFF000000, true, null, 0);
	}

	private GColor(int argb, boolean unused, String ref, int kind) {
		this.argb = argb;
		this.ref = ref;
		this.kind = kind;
	}

	/** @return a reference to the palette colour of that name */
	public static GColor ofRef(String reference) {
		return new GColor(0, true, Objects.requireNonNull(reference), 0);
	}

	/**
	 * @return the colour of a text form
	 * @throws IllegalArgumentException for any other text
	 */
	public static GColor parse(String s) {
		s = s.trim();
		if (s.equalsIgnoreCase("inherit"))
			return INHERIT;
		if (s.equalsIgnoreCase("none") || s.equalsIgnoreCase("transparent"))
			return NONE;
		if (s.startsWith("%") && s.length() > 1)
			return ofRef(s.substring(1));
		if (s.startsWith("#") && (s.length() == 7 || s.length() == 9)) {
			long v = Long.parseLong(s.substring(1), 16);
			return s.length() == 7 ? new GColor((int) v, false) : new GColor((int) ((v >>> 8) | ((v & 0xFF) << 24)), true);
		}
		throw new IllegalArgumentException("Not a colour: '" + s + "'");
	}

	/** @return the ARGB value (0 for inherited, none and references) */
	public int getColor() {
		return argb;
	}

	/** @return the name of the referenced palette colour, or null */
	public String getRef() {
		return ref;
	}

	public boolean isReference() {
		return ref != null;
	}

	public boolean isInherited() {
		return kind == 1;
	}

	/** @return the text form */
	public String getString() {
		if (kind == 1)
			return "inherit";
		if (kind == 2)
			return "none";
		if (ref != null)
			return "%" + ref;
		int a = argb >>> 24;
		return String.format(Locale.ROOT, a == 255 ? "#%06X" : "#%06X%02X", argb & 0xFFFFFF, a);
	}

	/** @return the CSS value: {@code #rrggbb}, {@code rgba(r,g,b,a)}, {@code inherit}, {@code transparent} or {@code var(--name)} */
	public String getCSSValue() {
		if (kind == 1)
			return "inherit";
		if (kind == 2)
			return "transparent";
		if (ref != null)
			return "var(" + ColorSlug.property(ref) + ")";
		int a = argb >>> 24;
		if (a == 255)
			return String.format(Locale.ROOT, "#%06x", argb & 0xFFFFFF);
		return String.format(Locale.ROOT, "rgba(%d,%d,%d,%s)", (argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF,
				Double.toString(Math.round(a / 255.0 * 1000) / 1000.0));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GColor c && c.argb == argb && c.kind == kind && Objects.equals(c.ref, ref);
	}

	@Override
	public int hashCode() {
		return argb * 31 + kind + Objects.hashCode(ref);
	}

	@Override
	public String toString() {
		return getString();
	}
}
