package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IComplexOperation;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.PropVerificationError.Severity;

/**
 * The layout data of a component in a grid: spans {@code spanX}/{@code spanY}, alignments {@code alignX}/{@code alignY}
 * (4 fills the cell), grabbing of free space {@code grabX}/{@code grabY} and the size {@code cx}/{@code cy} with its
 * minimum and maximum.
 */
public class GridData extends LayoutProp implements ILayoutDataAlignX, ILayoutDataAlignY {
	private static final long serialVersionUID = 1L;
	static final int FILL = 4;

	public GridData() {
	}

	public GridData(Atom atom) {
		super(atom);
	}

	/**
	 * @param props the children to add
	 * @throws PropException when one cannot be added
	 */
	public GridData(Atom atom, GProp<?>[] props) throws PropException {
		super(atom);
		for (GProp<?> p : props)
			addProp(p);
	}

	/** @return the horizontal alignment, or null when undefined */
	public IntProp getAlignPropX() {
		return (IntProp) getProp("alignX", IntProp.class);
	}

	/** @return the vertical alignment, or null when undefined */
	public IntProp getAlignPropY() {
		return (IntProp) getProp("alignY", IntProp.class);
	}

	@Override
	public int setAlignX(int align, IComplexOperation op) {
		setIntProp("alignX", align, op);
		return align;
	}

	@Override
	public int setAlignY(int align, IComplexOperation op) {
		setIntProp("alignY", align, op);
		return align;
	}

	/** @return true when the component fills the width of its cell */
	@Override
	public boolean isWidthIndirectlyDefined() {
		return getInt("alignX", 0) == FILL;
	}

	/** @return true when the component fills the height of its cell */
	@Override
	public boolean isHeightIndirectlyDefined() {
		return getInt("alignY", 0) == FILL;
	}

	/** Verify the horizontal alignment: a known value, and one the component can take. */
	protected void verifyAlignX(UIComp comp, PropVerification verification) {
		verifyAlign(getAlignPropX(), comp.canAlignX(), comp.getForcedAlignX(), "Horizontal alignment", verification);
	}

	/** Verify the vertical alignment: a known value, and one the component can take. */
	protected void verifyAlignY(UIComp comp, PropVerification verification) {
		verifyAlign(getAlignPropY(), comp.canAlignY(), comp.getForcedAlignY(), "Vertical alignment", verification);
	}

	private static void verifyAlign(IntProp p, boolean canAlign, int forced, String title, PropVerification verification) {
		int v = p != null ? p.getInt() : 0;
		if (v < 0 || v > FILL)
			verification.add(new PropVerificationError("align", Severity.ERROR, title, p, "Unknown alignment " + v));
		else if (!canAlign && v != 0 && v != forced)
			verification.add(new PropVerificationError("align", Severity.WARNING, title, p, "The component cannot be aligned so, it is always aligned "
					+ (forced > 0 ? "as " + forced : "by its layout")));
	}
}
