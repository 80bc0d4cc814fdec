package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.PropVerificationError.Severity;

/**
 * A flexbox layout: direction {@code dir} (row, row-reverse, column, column-reverse), {@code wrap} (nowrap, wrap,
 * wrap-reverse), item alignment {@code iAlign} (stretch, center, flex-start, flex-end, baseline), content alignment
 * {@code cAlign} (stretch, center, flex-start, flex-end, space-between, space-around) and the defaults of the items
 * {@code grow}, {@code shrink} and {@code basis}. Items are laid out in the order of the components, or by their
 * {@code order} layout data.
 */
public class FlexLayout extends LayoutMgr<LayoutProp> {
	private static final long serialVersionUID = 1L;
	private static final String[] NAMES = { "dir", "wrap", "iAlign", "cAlign" };
	private static final int[] COUNTS = { 4, 3, 5, 6 };

	public FlexLayout() {
	}

	public FlexLayout(Atom atom) {
		super(atom);
	}

	@Override
	public LayoutProp createDefaultLayoutProp(UIComp child) {
		return new LayoutProp(Atom.LAYOUT);
	}

	/** Verify that the choices hold known values. */
	@Override
	public boolean verify(PropVerification verification) {
		if (!super.verify(verification))
			return false;
		for (int i = 0; i < NAMES.length; i++) {
			GProp<?> p = getProp(NAMES[i]);
			int v = getInt(NAMES[i], 0);
			if (p != null && (v < 0 || v >= COUNTS[i]))
				verification.add(new PropVerificationError("flex." + NAMES[i], Severity.ERROR, "Flexbox layout", p, "Unknown value " + v));
		}
		return true;
	}
}
