package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.IComplexOperation;

/**
 * The layout data of a component placed at a position: {@code x}, {@code y}, {@code cx}, {@code cy}, and per axis
 * what a resize of the container does to the component: {@code moveSizeX} and {@code moveSizeY}, 0 nothing, 1 move
 * it, 2 size it.
 */
public class AbsoluteData extends LayoutProp {
	private static final long serialVersionUID = 1L;
	private static final String MOVE_SIZE_X = "moveSizeX", MOVE_SIZE_Y = "moveSizeY";

	public AbsoluteData() {
	}

	public AbsoluteData(Atom atom) {
		super(atom);
	}

	@Override
	public boolean canSetPosition() {
		return true;
	}

	/** @return 0 none, 1 move or 2 size horizontally */
	public int getMoveSizeX() {
		return getInt(MOVE_SIZE_X, 0);
	}

	/** @return 0 none, 1 move or 2 size vertically */
	public int getMoveSizeY() {
		return getInt(MOVE_SIZE_Y, 0);
	}

	/**
	 * Set what a resize of the container does on one axis.
	 *
	 * @param horizontal the axis
	 * @param moveSize   0 nothing (the attribute is removed), 1 move, 2 size
	 * @param op         records the change; null changes directly
	 */
	public void setMoveSize(boolean horizontal, int moveSize, IComplexOperation op) {
		if (moveSize < 0 || moveSize > 2)
			throw new IllegalArgumentException("Move/size attribute " + moveSize);
		String name = horizontal ? MOVE_SIZE_X : MOVE_SIZE_Y;
		if (moveSize == 0)
			removeChild(name, op);
		else
			setIntProp(name, moveSize, op);
	}
}
