package com.zaltenex.prop.editor.color.swt;

import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.RGBA;

/**
 * Pure colour mathematics for the colour picker.
 * <p>
 * All colours are handled as ARGB {@code int}s in 0xAARRGGBB form, 8 bits per
 * channel. Channels are extracted with shifts and masks, so colours whose alpha
 * sets the sign bit are handled correctly.
 */
public final class ColorModel
{
	private ColorModel()
	{
	}

	public static int alpha(int argb)
	{
		// The unsigned shift ignores the sign, so an alpha of 0x80 or above reads as 128..255.
		return (argb >>> 24) & 0xFF;
	}

	public static int red(int argb)
	{
		// The mask removes sign-extension bits that come from a high alpha.
		return (argb >> 16) & 0xFF;
	}

	public static int green(int argb)
	{
		return (argb >> 8) & 0xFF;
	}

	public static int blue(int argb)
	{
		return argb & 0xFF;
	}

	/** Combines four 8-bit channels into ARGB, clamping each to 0..255. */
	public static int argb(int a, int r, int g, int b)
	{
		// Clamping before shifting stops out-of-range values spilling into neighbouring channels.
		// For example, argb(255, 300, -5, 0) gives 0xFFFF0000.
		return clampByte(a) << 24 | clampByte(r) << 16 | clampByte(g) << 8 | clampByte(b);
	}

	/** Fully opaque from three 8-bit channels. */
	public static int rgb(int r, int g, int b)
	{
		return argb(0xFF, r, g, b);
	}

	/** Forces full opacity, preserving the colour. */
	public static int opaque(int argb)
	{
		return 0xFF000000 | (argb & 0xFFFFFF);
	}

	/** The colour with a replaced alpha. */
	public static int withAlpha(int argb, int alpha)
	{
		return clampByte(alpha) << 24 | (argb & 0xFFFFFF);
	}

	public static int clampByte(int value)
	{
		return value < 0 ? 0 : value > 255 ? 255 : value;
	}

	public static float clampUnit(float value)
	{
		// !(value > 0) catches NaN as well as zero and negatives.
		if (!(value > 0))
			return 0;
		// 1 and anything above it map to 1.
		return value >= 1 ? 1 : value;
	}

	/** Wraps a hue into [0, 360). */
	public static float normalizeHue(float hueDegrees)
	{
		// Only NaN is unequal to itself.
		if (hueDegrees != hueDegrees)	// NaN
			return 0;
		// Java % keeps the sign of the dividend, so -30 gives -30 and then 330 after the addition;
		// 720 gives 0.
		float hue = hueDegrees % 360;
		return hue < 0 ? hue + 360 : hue;
	}

	private static int toByte(float fraction)
	{
		// For example, 0.5 gives round(127.5) = 128.
		return clampByte(Math.round(clampUnit(fraction) * 255));
	}

	/** Hue/saturation/brightness forms; ranges are 0..360, 0..1 and 0..1. */
	public static float[] rgbToHsv(int argb)
	{
		float r = red(argb) / 255f;
		float g = green(argb) / 255f;
		float b = blue(argb) / 255f;

		float max = Math.max(r, Math.max(g, b));
		float chroma = max - Math.min(r, Math.min(g, b));

		// Black has max 0; returning 0 avoids dividing by zero.
		float saturation = max <= 0 ? 0 : chroma / max;
		return new float[] {computeHue(r, g, b, max, chroma), saturation, max};
	}

	/** The hue of a colour, or zero when it has no chroma (greys). */
	private static float computeHue(float r, float g, float b, float max, float chroma)
	{
		if (chroma <= 0)
			return 0;
		float hue;
		// Equality with a defined max is exact; not an approximation.
		if (max == r)
			hue = ((g - b) / chroma) % 6;
		else if (max == g)
			hue = ((b - r) / chroma) + 2;
		else
			hue = ((r - g) / chroma) + 4;
		// The red branch can go negative. For example, r=1, g=0, b=0.5 gives -0.5 * 60 = -30,
		// which wraps to 330.
		return normalizeHue(hue * 60);
	}

	/** Builds a fully opaque colour from hue/saturation/brightness. */
	public static int hsvToRgb(float h, float s, float v)
	{
		s = clampUnit(s);
		v = clampUnit(v);
		float h60 = normalizeHue(h) / 60;
		// h60 is in 0..6; % 6 maps a hue that float rounding leaves at exactly 360 to sextant 0.
		// For example, hsvToRgb(120, 1, 1) gives sextant 2 and 0xFF00FF00.
		int sextant = (int) Math.floor(h60) % 6;
		float f = h60 - (float) Math.floor(h60);
		float p = v * (1 - s);
		float q = v * (1 - s * f);
		float t = v * (1 - s * (1 - f));

		float r, g, b;
		switch (sextant)
		{
			case 0: r = v; g = t; b = p; break;
			case 1: r = q; g = v; b = p; break;
			case 2: r = p; g = v; b = t; break;
			case 3: r = p; g = q; b = v; break;
			case 4: r = t; g = p; b = v; break;
			default: r = v; g = p; b = q; break;
		}
		return rgb(toByte(r), toByte(g), toByte(b));
	}

