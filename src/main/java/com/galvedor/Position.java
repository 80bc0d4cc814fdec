/*
 * A mutable pixel point that is compared by value and printed as "x,y".
 */
package com.galvedor;

/**
 * A point in pixels.
 */
public class Position {

	public int x;
	public int y;

	public Position(int x, int y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Position p && p.x == x && p.y == y;
	}

	@Override
	public int hashCode() {
		// Equal positions hash alike, e.g. (1,2) gives 31*1+2 = 33.
		return 31 * x + y;
	}

	@Override
	public String toString() {
		return x + "," + y;
	}
}
