/*
 * Extends the flex layout manager for the editor: each instance keeps its own designer,
 * verification adds scrollbar checks, and children whose layout data is not EFlexData get it
 * replaced. onDrop builds one ComplexOperation that either inserts clones (copy) or moves the
 * dragged components (move). Each inserted component gets the order hint of the child at the drop
 * position. The operation runs at the end. A move out of a layout that can clear a component area
 * passes through temporary wrapper containers, which are removed again before execution.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.panel.DropInfo;
import com.zaltenex.panel.wizards.AddUICompWizard;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropValidateException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.UnitProp;
import com.galvedor.prop.ui.FlexLayout;
import com.galvedor.prop.ui.LayoutMgr;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIComps;
import com.galvedor.prop.ui.UIContainer;

import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * Extension of {@link FlexLayout} with
 * horizontal and vertical scrollbar validation.
 * Also capable of showing an interactive Designer.
 */
public class EFlexLayout extends FlexLayout implements IELayoutMgrDND<EFlexData>, IReplaceLayoutData, IScrollbarsValidation {

	/**
	 * Designer bound to this layout instance; each constructor creates it, and clone replaces it
	 * so a copy never works through the original's designer.
	 */
	private UILayoutDesignerProp designer;
	
	/**
	 * Tooltip rows for the layout's own properties, shared by all instances and returned by
	 * getTooltipPropertyList.
	 */
	private static final List<TooltipItem> flexTooltipItems = List.of(
			TooltipItem.HEADER_IMAGE_DESCR_TYPE,
			TooltipItem.SEPARATOR,
			TooltipItem.newIntIndex("Direction", "dir", new String[] {"row", "row-reverse", "column", "column-reverse"}),
			TooltipItem.newIntIndex("Wrap", "wrap", new String[] {"nowrap", "wrap", "wrap-reverse"}),
			TooltipItem.newIntIndex("Align items", "iAlign", new String[] {"stretch", "center", "flex-start", "flex-end", "baseline"}),
			TooltipItem.newIntIndex("Align content", "cAlign", new String[] {"stretch", "center", "flex-start", "flex-end", "space-between", "space-around"}),
			TooltipItem.SPACER_4PX,
			TooltipItem.ATOM_HSCROLL,
			TooltipItem.ATOM_VSCROLL,
			TooltipItem.SPACER_4PX,
			TooltipItem.newNormal("Default item grow", "grow"), 
			TooltipItem.newNormal("Default item shrink", "shrink"),
			TooltipItem.newNormal("Default item length", "basis")
	);
	
	
	public EFlexLayout() {
		designer = new UILayoutDesignerProp(this);
	}

	public EFlexLayout(Atom expr) {
		super(expr);
		designer = new UILayoutDesignerProp(this);
	}
	
	@Override
	public Class<EFlexData> getLayoutDataClass() {
		return EFlexData.class;
	}

	@Override
	public boolean isCNVisible() {
		return true;
	}

	@Override
	public UILayoutDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public Object[] getPropertyEditorLayoutDataSetup() {
		return EFlexData.layoutDataSetup;
	}

	@Override
	public Image getCNImage(boolean large) {
		return ApplicationUI.getInstance().imageUIFlexLayout;
	}

	@Override
	public String getCNDescriptionType() {
		return "Flexbox layout";
	}

	@Override
	public EFlexLayout clone() {
		EFlexLayout cln = (EFlexLayout) super.clone();
		
		// The clone gets its own designer bound to itself
		cln.designer = new UILayoutDesignerProp(cln);
		return cln;
	}

	@Override
	public boolean isReplaceable() {
		return true;
	}

	@Override
	public EFlexData createDefaultLayoutProp(UIComp child) {
		return new EFlexData(child);
	}

	@Override
	public Object[] getTransferProps() {
		return EFlexLayout0.setup;
	}

	@Override
	public boolean verify(PropVerification verif) {
		
		// A failing base check ends verification; the scrollbar check only adds findings to verif
		// and never changes the result.
		if (!super.verify(verif))
			return false;
		
		// Verify scrollbars
		verifyScrollbars(verif);
		
		return true;
	}
	
