package com.galvedor.prop;

import java.util.Locale;
import java.util.Objects;

/**
 * A CSS length: a number with a unit (px, pt, pc, in, cm, mm, em, rem, %, vw, vh). Its text form is the CSS value.
 */
public final class GUnit {
	private static final String[] UNITS = { "px", "pt", "pc", "in", "cm", "mm", "em", "rem", "%", "vw", "vh" };
	/** Pixels per unit of the absolute units and of em/rem (16px font). */
	private static final double[] PIXELS = { 1, 96 / 72.0, 16, 96, 96 / 2.54, 96 / 25.4, 16, 16 };

	private final double value;
	private final String unit;

	/** A length in pixels. */
	public GUnit(int pixels) {
		this(pixels, "px");
	}

	private GUnit(double value, String unit) {
		this.value = value;
		this.unit = unit;
	}

	/**
	 * @param text a CSS length such as "12px", "1.5em", "50%" or "0"; a number without unit is in pixels
	 * @throws GUnitException for any other text
	 */
	public static GUnit createGUnit(String text) throws GUnitException {
		String s = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
		int i = s.length();
		while (i > 0 && !Character.isDigit(s.charAt(i - 1)) && s.charAt(i - 1) != '.')
			i--;
		String unit = s.substring(i).trim();
		if (unit.isEmpty())
			unit = "px";
		if (indexOf(unit) < 0)
			throw new GUnitException("Unknown unit '" + unit + "' in '" + text + "'");
		try {
			return new GUnit(Double.parseDouble(s.substring(0, i)), unit);
		} catch (NumberFormatException e) {
			throw new GUnitException("Not a length: '" + text + "'");
		}
	}

	private static int indexOf(String unit) {
		for (int i = 0; i < UNITS.length; i++)
			if (UNITS[i].equals(unit))
				return i;
		return -1;
	}

	public boolean isZero() {
		return value == 0;
	}

	public String getCSSValue() {
		String n = value == Math.rint(value) && Math.abs(value) < 1e15 ? Long.toString((long) value) : Double.toString(value);
		return value == 0 ? "0" : n + unit;
	}

	/**
	 * @param component  the component the length is for
	 * @param horizontal whether it is a width (else a height)
	 * @return the length in pixels, NaN for lengths relative to the size of a parent or of the viewport
	 */
	public double getPixelValue(GProp<?> component, boolean horizontal) {
		int i = indexOf(unit);
		return i < PIXELS.length ? value * PIXELS[i] : Double.NaN;
	}

	/** @return the text form, as stored and as typed: the CSS value */
	public String getString() {
		return getCSSValue();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GUnit u && u.value == value && u.unit.equals(unit);
	}

	@Override
	public int hashCode() {
		return Objects.hash(value, unit);
	}

	@Override
	public String toString() {
		return getCSSValue();
	}
}
