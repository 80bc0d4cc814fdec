package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * The layout manager of a container ({@link Atom#LAYOUT_MANAGER}): it places the components of the container, each
 * by its layout data.
 *
 * @param <D> the class of the layout data of the components
 */
public abstract class LayoutMgr<D extends LayoutProp> extends PropCnr {
	private static final long serialVersionUID = 1L;

	public LayoutMgr() {
	}

	public LayoutMgr(Atom atom) {
		super(atom);
	}

	/** @return the container laid out, or null */
	public UIContainer getUIContainer() {
		return getParent() instanceof UIContainer c ? c : null;
	}

	/** @return the components laid out, or null */
	public UIComps getCompsCnr() {
		UIContainer c = getUIContainer();
		return c != null ? c.getCompsCnr() : null;
	}

	/** @return new layout data for a component of the container */
	public abstract D createDefaultLayoutProp(UIComp child);

	@SuppressWarnings("unchecked")
	@Override
	public LayoutMgr<D> clone() {
		try {
			return (LayoutMgr<D>) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