	/**
	 * Layout data that is not EFlexData becomes a new EFlexData carrying over width and height as
	 * cx and cy, and alignX and alignY only when above zero; existing EFlexData is left untouched.
	 */
	@Override
	public void checkReplaceLayoutData(ComplexOperation op, UIComp comp) {
		
		LayoutProp layout = comp.getLayout();
		if (!(layout instanceof EFlexData)) {
			
			// A component without layout data yields no size and zero alignments, so the new data
			// starts empty.
			GUnit guX = layout != null ? layout.getLayoutWidth() : null;
			GUnit guY = layout != null ? layout.getLayoutHeight() : null;
			
			EFlexData data = new EFlexData(Atom.LAYOUT);
			if (guX != null)
				data.addProp2(new UnitProp(Atom.get("cx"), guX));
			if (guY != null)
				data.addProp2(new UnitProp(Atom.get("cy"), guY));

			int alignX = layout != null ? layout.getInt("alignX") : 0;
			int alignY = layout != null ? layout.getInt("alignY") : 0;
			
			if (alignX > 0)
				data.setInt("alignX", alignX);
			if (alignY > 0)
				data.setInt("alignY", alignY);
			
			// Without an operation the component is edited directly, as onDrop does for detached
			// copies; with one, the removal and addition are recorded in op instead.
			if (op == null) {
				comp.removeProp2(layout);
				comp.addProp2(data);
				
			} else {
				if (layout != null)
					op.removeProp(layout);
				op.addProp(comp, data);
			}
		}
	}

	@Override
	public void convertLayout(ComplexOperation op, UIContainer cnr, LayoutMgr<?> origin) {
		
		for (UIComp comp: cnr.getCompsCnr().getUIComps()) {
			checkReplaceLayoutData(op, comp);
		}
	}
	
