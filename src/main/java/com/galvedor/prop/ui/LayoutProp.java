package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.IComplexOperation;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropValidateException;
import com.galvedor.prop.UnitProp;

/**
 * The layout data of a component ({@link Atom#LAYOUT}): what the layout manager of its container needs to place it,
 * at least its size {@code cx} and {@code cy}.
 */
public class LayoutProp extends PropCnr {
	private static final long serialVersionUID = 1L;

	public LayoutProp() {
	}

	public LayoutProp(Atom atom) {
		super(atom);
	}

	/** @return whether the layout places the component at a position {@code x}, {@code y} */
	public boolean canSetPosition() {
		return false;
	}

	public boolean canSetWidth() {
		return true;
	}

	public boolean canSetHeight() {
		return true;
	}

	/**
	 * Set the position; a null coordinate stays as it is.
	 *
	 * @param op records the changes; null changes directly
	 * @return true when a value changed
	 */
	public boolean setPosition(GUnit x, GUnit y, IComplexOperation op) {
		if (!canSetPosition())
			return false;
		boolean a = setUnit("x", x, op), b = setUnit("y", y, op);
		return a | b;
	}

	/**
	 * Set the size; a null extent, or one the layout does not take, stays as it is.
	 *
	 * @param op records the changes; null changes directly
	 * @return true when a value changed
	 */
	public boolean setSize(GUnit width, GUnit height, IComplexOperation op) {
		boolean a = canSetWidth() && setUnit("cx", width, op), b = canSetHeight() && setUnit("cy", height, op);
		return a | b;
	}

	/** @return the width {@code cx}, or null */
	public GUnit getLayoutWidth() {
		return unit("cx");
	}

	/** @return the height {@code cy}, or null */
	public GUnit getLayoutHeight() {
		return unit("cy");
	}

	/** @return whether the layout gives the component its width otherwise than by {@code cx} */
	public boolean isWidthIndirectlyDefined() {
		return false;
	}

	/** @return whether the layout gives the component its height otherwise than by {@code cy} */
	public boolean isHeightIndirectlyDefined() {
		return false;
	}

	private GUnit unit(String name) {
		return getProp(name) instanceof UnitProp u ? u.getUnit() : null;
	}

	private boolean setUnit(String name, GUnit value, IComplexOperation op) {
		if (value == null)
			return false;
		GProp<?> p = getProp(name);
		if (p instanceof UnitProp u) {
			if (value.equals(u.getUnit()))
				return false;
			if (op != null)
				op.setPropValue(u, value);
			else
				try {
					u.setPropValue(value);
				} catch (PropValidateException e) {
					throw new IllegalArgumentException(e.getMessage(), e);
				}
		} else
			put(p, new UnitProp(Atom.get(name), value), op);
		return true;
	}

	/**
	 * Set an int child, replacing a child of that name of another class.
	 *
	 * @param op records the change; null changes directly
	 * @return true when the value changed
	 */
	boolean setIntProp(String name, int value, IComplexOperation op) {
		GProp<?> p = getProp(name);
		if (p instanceof IntProp i) {
			if (i.getInt() == value)
				return false;
			if (op != null)
				op.setPropValue(i, value);
			else
				setInt(name, value);
			return true;
		}
		try {
			put(p, new IntProp(Atom.get(name), value), op);
		} catch (PropValidateException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		return true;
	}

	/** Remove a child if there is one; @return true when it was there */
	boolean removeChild(String name, IComplexOperation op) {
		GProp<?> p = getProp(name);
		if (p == null)
			return false;
		if (op != null)
			op.removeProp(p);
		else
			removeProp2(p.getPropAtom());
		return true;
	}

	private void put(GProp<?> old, GProp<?> p, IComplexOperation op) {
		if (op == null) {
			setProp2(p);
			return;
		}
		if (old != null)
			op.removeProp(old);
		op.addProp(this, p);
	}
}
