/*
 * Editor model of a tab bar container. It declares the accepted child components, layout manager,
 * style groups, extends targets and annotation types. addPredefinedPropsImpl creates or reuses the
 * tab bar layout, styles and image preview and caches them in fields. getPredefinedProps re-reads
 * the layout and preview after the superclass restores its own props. verify runs the inherited
 * checks before the designer's component/layout check.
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
import com.galvedor.prop.ui.MUITabBar;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EMUITabBar extends MUITabBar implements IEUIContainer {
	/**
	 * Style groups offered for a tab bar. Compared with a heading it adds outline and align and
	 * has no background group.
	 */
	private static final String[] supportedStyles = new String[] {
		"*extends", "*font", "*text", "*border", "*outline", "*margin", "*padding", "*box", "*opacity", "*transform", "*align", "*image"
	};
	private UIContainerDesignerProp designer = new UIContainerDesignerProp(this);
	private ImagePreview imagePreview;
	private ETabBarLayout layoutMgr;
	
	/**
	 * Only buttons can be placed in a tab bar.
	 */
	private static final Class<?>[] possibleCompChildren = new Class[] {
		EUIButton.class,
	};
	
	/**
	 * ETabBarLayout is the only accepted layout manager, matching the one created in
	 * addPredefinedPropsImpl.
	 */
	private static final Class<?>[] acceptedLayoutMgrs = new Class[] {
		ETabBarLayout.class,
	};
	
	/**
	 * A tab bar can extend only another tab bar. The same array builds the extends dialog filter.
	 */
	private static final Class<?>[] extendsPossibleClasses = new Class[] {
		EMUITabBar.class,
	};
	
	/**
	 * Methods can be linked to create, destroy and focus events, but not to selection.
	 */
	private static final AnnotationType[] methodReferenceAnnotationTypes = new AnnotationType[] {
		AnnotationType.OnUICreate,
		AnnotationType.OnUIDestroy,
		AnnotationType.OnUIFocus,
	};
	
	public EMUITabBar() {
		super();
	}
	
	public EMUITabBar(final Atom atom) {
		super(atom);
	}
	
	public EUIComps createCompsCnr() {
		return new EUIComps(Atom.COMPONENTS);
	}
	
	public Styles createStyles() {
		return new EditorStyles(Atom.STYLES);
	}
	
	public void addPredefinedPropsImpl() throws PropException {
		// Each maybeAddProp result is cast and cached so the fields match the props stored on the
		// tab bar.
		layoutMgr = (ETabBarLayout)maybeAddProp(new ETabBarLayout(Atom.LAYOUT_MANAGER));
		styles = (Styles)maybeAddProp(createStyles());
		imagePreview = (ImagePreview)maybeAddProp(new ImagePreview(Atom.UI_PREVIEW));
	}
	
	public void getPredefinedProps() {
		super.getPredefinedProps();
		// Runs after super so the cached layout and preview are the loaded ones.
		layoutMgr = (ETabBarLayout)getProp(Atom.LAYOUT_MANAGER, ETabBarLayout.class);
		imagePreview = (ImagePreview)getProp(Atom.UI_PREVIEW, ImagePreview.class);
	}
	
	public ETabBarLayout getLayoutMgr() {
		return layoutMgr;
	}

	public ImagePreview getImagePreview() {
		return imagePreview;
	}

	public EUIComps getCompsCnr() {
		// Narrows the container to EUIComps, which createCompsCnr builds.
		return (EUIComps)super.getCompsCnr();
	}

	public UIContainerDesignerProp getDesigner() {
		return designer;
	}

	public Image getCNImage(final boolean larger) {
		return ApplicationUI.getInstance().imageMUITabBar;
	}

	public String getCNDescriptionType() {
		return "Tab bar";
	}
	
	public EMUITabBar clone() {
		final EMUITabBar clone = (EMUITabBar)super.clone();
		// The clone needs its own designer; the one copied by super would still target the
		// original.
		clone.designer = new UIContainerDesignerProp(clone);
		return clone;
	}
	
	// ********** IEUIContainer **********

	public Class<?>[] getPossibleCompChildren() {
		return possibleCompChildren;
	}

	public Class<?>[] getAcceptedLayoutMgrs() {
		return acceptedLayoutMgrs;
	}

	// ********** Styles/CSS **********

	public String getStylesName(EditorStyles styles) {
		return "Tab bar styles";
	}
	
	public String[] getSupportedStyles(EditorStyles styles) {
		return supportedStyles;
	}

	public Class<?>[] getExtendsPossibleClasses() {
		return extendsPossibleClasses;
	}

	public String getSelectPropDialogTitle() {
		return "Select Extends Tab bar";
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
		// If the base checks fail, the layout check is skipped and false is returned. Otherwise it
		// returns true whatever the designer reports.
		if (!super.verify(verification)) {
			return false;
		}
		
		// check component and layout manager
		designer.verifyComponentLayout(verification);
		return true;
	}
	
	public Object[] getTransferProps() {
		// Supplies the tab-bar-specific transfer property list.
		return EMUITabBarTransfer.TRANSFER_PROPS;
	}
}
