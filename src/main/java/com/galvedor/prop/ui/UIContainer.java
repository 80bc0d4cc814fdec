package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;

/**
 * A component holding components ({@link UIComps}, {@link Atom#COMPONENTS}), placed by its layout manager
 * ({@link LayoutMgr}, {@link Atom#LAYOUT_MANAGER}).
 */
public class UIContainer extends UIComp {
	private static final long serialVersionUID = 1L;
	/** The classes of components a container takes: any. */
	public static final Class<?>[] UICOMP_CLASS = { UIComp.class };

	public UIContainer() {
	}

	public UIContainer(Atom atom) {
		super(atom);
	}

	/** Adds the components container, then what {@link #addPredefinedPropsImpl()} adds. */
	@Override
	protected void addPredefinedProps() throws PropException {
		super.addPredefinedProps();
		maybeAddProp(createCompsCnr());
		addPredefinedPropsImpl();
	}

	/** Add the predefined properties of the class of container. */
	protected void addPredefinedPropsImpl() throws PropException {
	}

	/** @return a new, empty components container */
	protected UIComps createCompsCnr() {
		return new UIComps(Atom.COMPONENTS);
	}

	/** @return the components, or null */
	public UIComps getCompsCnr() {
		return (UIComps) getProp(Atom.COMPONENTS, UIComps.class);
	}

	@Override
	public LayoutMgr<?> getLayoutMgr() {
		return (LayoutMgr<?>) getProp(Atom.LAYOUT_MANAGER, LayoutMgr.class);
	}
}
