package com.galvedor.prop;

/**
 * A rectangle in pixels: position and size.
 */
public record GRect(int x, int y, int cx, int cy) {
	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getCX() {
		return cx;
	}

	public int getCY() {
		return cy;
	}
}
