/*
 * Supplies the behaviour shared by plain components: designer, styles, icon, preview prop, the
 * Extends selection and the transfer properties. Each instance owns a designer bound to itself,
 * and clone binds a new one to the copy. addPredefinedProps adds the preview prop and
 * getPredefinedProps looks up an existing one; both assign imagePreview. The transfer property
 * list comes from EUIComponent0, which caches it per class from hasText and
 * getMethodReferenceAnnotationTypes.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UIComp;

import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

/**
 * The base of the plain components of the panel designer: designer, styles, preview image, "extends" selection and
 * the property rows of {@link EUIComponent0}. A subclass gives its kind and icon, and its event kinds when it has
 * more than create, destroy and focus.
 */
@SuppressWarnings("serial")
public abstract class EUIComponent extends UIComp implements IEUIComp
{
	static final AnnotationType[] DEFAULT_EVENTS = { AnnotationType.OnUICreate, AnnotationType.OnUIDestroy, AnnotationType.OnUIFocus };
	/**
	 * EUIComponent0 turns each event kind into a row named "$" plus its name, e.g. OnUISelection
	 * becomes $OnUISelection.
	 */
	static final AnnotationType[] SELECTION_EVENTS = { AnnotationType.OnUICreate, AnnotationType.OnUIDestroy, AnnotationType.OnUIFocus,
			AnnotationType.OnUISelection };
	static final AnnotationType[] VALUE_EVENTS = { AnnotationType.OnUICreate, AnnotationType.OnUIDestroy, AnnotationType.OnUIFocus,
			AnnotationType.OnUIValueChange };
	/**
	 * Style groups the styles editor offers for every plain component.
	 */
	static final String[] STYLES = { "*extends", "*font", "*bg", "*text", "*border", "*margin", "*padding", "*opacity", "*transform" };

	/**
	 * Bound to this instance, so a copy must not keep it.
	 */
	private UICompDesignerProp designer = new UICompDesignerProp(this);
	private ImagePreview imagePreview;

	protected EUIComponent()
	{
	}

	protected EUIComponent(Atom atom)
	{
		super(atom);
	}

	/** @return the file name of the icon */
	protected abstract String getImageName();

	/** @return whether the component shows a text ({@code $text}) */
	protected boolean hasText()
	{
		return false;
	}

	@Override
	protected Styles createStyles()
	{
		return new EditorStyles(Atom.STYLES);
	}

	@Override
	protected void addPredefinedProps() throws PropException
	{
		super.addPredefinedProps();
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
	public ImagePreview getImagePreview()
	{
		return imagePreview;
	}

	@Override
	public UICompDesignerProp getDesigner()
	{
		return designer;
	}

	@Override
	public EUIComponent clone()
	{
		EUIComponent clone = (EUIComponent) super.clone();
		// Replaces the designer super.clone left in the field with one bound to the copy.
		clone.designer = new UICompDesignerProp(clone);
		return clone;
	}

	@Override
	public Image getCNImage(boolean larger)
	{
		return ApplicationUI.getInstance().getImage(getImageName());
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
		return DEFAULT_EVENTS;
	}

	@Override
	public Object[] getTransferProps()
	{
		// Cached per class on the first call, so hasText and the event kinds must be the same for
		// every instance of a class.
		return EUIComponent0.getProps(this);
	}
}
