package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UIThemeChooser;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

/**
 * Theme chooser component in the editor.
 */
public class EUIThemeChooser extends UIThemeChooser implements IEUIComp {
	/**
	 * Styles which can be set in the theme chooser.
	 */
	private static final String[] supportedStyles = { "*extends", "*bg", "*border", "*margin", "*padding", "*font" };
	/**
	 * Bound to this instance. clone() replaces it so a clone never keeps a designer pointing at
	 * the original.
	 */
	private UICompDesignerProp designer = new UICompDesignerProp(this);

	/**
	 * Image preview for the theme chooser.
	 */
	private ImagePreview imagePreview;

	/**
	 * Empty array: a theme chooser accepts no child components.
	 */
	private static final Class<?>[] possibleChildren = new Class[0];

	/**
	 * Only other theme choosers can be chosen as the component this one extends. The same array
	 * also feeds the selection dialog filter.
	 */
	private static final Class<?>[] extendsPossibleClasses = new Class<?>[] { EUIThemeChooser.class };
	private static final AnnotationType[] methodReferenceAnnotationTypes = new AnnotationType[] {
			AnnotationType.OnUICreate, AnnotationType.OnUIDestroy, AnnotationType.OnUIFocus };

	/**
	 * Create a theme chooser.
	 */
	public EUIThemeChooser() {
	}

	/**
	 * Create a theme chooser with the given name.
	 */
	public EUIThemeChooser(Atom name) {
		super(name);
	}

	/**
	 * Create the specific theme chooser styles.
	 *
	 * @return a EditorStyles
	 */
	protected Styles createStyles() {
		return new EditorStyles(Atom.STYLES);
	}

	/**
	 * Add some necessary properties.
	 *
	 * @throws PropException
	 */
	@Override
	protected void addPredefinedProps() throws PropException {
		super.addPredefinedProps();
		// super runs first so inherited predefined props are in place. The fields keep what
		// maybeAddProp returns, not necessarily the newly created objects.
		styles = (Styles) maybeAddProp((IGProp) createStyles());
		imagePreview = (ImagePreview) maybeAddProp((IGProp) new ImagePreview(Atom.UI_PREVIEW));
	}

	/**
	 * Get the preset properties.
	 */
	@Override
	public void getPredefinedProps() {
		super.getPredefinedProps();
		// Re-reads the preview by its atom so the field refers to the prop actually held by this
		// container.
		imagePreview = (ImagePreview) getProp(Atom.UI_PREVIEW, ImagePreview.class);
	}

	/**
	 * Get the image preview of this theme chooser.
	 *
	 * @return a image preview
	 */
	@Override
	public ImagePreview getImagePreview() {
		return imagePreview;
	}

	@Override
	public UICompDesignerProp getDesigner() {
		return designer;
	}

	/**
	 * This method returns the image for this component.
	 *
	 * @param checked - flag if component is checked
	 * @return the image for theme chooser
	 */
	@Override
	public Image getCNImage(boolean checked) {
		return ApplicationUI.getInstance().imageUIThemeChooser;
	}

	/**
	 * @return the name of the type of this component shown in dialogs
	 */
	@Override
	public String getCNDescriptionType() {
		return "Theme chooser";
	}

	/**
	 * Create a clone with a designer which is compatible with the clone.
	 */
	@Override
	public EUIThemeChooser clone() {
		EUIThemeChooser clone = (EUIThemeChooser) super.clone();
		// super.clone() would carry over the original's designer reference; the clone gets its own
		// designer bound to itself.
		clone.designer = new UICompDesignerProp(clone);
		return clone;
	}

	@Override
	public Class<?>[] getPossibleChildren() {
		return possibleChildren;
	}

	@Override
	public String getStylesName(EditorStyles styles) {
		return "Theme chooser styles";
	}

	@Override
	public String[] getSupportedStyles(EditorStyles styles) {
		return supportedStyles;
	}

	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsPossibleClasses;
	}

	@Override
	public String getSelectPropDialogTitle() {
		return "Select Extends Theme chooser";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter() {
		return new SelectPropViewerFilter(extendsPossibleClasses);
	}

	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes() {
		return methodReferenceAnnotationTypes;
	}

	@Override
	public IStatus isLinkCapable(LinkData linkData) {
		return isUIComponentLinkCapable(linkData);
	}

	@Override
	public Collection<ILinkOperation> getLinkOperations(LinkData linkData) {
		return getUIComponentLinkOperations(linkData);
	}

	@Override
	public Object[] getTransferProps() {
		// Transfers use the same list as editing, so changing EUIThemeChooser0.props changes both.
		return EUIThemeChooser0.props;
	}
}
