/*
 * Base container of the designer and the kind other containers build on by overriding the layout
 * manager, children, layouts, icon and kind name. addPredefinedPropsImpl adds the layout manager
 * from createLayoutMgr and the preview prop; getPredefinedProps looks up an existing preview prop.
 * Each instance owns a designer bound to itself, and clone binds a new one to the copy. verify
 * also checks the layout data of the components when any layout manager is accepted.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.LayoutMgr;
import com.galvedor.prop.ui.UIContainer;

import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

/**
 * A container of the panel designer, laid out by a layout manager the user assigns (a new one by a flexbox layout);
 * also the base of the other containers, which change kind, icon, children and layouts.
 */
@SuppressWarnings("serial")
public class EUIContainer extends UIContainer implements IEUIContainer
{
	/** Children besides components and the predefined ones a user may add: none. */
	public static final Class<?>[] possibleChildren = {};

	/**
	 * Containers accept only layout managers that implement IELayoutMgrDND.
	 */
	protected static final Class<?>[] DND_LAYOUTS = { IELayoutMgrDND.class };
	/**
	 * An empty list here means no layout manager, which also skips the layout check in verify.
	 */
	protected static final Class<?>[] NO_CLASSES = {};
	/**
	 * Containers offer only create and destroy, with neither focus nor selection.
	 */
	static final AnnotationType[] EVENTS = { AnnotationType.OnUICreate, AnnotationType.OnUIDestroy };
	/**
	 * Adds lists, box and image groups to the component styles.
	 */
	private static final String[] STYLES = { "*extends", "*font", "*bg", "*text", "*border", "*lists", "*margin", "*padding", "*box",
			"*opacity", "*transform", "*image" };

	/**
	 * Bound to this instance, so a copy must not keep it.
	 */
	private UIContainerDesignerProp designer = new UIContainerDesignerProp(this);
	private ImagePreview imagePreview;

	public EUIContainer()
	{
	}

	public EUIContainer(Atom atom)
	{
		super(atom);
	}

	/** @return the layout manager of a new container, or null for one without */
	protected LayoutMgr<?> createLayoutMgr()
	{
		// A new container starts with a flexbox layout; a subclass that returns null gets no
		// layout manager prop.
		return new EFlexLayout(Atom.LAYOUT_MANAGER);
	}

	@Override
	protected EUIComps createCompsCnr()
	{
		return new EUIComps(Atom.COMPONENTS);
	}

	@Override
	protected Styles createStyles()
	{
		return new EditorStyles(Atom.STYLES);
	}

	@Override
	protected void addPredefinedPropsImpl() throws PropException
	{
		LayoutMgr<?> layoutMgr = createLayoutMgr();
		// Null skips the prop, as for containers without a layout manager.
		if (layoutMgr != null)
			maybeAddProp(layoutMgr);
		imagePreview = (ImagePreview) maybeAddProp(new ImagePreview(Atom.UI_PREVIEW));
	}

	@Override
	public void getPredefinedProps()
	{
		super.getPredefinedProps();
		// Looks up the preview prop already held instead of adding one, so imagePreview refers to
		// that prop.
		imagePreview = (ImagePreview) getProp(Atom.UI_PREVIEW, ImagePreview.class);
	}

	@Override
	public EUIComps getCompsCnr()
	{
		// Safe to cast because createCompsCnr always creates an EUIComps.
		return (EUIComps) super.getCompsCnr();
	}

	@Override
	public ImagePreview getImagePreview()
	{
		return imagePreview;
	}

	@Override
	public UIContainerDesignerProp getDesigner()
	{
		return designer;
	}

	@Override
	public EUIContainer clone()
	{
		EUIContainer clone = (EUIContainer) super.clone();
		// Replaces the designer super.clone left in the field with one bound to the copy.
		clone.designer = new UIContainerDesignerProp(clone);
		return clone;
	}

	@Override
	public Image getCNImage(boolean larger)
	{
		return ApplicationUI.getInstance().imageUIContainer;
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Container";
	}

	@Override
	public Class<?>[] getPossibleChildren()
	{
		return possibleChildren;
	}

	/**
	 * Any component class may be added; EUIComps asks this when it lists what it accepts.
	 */
	@Override
	public Class<?>[] getPossibleCompChildren()
	{
		return UICOMP_CLASS;
	}

	@Override
	public Class<?>[] getAcceptedLayoutMgrs()
	{
		return DND_LAYOUTS;
	}

	@Override
	public String getStylesName(EditorStyles styles)
	{
		return getCNDescriptionType() + " styles";
	}

	@Override
	public String[] getSupportedStyles(EditorStyles styles)
	{
		return STYLES;
	}

	@Override
	public Class<?>[] getExtendsPossibleClasses()
	{
		// The Extends dialog filter is built from this single runtime class.
		return new Class<?>[] { getClass() };
	}

	@Override
	public String getSelectPropDialogTitle()
	{
		return "Select Extends " + getCNDescriptionType();
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter()
	{
		return new SelectPropViewerFilter(getExtendsPossibleClasses());
	}

	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes()
	{
		return EVENTS;
	}

	@Override
	public Object[] getTransferProps()
	{
		// Cached per class by EUIComponent0, with no text row and this container's event kinds.
		return EUIComponent0.getProps(this);
	}

	/** A container laid out by a layout manager also checks the layout data of its components. */
	@Override
	public boolean verify(PropVerification verification)
	{
		// A failed base check stops before the layout check.
		if (!super.verify(verification))
			return false;
		// Skipped when no layout manager is accepted, e.g. for a context menu.
		if (getAcceptedLayoutMgrs().length > 0)
			designer.verifyComponentLayout(verification);
		return true;
	}
}
