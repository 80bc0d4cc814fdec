package com.galvedor.prop.ui;

import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.Styles;

import java.util.ArrayDeque;

import org.w3c.dom.Element;

/**
 * A component of a user interface: a container of its properties, among them its layout data ({@link Atom#LAYOUT})
 * and styles ({@link Atom#STYLES}). It lies in the components ({@link UIComps}) of a {@link UIContainer}.
 *
 * <p>A new component gets its predefined properties ({@link #addPredefinedProps()}); after it was read from a file
 * or cloned, the fields pointing at them are set again ({@link #getPredefinedProps()}).</p>
 */
public class UIComp extends PropCnr implements IUIComp {
	private static final long serialVersionUID = 1L;
	/** The styles of the component, or null. */
	protected Styles styles;

	public UIComp() {
		initPredefinedProps();
	}

	public UIComp(Atom atom) {
		super(atom);
		initPredefinedProps();
	}

	private void initPredefinedProps() {
		try {
			addPredefinedProps();
		} catch (PropException e) {
			ILog.SEVERE(getClass(), "Failed adding predefined properties", e);
		}
	}

	/** Add the properties every component of the class has; the base adds the styles and the layout data. */
	protected void addPredefinedProps() throws PropException {
		Styles s = createStyles();
		if (s != null)
			styles = (Styles) maybeAddProp(s);
		LayoutProp l = createLayout();
		if (l != null)
			maybeAddProp(l);
	}

	/** Set the fields that point at predefined properties from the children. */
	public void getPredefinedProps() {
		styles = (Styles) getProp(Atom.STYLES, Styles.class);
	}

	/** @return new styles for the component, or null when it has none of its own */
	protected Styles createStyles() {
		return null;
	}

	/** @return new layout data of the component itself, or null when the layout of its container gives it */
	protected LayoutProp createLayout() {
		return null;
	}

	@Override
	public void initializeProp(Element element) throws PropException {
		super.initializeProp(element);
		getPredefinedProps();
	}

	/** @return the layout data, or null */
	public LayoutProp getLayout() {
		return (LayoutProp) getProp(Atom.LAYOUT, LayoutProp.class);
	}

	/** @return the layout manager of the component's own components, null when it has none */
	public LayoutMgr<?> getLayoutMgr() {
		return null;
	}

	/** @return the preview image, or null */
	public ImagePreview getImagePreview() {
		return (ImagePreview) getProp(Atom.UI_PREVIEW, ImagePreview.class);
	}

	/** @return the container whose components hold this one, or null */
	public UIContainer getUIParent() {
		return getParent() instanceof UIComps c && c.getParent() instanceof UIContainer u ? u : null;
	}

	/** @return the panel this component is (or lies in), or null */
	public UIPanelBase getUIPanel() {
		return this instanceof UIPanelBase p ? p : (UIPanelBase) getParent(UIPanelBase.class);
	}

	@Override
	public String getUIRef() {
		UIPanelBase panel = getUIPanel();
		if (panel == null)
			throw new IllegalStateException("Component " + getFullPropName() + " is not in a panel");
		ArrayDeque<String> names = new ArrayDeque<>();
		for (GProp<?> p = this; p != panel; p = p.getParent())
			if (p instanceof UIComp)
				names.push(p.getPropName());
		names.push(panel.getReferencePropName());
		return String.join("/", names);
	}

	/** Remove a child property (if it is one). */
	public void removeProp2(GProp<?> prop) {
		if (prop != null && prop.getParent() == this)
			removeProp2(prop.getPropAtom());
	}

	/** @return 0 for a component of any device, 1 for desktop only, -1 for mobile only */
	public int getDeviceType() {
		return 0;
	}

	/** @return whether the horizontal alignment can be chosen */
	public boolean canAlignX() {
		return true;
	}

	/** @return whether the vertical alignment can be chosen */
	public boolean canAlignY() {
		return true;
	}

	/** @return the horizontal alignment of a component that cannot be aligned (see {@link ILayoutDataAlignX}), 0 for none */
	public int getForcedAlignX() {
		return 0;
	}

	/** @return the vertical alignment of a component that cannot be aligned (see {@link ILayoutDataAlignY}), 0 for none */
	public int getForcedAlignY() {
		return 0;
	}

	/** @return whether the component can fill the width given to it */
	public boolean canFillX() {
		return true;
	}

	/** @return whether the component can fill the height given to it */
	public boolean canFillY() {
		return true;
	}

	/** @return whether the component needs a width, from its content or its layout data */
	public boolean mustHaveWidth() {
		return false;
	}

	/** @return whether the component needs a height, from its content or its layout data */
	public boolean mustHaveHeight() {
		return false;
	}

	/** @return whether the component needs its width in its layout data */
	public boolean mustHaveExplicitWidth() {
		return false;
	}

	/** @return whether the component needs its height in its layout data */
	public boolean mustHaveExplicitHeight() {
		return false;
	}

	/** @return whether the content gives the component a width */
	public boolean hasImplicitWidth() {
		return true;
	}

	/** @return whether the content gives the component a height */
	public boolean hasImplicitHeight() {
		return true;
	}

	/** @return whether the layout data gives a width other than 0 */
	public boolean hasExplicitWidth() {
		LayoutProp l = getLayout();
		return l != null && l.getLayoutWidth() != null && !l.getLayoutWidth().isZero();
	}

	/** @return whether the layout data gives a height other than 0 */
	public boolean hasExplicitHeight() {
		LayoutProp l = getLayout();
		return l != null && l.getLayoutHeight() != null && !l.getLayoutHeight().isZero();
	}

	/** @return a deep copy, its predefined fields pointing at its own children */
	@Override
	public UIComp clone() {
		try {
			UIComp c = (UIComp) super.clone();
			c.getPredefinedProps();
			return c;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
