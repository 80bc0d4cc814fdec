package com.galvedor.prop;

import java.util.Objects;

/**
 * A fill with one colour.
 */
public final class GFillSolid extends GFill {
	private final GColor color;

	public GFillSolid(GColor color) {
		this.color = Objects.requireNonNull(color);
	}

	public GColor getColor() {
		return color;
	}

	@Override
	public String getCSSValue() {
		return color.getCSSValue();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GFillSolid f && f.color.equals(color);
	}

	@Override
	public int hashCode() {
		return color.hashCode();
	}
}
