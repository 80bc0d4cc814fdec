/*
 * Context menu of the designer whose components are its menus, menu items and separators. It has
 * no layout manager: addPredefinedPropsImpl adds only the preview prop, and no layout manager
 * class is accepted. Each instance owns a designer bound to itself, and clone binds a new one to
 * the copy. Its kind name, styles name and Extends class are fixed, so a subclass still reports
 * those of the context menu.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UIContextMenu;

import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

/**
 * A context menu of the designer (edited by the ContextMenuEditor): its menus and menu items are its components.
 */
@SuppressWarnings("serial")
public class EUIContextMenu extends UIContextMenu implements IEUIContainer
{
	/**
	 * The only component classes EUIComps accepts under a context menu.
	 */
	private static final Class<?>[] CHILDREN = { EUIMenu.class, EUIMenuItem.class, EUICheckedMenuItem.class, EUIRadioMenuItem.class,
			EUIMenuSeparator.class };
	/**
	 * A shorter style list than containers have, with no margin, lists, box, transform or image
	 * groups.
	 */
	private static final String[] STYLES = { "*extends", "*font", "*bg", "*text", "*border", "*padding", "*opacity" };

	private UIContainerDesignerProp designer = new UIContainerDesignerProp(this);
	private ImagePreview imagePreview;

	public EUIContextMenu()
	{
	}

	public EUIContextMenu(Atom atom)
	{
		super(atom);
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
		// Unlike EUIContainer, no layout manager prop is added.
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
	public EUIContextMenu clone()
	{
		EUIContextMenu clone = (EUIContextMenu) super.clone();
		// Replaces the designer super.clone left in the field with one bound to the copy.
		clone.designer = new UIContainerDesignerProp(clone);
		return clone;
	}

	@Override
	public Image getCNImage(boolean larger)
	{
		return ApplicationUI.getInstance().getImage("ui_contextmenu.png");
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Context menu";
	}

	@Override
	public Class<?>[] getPossibleCompChildren()
	{
		return CHILDREN;
	}

	@Override
	public Class<?>[] getAcceptedLayoutMgrs()
	{
		// Empty, so no layout manager can be chosen and the container layout check is not run.
		return EUIContainer.NO_CLASSES;
	}

	@Override
	public String getStylesName(EditorStyles styles)
	{
		return "Context menu styles";
	}

	@Override
	public String[] getSupportedStyles(EditorStyles styles)
	{
		return STYLES;
	}

	@Override
	public Class<?>[] getExtendsPossibleClasses()
	{
		// Fixed to EUIContextMenu rather than the runtime class, so a subclass may extend any
		// context menu.
		return new Class<?>[] { EUIContextMenu.class };
	}

	@Override
	public String getSelectPropDialogTitle()
	{
		return "Select Extends Context menu";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter()
	{
		return new SelectPropViewerFilter(getExtendsPossibleClasses());
	}

	@Override
	public Object[] getTransferProps()
	{
		// Cached per class by EUIComponent0 with no text row and the event kinds the base class
		// gives.
		return EUIComponent0.getProps(this);
	}
}