	/**
	 * The list of components you have dragged into this parent, ready to be inserted.
	 */
	@Override
	public UIComp[] onDrop(DropInfo info) {

		// The insert position comes from the drag transfer; only a move turns a position equal to
		// the child count into -1, meaning append.
		int dropIndex = info.trans.readUnsigned();
		UIComp[] compIns = info.comps;
		int dragCount = compIns.length;
		
		String compText = dragCount > 1 ? "components" : "component";
		ComplexOperation op = new ComplexOperation(
				info.isCopy ? "Copy " + compText : "Move " + compText, info.panelEditor, info.panelEditor);
		
		UIComps compsCnr = getCompsCnr();
		
		if (info.isWizardEditingRequested) {

			// The wizard sees only the first dragged component; if it is declined, nothing is
			// executed and null is returned.
			boolean go = AddUICompWizard.doWizardBeforeDrop(compIns[0], compsCnr, op);
			if (!go) {
				System.err.println("Drop-operation canceled by user");
				return null;
			}
		}
		
		PropCnr tempParentCnr = null;
		if (info.isCopy) {
			
			// Create identical clones with the same parent and same name as original
			compIns = compIns.clone();
			for (int i = compIns.length; --i >= 0;)
				compIns[i] = compIns[i].clone();
			
			for (UIComp compClone: compIns)
				checkReplaceLayoutData(null, compClone);
			
		} else {
			for (UIComp drag: compIns) {
				
				// A component whose old layout implements IClearComponentArea is first moved into
				// its own wrapper under one shared temporary container, created on the first such
				// component and attached to this layout through op, and then its old area is
				// cleared.
				UIContainer resizeParent = drag.getUIParent();
				LayoutMgr<?> resizeParentLayout = resizeParent.getLayoutMgr();
				if (resizeParentLayout instanceof IClearComponentArea) {
					
					if (tempParentCnr == null) {
						/*
						 *  MOVE-operation: moved components are temporarily wrapped in this container
						 *  while their area in the old layout is cleared.
						 */
						tempParentCnr = new PropCnr(Atom.TRANSACTION);
						op.addProp(this, tempParentCnr);
					}
					
					PropCnr tempWrap = new PropCnr(tempParentCnr.createUniqueAtom(""));
					op.addProp(tempParentCnr, tempWrap);
					op.moveProp(drag, tempWrap, null, -1);
					
					((IClearComponentArea)resizeParentLayout).clearComponentArea(op, drag);
				}
			}
			
			if (compsCnr.getPropCount() == dropIndex)
				dropIndex = -1;
		}
		
		/*
		 *	Order hint property 
		 */
		
		Atom hintAtom = Atom.get("order");
		Integer lastHint = null;
		int cntInitial = compsCnr.getPropCount();
		
		/*
		 * Find the order-hint of the 'next' component.
		 * If no hint is found, or the hint is 0, lastHint stays null.
		 */
		int hintIndex = dropIndex < 0
				? cntInitial - 1
				: dropIndex < cntInitial ? dropIndex : cntInitial - 1;
		
		// hintIndex is the child at the drop position, or the last child when appending or past
		// the end: with 3 children, drop index 1 gives 1, and -1 or 5 give 2. The count check
		// avoids reading index -1 in an empty container.
		if (cntInitial > 0) {			
			
			GProp<?> prop = compsCnr.getProp(hintIndex);
			if (prop instanceof UIComp) {
				LayoutProp layout = ((UIComp) prop).getLayout();
				if (layout instanceof EFlexData) {
					Number value = (Number) ((EFlexData) layout).getPropValue(hintAtom, Number.class);
					if (value != null)
						lastHint = value.intValue();
					
					// An order of 0 counts as no order, so inserted components lose their order
					// property instead of getting 0.
					if (lastHint != null && lastHint.intValue() == 0)
						lastHint = null;	// No hints for any items
				}
			}
		}

		// Make sure that we don't have duplicate component names
		Atom[] atomIns = PropHelper.getUniqueNames(compsCnr, info.comps, info.isCopy ? " Copy" : " Moved", info.isCopy);
		
		// atomIns[i] is the unique name, with a Copy or Moved suffix, for the i-th dragged
		// component in the target container.
		for (int i = 0; i < dragCount; i++) {
			
			UIComp drag = compIns[i];
			if (info.isCopy) {
				
				try {
					// Clone again and give the clone its unique name
					UIComp clone = (UIComp) drag.clone();
					drag = clone;
					clone.renameProp(atomIns[i]);
					compIns[i] = clone;
					
				} catch (Exception e) {
					ILog.SEVERE(getClass(), "Failed clone-rename", drag, e);
				}
				
				LayoutProp layoutDrag = drag.getLayout(); 
				if (layoutDrag instanceof EFlexData) {

					EFlexData elayout = (EFlexData) layoutDrag;
					// Each copy takes the order value of the child at the drop position, or loses
					// its order property when none was found.
					if (lastHint == null)
						elayout.removeProp2(hintAtom);
					else
						try	{
							elayout.setProp2(new IntProp(hintAtom, lastHint));
							// No tree-redraw, just update order-property
						} catch (PropValidateException e) {
							throw new InternalError("Shouldn't be", e);
						}
					
				}
				
				// It's easy - just add the clone to this parent
				op.insertProp(compsCnr, drag, dropIndex);
				
				// Advancing the index keeps the copies in drag order; -1 stays -1 so all are
				// appended.
				if (dropIndex >=0 )
					++dropIndex;
				
			} else {
				
				op.moveProp(drag, compsCnr, atomIns[i], dropIndex);
				// The next position follows where the moved component actually landed, since a
				// move within the same container can shift indices.
				if (dropIndex != -1)
					dropIndex = drag.getPropIndex() + 1;
				
				// May be moving a component from another layout (e.g. EGridLayout)
				checkReplaceLayoutData(op, drag);

				LayoutProp layoutDrag2 = drag.getLayout();
				if (layoutDrag2 instanceof EFlexData) {
					
					EFlexData elayout = (EFlexData) layoutDrag2;
					GProp<?> orderProp = elayout.getProp(hintAtom);
					
					// For moves the order property changes through op: removed, updated or added,
					// depending on whether it exists and whether a hint was found.
					if (lastHint == null) {
						if (orderProp != null)
							op.removeProp(orderProp);	// Remove property and update tree
						
					} else if (orderProp != null)
						op.setPropValue(orderProp, lastHint);	// Update value and tree
					else
						try	{
							op.addProp(elayout, new IntProp(hintAtom, lastHint));
						} catch (PropValidateException e) {
							throw new InternalError("Shouldn't be", e);
						}
				}
			}
		}
		
		// Each wrapper is expected to be empty because its component was moved into this
		// container; wrappers and then the temporary container are removed within the same
		// operation.
		if (tempParentCnr != null) {
			
			for (GProp<?> prop: tempParentCnr.getProps()) {
				PropCnr tempWrap = (PropCnr) prop;
				assert tempWrap.getPropCount() == 0 : "Temp-wrap-container not empty!";
				op.removeProp(prop);
			}
			
			op.removeProp(tempParentCnr);	// Remove temporary parents
		}
		
		// Execute drop-operation, update and done
		PropHelper.executeOperation(info.panelEditor.getShell(), op);
		
		// For a copy the array holds the new clones, for a move the original components.
		return compIns;
	}

	@Override
	public List<TooltipItem> getTooltipPropertyList() {
		return flexTooltipItems;
	}
}
