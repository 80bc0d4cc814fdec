/*
 * A mutable pixel width and height that is compared by value and printed as "WIDTHxHEIGHT", e.g.
 * "800x600".
 */
package com.galvedor;

/**
 * A width and height in pixels.
 */
public class Size {

	public int width;
	public int height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Size s && s.width == width && s.height == height;
	}

	@Override
	public int hashCode() {
		// Equal sizes hash alike, e.g. 800x600 gives 31*800+600 = 25400.
		return 31 * width + height;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
