/*
 * Editor-side tab bar layout manager. It names ETabBarData as its layout-data class and gives the
 * tree icon and label. It replaces a child's layout data with ETabBarData when the child has some
 * other kind. Unlike the heading layout it adds no drop handling.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.TabBarLayout;
import com.galvedor.prop.ui.UIComp;

import java.util.List;

import org.eclipse.swt.graphics.Image;

public class ETabBarLayout extends TabBarLayout implements IELayoutMgrSimpleDND<ETabBarData> {
	/**
	 * Bound to this instance; clone replaces it so a copied layout gets its own designer.
	 */
	private UILayoutDesignerProp designer = new UILayoutDesignerProp(this);
	
	public ETabBarLayout() {
		super();
	}
	
	public ETabBarLayout(final Atom atom) {
		super(atom);
	}
	
	public Class<ETabBarData> getLayoutDataClass() {
		return ETabBarData.class;
	}
	
	public UILayoutDesignerProp getDesigner() {
		return designer;
	}

	public Object[] getPropertyEditorLayoutDataSetup() {
		return ETabBarData.LAYOUT_DATA_SETUP;
	}

	public Image getCNImage(final boolean larger) {
		return ApplicationUI.getInstance().imageMUITabBar;
	}

	public String getCNDescriptionType() {
		return "Tab bar layout";
	}

	/**
	 * Leaves ETabBarData untouched. Any other layout, or none, is replaced with fresh tab bar
	 * data, either directly when operation is null or through the operation so the change joins
	 * that edit.
	 */
	public void checkReplaceLayoutData(ComplexOperation operation, final UIComp uip) {
		final LayoutProp lp = uip.getLayout();
		if (!(lp instanceof ETabBarData)) {
			final ETabBarData gd = new ETabBarData(Atom.LAYOUT);
			if (operation == null) {
				uip.removeProp2(lp);
				uip.addProp2(gd);
			} else {
				// On the operation path a missing layout is skipped and only the new data is
				// added.
				if (lp != null)
					operation.removeProp(lp);
				operation.addProp(uip, gd);
			}
		}
	}
	
	public ETabBarLayout clone() {
		final ETabBarLayout clone = (ETabBarLayout)super.clone();
		// Without this the clone's designer would still refer to the original layout.
		clone.designer = new UILayoutDesignerProp(clone);
		return clone;
	}
	
	// ********** UILayoutProp **********

	public ETabBarData createDefaultLayoutProp(UIComp uip) {
		return new ETabBarData(uip);
	}

	// ********** dnd **********

	public Object[] getTransferProps() {
		return null;
	}
	
	public List<TooltipItem> getTooltipPropertyList() {
		return null;
	}
}
