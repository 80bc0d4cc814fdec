/*
 * Describes a linear or radial gradient by type, start, size and a copied array of colour stops,
 * and renders it as a CSS gradient function; equality covers every field and each stop.
 */
package com.galvedor.prop;

import java.util.Arrays;
import java.util.Locale;

/**
 * A gradient fill: linear (type 0, start = angle in degrees) or radial (type 1, start = shape, size = extent), with
 * colour stops.
 */
public final class GGradient extends GFill {
	/** A colour stop: RGB colour and position in percent. */
	public static final class Swatch {
		public final int color;
		public final int stop;

		public Swatch(int color, int stop) {
			this.color = color;
			this.stop = stop;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Swatch s && s.color == color && s.stop == stop;
		}

		@Override
		public int hashCode() {
			return color * 31 + stop;
		}
	}

	private final int type, start, size;
	private final Swatch[] swatches;

	public GGradient(int type, int start, int size, Swatch[] swatches) {
		this.type = type;
		this.start = start;
		this.size = size;
		this.swatches = swatches.clone();
	}

	public int getType() {
		return type;
	}

	public int getStart() {
		return start;
	}

	public int getSize() {
		return size;
	}

	public int getSwatchCount() {
		return swatches.length;
	}

	public Swatch getSwatch(int index) {
		return swatches[index];
	}

	@Override
	public String getCSSValue() {
		// Type 1 starts "radial-gradient(" and gets its shape below; any other type is linear with
		// start as the angle, so start 45 gives "linear-gradient(45deg".
		StringBuilder b = new StringBuilder(type == 1 ? "radial-gradient(" : "linear-gradient(" + start + "deg");
		// Start 1 means circle, anything else ellipse; floorMod keeps the extent index in 0..3, so
		// size -1 picks farthest-corner.
		if (type == 1)
			b.append(start == 1 ? "circle " : "ellipse ").append(new String[] { "closest-side", "closest-corner", "farthest-side", "farthest-corner" }[Math.floorMod(size, 4)]);
		// Only the low 24 bits are written, so alpha is dropped: colour 0x123456 at stop 50
		// appends ",#123456 50%".
		for (Swatch s : swatches)
			b.append(String.format(Locale.ROOT, ",#%06x %d%%", s.color & 0xFFFFFF, s.stop));
		return b.append(')').toString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GGradient g && g.type == type && g.start == start && g.size == size && Arrays.equals(g.swatches, swatches);
	}

	@Override
	public int hashCode() {
		return (type * 31 + start) * 31 + size + Arrays.hashCode(swatches);
	}
}
