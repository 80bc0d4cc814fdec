/*
 * Editor model of a heading container. It declares which child components, layout managers, style
 * groups, extends targets and annotation types the editor offers for a heading.
 * addPredefinedPropsImpl creates or reuses the layout manager, styles and image preview props and
 * caches them in fields. getPredefinedProps re-reads the layout manager and preview after the
 * superclass restores its own props. Verification runs the inherited checks first and only then
 * the designer's component/layout check.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.MUIHeading;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EMUIHeading extends MUIHeading implements IEUIContainer {
	/**
	 * Style groups offered in the style editor for a heading. getSupportedStyles returns this same
	 * array whichever styles object asks.
	 */
	private static final String[] supportedStyles = new String[] {
		"*extends", "*font", "*bg", "*text", "*border", "*margin", "*padding", "*box", "*opacity", "*transform", "*image"
	};
	private UIContainerDesignerProp designer = new UIContainerDesignerProp(this);
	private ImagePreview imagePreview;
	private EHeadingLayout layoutMgr;
	
	/**
	 * Empty, so no plain child props are offered; children come only from the component list
	 * below.
	 */
	private static final Class<?>[] possibleChildren = new Class[] {
	};
	
	/**
	 * A heading accepts buttons and tab bars as child components.
	 */
	private static final Class<?>[] possibleCompChildren = new Class[] {
		EUIButton.class,
		EMUITabBar.class,
	};
	
	/**
	 * EHeadingLayout is the only layout manager a heading accepts, matching the one created in
	 * addPredefinedPropsImpl.
	 */
	private static final Class<?>[] acceptedLayoutMgrs = new Class[] {
		EHeadingLayout.class,
	};
	
	/**
	 * A heading can extend only another heading. The same array builds the filter for the extends
	 * selection dialog.
	 */
	private static final Class<?>[] extendsPossibleClasses = new Class[] {
		EMUIHeading.class,
	};
	
	/**
	 * Methods can be linked to UI create and destroy events only. Unlike the switch and the tab
	 * bar, there is no focus entry.
	 */
	private static final AnnotationType[] methodReferenceAnnotationTypes = new AnnotationType[] {
		AnnotationType.OnUICreate,
		AnnotationType.OnUIDestroy,
	};
	
	public EMUIHeading() {
		super();
	}
	
	public EMUIHeading(final Atom atom) {
		super(atom);
	}
	
	public EUIComps createCompsCnr() {
		return new EUIComps(Atom.COMPONENTS);
	}
	
	public Styles createStyles() {
		return new EditorStyles(Atom.STYLES);
	}
	
	public void addPredefinedPropsImpl() throws PropException {
		// maybeAddProp's result is cast and cached, so each field holds the prop actually stored
		// in the heading. The styles field is inherited.
		layoutMgr = (EHeadingLayout)maybeAddProp(new EHeadingLayout(Atom.LAYOUT_MANAGER));
		styles = (Styles)maybeAddProp(createStyles());
		imagePreview = (ImagePreview)maybeAddProp(new ImagePreview(Atom.UI_PREVIEW));
	}
	
	public void getPredefinedProps() {
		super.getPredefinedProps();
		// Runs after super so the cached fields point at the props that were loaded.
		layoutMgr = (EHeadingLayout)getProp(Atom.LAYOUT_MANAGER, EHeadingLayout.class);
		imagePreview = (ImagePreview)getProp(Atom.UI_PREVIEW, ImagePreview.class);
	}

	public EHeadingLayout getLayoutMgr() {
		return layoutMgr;
	}

	public ImagePreview getImagePreview() {
		return imagePreview;
	}

	/**
	 * Narrows the container to EUIComps, which is the type createCompsCnr builds.
	 */
	public EUIComps getCompsCnr() {
		return (EUIComps)super.getCompsCnr();
	}

	public UIContainerDesignerProp getDesigner() {
		return designer;
	}

	public Image getCNImage(final boolean larger) {
		return ApplicationUI.getInstance().imageMUIHeading;
	}

	public String getCNDescriptionType() {
		return "Heading";
	}
	
	public EMUIHeading clone() {
		final EMUIHeading clone = (EMUIHeading)super.clone();
		// Gives the clone its own designer bound to the clone rather than to this heading.
		clone.designer = new UIContainerDesignerProp(clone);
		return clone;
	}
	
	// ********** IEUIContainer **********

	public Class<?>[] getPossibleChildren() {
		return possibleChildren;
	}

	public Class<?>[] getPossibleCompChildren() {
		return possibleCompChildren;
	}

	public Class<?>[] getAcceptedLayoutMgrs() {
		return acceptedLayoutMgrs;
	}

	// ********** Styles/CSS **********

	public String getStylesName(EditorStyles styles) {
		return "Heading styles";
	}
	
	public String[] getSupportedStyles(EditorStyles styles) {
		return supportedStyles;
	}

	public Class<?>[] getExtendsPossibleClasses() {
		return extendsPossibleClasses;
	}

	public String getSelectPropDialogTitle() {
		return "Select Extends Heading";
	}

	public ViewerFilter getSelectPropViewerFilter() {
		return new SelectPropViewerFilter(extendsPossibleClasses);
	}
	
	// ********** link **********

	public AnnotationType[] getMethodReferenceAnnotationTypes() {
		return methodReferenceAnnotationTypes;
	}
	
	public IStatus isLinkCapable(LinkData linkData) {
		return isUIComponentLinkCapable(linkData);
	}

	public Collection<ILinkOperation> getLinkOperations(LinkData linkData) {
		return getUIComponentLinkOperations(linkData);
	}

	// ********** verify **********

	public boolean verify(final PropVerification verification) {
		// Returns false only when the base checks fail, and then the layout check is skipped.
		// Otherwise it returns true even if the designer adds errors.
		if (!super.verify(verification)) {
			return false;
		}
		
		// check component and layout manager
		designer.verifyComponentLayout(verification);
		return true;
	}
	
	public Object[] getTransferProps() {
		// Supplies the heading-specific transfer property list.
		return EMUIHeadingTransfer.TRANSFER_PROPS;
	}
}
