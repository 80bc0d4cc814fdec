/*
 * Immutable description of how a line is drawn. The constructor rejects a null cap, join, style or
 * colour, so equals can compare those fields without null checks. equals and hashCode cover the
 * same six fields, so strokes that compare equal also hash alike.
 */
package com.galvedor.prop;

import java.util.Objects;

/**
 * A line stroke: cap, join, miter limit, width, style and colour.
 */
public final class GStroke {
	public enum Cap {
		BUTT, ROUND, SQUARE
	}

	public enum Join {
		MITER, ROUND, BEVEL
	}

	/** In the order of the stroke dialog's style names. */
	public enum Style {
		/**
		 * NONE comes first, so ordinal 0 is no line and SOLID is ordinal 1.
		 */
		NONE, SOLID, SHORT_DASH, SHORT_DOT, SHORT_DASH_DOT, SHORT_DASH_DOT_DOT, DOT, DASH, LONG_DASH, DASH_DOT, LONG_DASH_DOT, LONG_DASH_DOT_DOT
	}

	public final Cap cap;
	public final Join join;
	public final float miterLimit;
	public final float width;
	public final Style style;
	public final GColor color;

	public GStroke(Cap cap, Join join, float miterLimit, float width, Style style, GColor color) {
		this.cap = Objects.requireNonNull(cap);
		this.join = Objects.requireNonNull(join);
		this.miterLimit = miterLimit;
		this.width = width;
		this.style = Objects.requireNonNull(style);
		this.color = Objects.requireNonNull(color);
	}

	@Override
	public boolean equals(Object o) {
		// Cap, join and style are enums and are compared by identity; the colour uses its own
		// equals.
		return o instanceof GStroke s && s.cap == cap && s.join == join && s.miterLimit == miterLimit && s.width == width && s.style == style
				&& s.color.equals(color);
	}

	@Override
	public int hashCode() {
		return Objects.hash(cap, join, miterLimit, width, style, color);
	}
}
