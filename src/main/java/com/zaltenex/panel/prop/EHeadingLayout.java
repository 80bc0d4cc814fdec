/*
 * Editor-side heading layout manager. It names the heading layout-data class, gives the tree icon
 * and label, and replaces a child's layout data with heading data when the child has some other
 * kind. Drops are handled in two steps. onDrop reads an instance count and an align flag from the
 * transfer stream and keeps the flag in a field. onDropCompleted then uses that flag to set
 * headAlign on each dropped component's layout, so both calls must run on the same instance and in
 * that order.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.panel.DropInfo;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropValidateException;
import com.galvedor.prop.ui.HeadingLayout;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UIComp;

import java.util.List;

import org.eclipse.swt.graphics.Image;

public class EHeadingLayout extends HeadingLayout implements IELayoutMgrSimpleDND<EHeadingData> {
	/**
	 * Bound to this instance; clone builds a new one so a copy never edits through the original's
	 * designer.
	 */
	private UILayoutDesignerProp designer = new UILayoutDesignerProp(this);
	/**
	 * Set by onDrop and read by onDropCompleted, so it holds the most recent drop's flag between
	 * the two calls.
	 */
	private boolean alignHeadings;
	
	public EHeadingLayout() {
		super();
	}
	
	public EHeadingLayout(final Atom atom) {
		super(atom);
	}
	
	public Class<EHeadingData> getLayoutDataClass() {
		return EHeadingData.class;
	}
	
	public UILayoutDesignerProp getDesigner() {
		return designer;
	}

	public Object[] getPropertyEditorLayoutDataSetup() {
		return EHeadingData.LAYOUT_DATA_SETUP;
	}

	public Image getCNImage(final boolean larger) {
		return ApplicationUI.getInstance().imageMUIHeading;
	}

	public String getCNDescriptionType() {
		return "Heading layout";
	}

	/**
	 * Does nothing when the component already has EHeadingData. Otherwise it puts a fresh
	 * EHeadingData in place of the current layout. With a null operation the swap is made directly
	 * on the component; otherwise it is recorded through the operation.
	 */
	public void checkReplaceLayoutData(ComplexOperation operation, final UIComp uip) {
		final LayoutProp lp = uip.getLayout();
		if (!(lp instanceof EHeadingData)) {
			final EHeadingData gd = new EHeadingData(Atom.LAYOUT);
			if (operation == null) {
				uip.removeProp2(lp);
				uip.addProp2(gd);
			} else {
				// On the operation path a missing layout is not removed, and only the new data is
				// added.
				if (lp != null)
					operation.removeProp(lp);
				operation.addProp(uip, gd);
			}
		}
	}
	
	public EHeadingLayout clone() {
		final EHeadingLayout clone = (EHeadingLayout)super.clone();
		// The clone from super would otherwise keep a designer that points back at the original
		// layout.
		clone.designer = new UILayoutDesignerProp(clone);
		return clone;
	}
	
	// ********** UILayoutProp **********

	public EHeadingData createDefaultLayoutProp(UIComp uip) {
		return new EHeadingData(uip);
	}

	// ********** dnd **********

	public UIComp[] onDrop(DropInfo info) {
		// The stream is read in sequence: the unsigned instance count first, then the align flag.
		// Swapping these two reads would misread both values.
		final int instances = info.trans.readUnsigned();
		alignHeadings = info.trans.readBoolean();
		return onDropStandard(info, instances);
	}

	public void onDropCompleted(final DropInfo info, UIComp[] comps, ComplexOperation operation) {
		if (alignHeadings) {
			for (final UIComp uip : comps) {
				final LayoutProp lp = uip.getLayout();
				// When the layout already has headAlign, its value is set to 1 through the
				// operation. Otherwise a new IntProp with value 1 is created and added to that
				// layout.
				IntProp headAlign = (IntProp)lp.getProp("headAlign", IntProp.class);
				if (headAlign != null) {
					operation.setPropValue(headAlign, 1);
				} else {
					IntProp prop;
					try {
						prop = new IntProp(Atom.get("headAlign"), 1);
					} catch (PropValidateException pve) {
						// A validation failure when building this fixed property is treated as
						// impossible and rethrown as an InternalError.
						throw new InternalError("Shouldn't be", pve); 
					}
					operation.addProp(lp, prop);
				}
			}
		}
	}

	public Object[] getTransferProps() {
		return null;
	}
	
	public List<TooltipItem> getTooltipPropertyList() {
		return null;
	}
}
