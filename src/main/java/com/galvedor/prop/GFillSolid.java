/*
 * A solid fill of one required colour and a width; its CSS background is only the colour's CSS
 * value, so the width matters just to equality and hashing.
 */
package com.galvedor.prop;

import java.util.Objects;

/**
 * A fill with one colour and a width.
 */
public final class GFillSolid extends GFill {
	private final GColor color;
	private final double width;

	public GFillSolid(GColor color, double width) {
		// A null colour fails at once.
		this.color = Objects.requireNonNull(color);
		this.width = width;
	}

	public GColor getColor() {
		return color;
	}

	public double getWidth() {
		return width;
	}

	@Override
	public String getCSSValue() {
		return color.getCSSValue();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GFillSolid f && f.color.equals(color) && f.width == width;
	}

	@Override
	public int hashCode() {
		return Objects.hash(color, width);
	}
}
