/*
 * Models the top-level panel that the designer edits, built on UIPanelBase. Factory overrides
 * supply the editor-specific layout data, components container and styles. addPredefinedPropsImpl
 * adds an image preview, and getPredefinedProps looks it up again. Each panel owns a
 * UIContainerDesignerProp that gives its undo context and checks component layout once the base
 * verification passes. Event references, style groups, child kinds and transfer properties come
 * from fixed tables.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.java.prop.EditorClassReference;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UIPanelBase;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

/**
 * A panel of the panel designer: the top container of a panel file, its layout manager added when it is created
 * (New Panel wizard).
 */
@SuppressWarnings("serial")
public class EUIPanel extends UIPanelBase implements IEUIPanel
{
	/**
	 * The style groups offered for a panel, returned whatever EditorStyles is passed in.
	 */
	private static final String[] STYLES = { "*extends", "*font", "*bg", "*text", "*border", "*lists", "*margin", "*padding",
			"*opacity", "*transform", "*image" };
	/**
	 * The nine events a panel's method references may use; they match, one for one, the "$On..."
	 * entries of EUIPanel0's transfer list.
	 */
	private static final AnnotationType[] EVENTS = { AnnotationType.OnUIConnect, AnnotationType.OnUICreate, AnnotationType.OnUIDestroy,
			AnnotationType.OnUIBack, AnnotationType.OnUIFocus, AnnotationType.OnUISelection, AnnotationType.OnUITextChange,
			AnnotationType.OnUIValueChange, AnnotationType.OnUIAction };

	/**
	 * Created eagerly and tied to this panel; clone replaces it so that a copy gets its own
	 * designer.
	 */
	private UIContainerDesignerProp designer = new UIContainerDesignerProp(this);
	/**
	 * Set only by addPredefinedPropsImpl or getPredefinedProps, and null until one of them runs.
	 */
	private ImagePreview imagePreview;

	public EUIPanel()
	{
	}

	public EUIPanel(Atom atom)
	{
		super(atom);
	}

	@Override
	protected EPanelData createLayout()
	{
		return new EPanelData(Atom.LAYOUT);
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
		// Keeps the preview that maybeAddProp returns, so getImagePreview can hand it out.
		imagePreview = (ImagePreview) maybeAddProp(new ImagePreview(Atom.UI_PREVIEW));
	}

	@Override
	public void getPredefinedProps()
	{
		super.getPredefinedProps();
		// Finds the preview by atom and class after the base has run, so the field is set without
		// adding a new property.
		imagePreview = (ImagePreview) getProp(Atom.UI_PREVIEW, ImagePreview.class);
	}

	@Override
	public EUIComps getCompsCnr()
	{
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
	public IUndoContext getUndoContext()
	{
		// Delegates to the designer, which looks the context up from its tree; the panel holds no
		// undo context of its own.
		return designer.getUndoContextFromTree();
	}

	@Override
	public EUIPanel clone()
	{
		EUIPanel clone = (EUIPanel) super.clone();
		// Gives the clone its own designer bound to the clone, not one bound to this panel.
		clone.designer = new UIContainerDesignerProp(clone);
		return clone;
	}

	@Override
	public Image getCNImage(boolean larger)
	{
		return ApplicationUI.getInstance().getImage("ui_panel.png");
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Panel";
	}

	@Override
	public EditorClassReference getClassReference(String name, boolean create)
	{
		return getClassReferenceImpl(name, create);
	}

	@Override
	public Class<?>[] getPossibleChildren()
	{
		return EUIContainer.possibleChildren;
	}

	@Override
	public Class<?>[] getPossibleCompChildren()
	{
		return UICOMP_CLASS;
	}

	@Override
	public Class<?>[] getAcceptedLayoutMgrs()
	{
		return EUIContainer.DND_LAYOUTS;
	}

	@Override
	public String getStylesName(EditorStyles styles)
	{
		// The type name comes from the override, so a panel gives "Panel styles" and a panel part
		// gives "Panel part styles".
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
		// Offers only the runtime class: EUIPanelPart for a panel part and EUIPanel for a panel.
		return new Class<?>[] { getClass() };
	}

	@Override
	public String getSelectPropDialogTitle()
	{
		// For example, "Select Extends Panel part" for a panel part.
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
		// Panels and panel parts share EUIPanel0's list.
		return EUIPanel0.transferProps;
	}

	@Override
	public boolean verify(PropVerification verification)
	{
		// Layout is checked only after the base verification succeeds; its findings go into
		// verification and do not change the returned result.
		if (!super.verify(verification))
			return false;
		designer.verifyComponentLayout(verification);
		return true;
	}
}