	/** Hue/saturation/lightness forms; ranges are 0..360, 0..1 and 0..1. */
	public static float[] rgbToHsl(int argb)
	{
		float r = red(argb) / 255f;
		float g = green(argb) / 255f;
		float b = blue(argb) / 255f;

		float max = Math.max(r, Math.max(g, b));
		float min = Math.min(r, Math.min(g, b));
		float chroma = max - min;
		float lightness = (max + min) / 2;

		float denominator = 1 - Math.abs(2 * lightness - 1);
		// The denominator is 0 at lightness 0 or 1; Math.min caps float rounding just above 1.
		float saturation = chroma <= 0 || denominator <= 0 ? 0 : Math.min(1, chroma / denominator);
		return new float[] {computeHue(r, g, b, max, chroma), saturation, lightness};
	}

	/** Builds a fully opaque colour from hue/saturation/lightness. */
	public static int hslToRgb(float h, float s, float l)
	{
		s = clampUnit(s);
		l = clampUnit(l);
		float h60 = normalizeHue(h) / 60;
		float chroma = (1 - Math.abs(2 * l - 1)) * s;
		float x = chroma * (1 - Math.abs((h60 % 2) - 1));
		float m = l - (chroma / 2);

		float r, g, b;
		switch ((int) Math.floor(h60) % 6)
		{
			case 0: r = chroma; g = x; b = 0; break;
			case 1: r = x; g = chroma; b = 0; break;
			case 2: r = 0; g = chroma; b = x; break;
			case 3: r = 0; g = x; b = chroma; break;
			case 4: r = x; g = 0; b = chroma; break;
			default: r = chroma; g = 0; b = x; break;
		}
		return rgb(toByte(r + m), toByte(g + m), toByte(b + m));
	}

	/** Cyan/magenta/yellow/black forms (subtractive); each component is 0..1. */
	public static float[] rgbToCmyk(int argb)
	{
		float r = red(argb) / 255f;
		float g = green(argb) / 255f;
		float b = blue(argb) / 255f;
		float black = 1 - Math.max(r, Math.max(g, b));
		// Pure black would make scale 0 below, so it returns a fixed result.
		if (black >= 1)
			return new float[] {0, 0, 0, 1};
		float scale = 1 - black;
		// For example, pure red 0xFFFF0000 gives black 0, cyan 0, magenta 1 and yellow 1.
		return new float[] {(1 - r - black) / scale, (1 - g - black) / scale, (1 - b - black) / scale, black};
	}

	/** Builds a fully opaque colour from subtractive cyan/magenta/yellow/black. */
	public static int cmykToRgb(float c, float m, float y, float k)
	{
		k = clampUnit(k);
		float scale = 1 - k;
		return rgb(
			toByte((1 - clampUnit(c)) * scale),
			toByte((1 - clampUnit(m)) * scale),
			toByte((1 - clampUnit(y)) * scale));
	}

	/** Six-digit hex ({@code RRGGBB}), or eight ({@code AARRGGBB}) if {@code allowAlpha} and not opaque. */
	public static String toHex(int argb, boolean allowAlpha)
	{
		int digits = (allowAlpha && alpha(argb) != 0xFF) ? 8 : 6;
		// toHexString drops leading zeros, which the loop pads back. For example, 0x0A0B0C gives
		// "A0B0C", padded to "0A0B0C". A negative ARGB gives all eight digits.
		String hex = Integer.toHexString(digits == 8 ? argb : argb & 0xFFFFFF).toUpperCase();
		StringBuilder sb = new StringBuilder(8);
		for (int i = hex.length(); i < digits; i++)
			sb.append('0');
		sb.append(hex);
		return sb.toString();
	}

	public static String tooltipFor(int argb)
	{
		return "#" + toHex(argb, false) + "  " + red(argb) + "," + green(argb) + "," + blue(argb);
	}

	/** Parses a six- or eight-digit hex colour with optional leading '#'. */
	public static Integer parseHex(String text, boolean allowAlpha)
	{
		if (text == null)
			return null;
		String hex = text.trim();
		if (hex.startsWith("#"))
			hex = hex.substring(1);
		int length = hex.length();
		if (length != 6 && !(allowAlpha && length == 8))
			return null;
		// Long.parseLong accepts a leading '+' or '-', so every character is checked to be a hex
		// digit first.
		for (int i = 0; i < length; i++)
			if (Character.digit(hex.charAt(i), 16) < 0)
				return null;
		// Parsed as long because eight digits above 7FFFFFFF overflow int parsing; the cast keeps
		// the low 32 bits. For example, "FF102030" gives 0xFF102030.
		int value = (int) Long.parseLong(hex, 16);
		return length == 6 ? opaque(value) : value;
	}

	/** The equivalent SWT palette entry (no alpha, by definition of the type). */
	public static RGB toRGB(int argb)
	{
		// The alpha channel is dropped.
		return new RGB(red(argb), green(argb), blue(argb));
	}

	public static RGBA toRGBA(int argb)
	{
		return new RGBA(red(argb), green(argb), blue(argb), alpha(argb));
	}

	public static int fromRGB(RGB rgb)
	{
		return rgb(rgb.red, rgb.green, rgb.blue);
	}

	public static int fromRGBA(RGBA rgba)
	{
		return argb(rgba.alpha, rgba.rgb.red, rgba.rgb.green, rgba.rgb.blue);
	}
}
