/*
 * Border layout for the panel designer, placing components in the regions center, north, south,
 * west and east. A component with other layout data gets new border data. That data keeps only the
 * width and height, with no region set. A drop reads one byte for the region, inserts the
 * components and gives each of them that region. All of this happens inside one operation that
 * runs as a single step.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.panel.DropInfo;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropValidateException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.UnitProp;
import com.galvedor.prop.ui.LayoutMgr;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;

import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * Border layout of the panel designer: components in the regions center, north, south, west and east
 * ({@link EBorderData}). Drop data: the region of the dropped components, a byte.
 */
@SuppressWarnings("serial")
public class EBorderLayout extends LayoutMgr<EBorderData> implements IELayoutMgrDND<EBorderData>, IReplaceLayoutData, IScrollbarsValidation
{
	/**
	 * Name of the int prop holding a component's region.
	 */
	private static final Atom REGION = Atom.get("region");

	private UILayoutDesignerProp designer = new UILayoutDesignerProp(this);

	public EBorderLayout()
	{
	}

	public EBorderLayout(Atom atom)
	{
		super(atom);
	}

	@Override
	public EBorderData createDefaultLayoutProp(UIComp child)
	{
		// The new data is named Atom.LAYOUT; the child itself is not used by that constructor.
		return new EBorderData(child);
	}

	@Override
	public Class<EBorderData> getLayoutDataClass()
	{
		return EBorderData.class;
	}

	@Override
	public UILayoutDesignerProp getDesigner()
	{
		return designer;
	}

	@Override
	public EBorderLayout clone()
	{
		EBorderLayout clone = (EBorderLayout) super.clone();
		// The clone gets a designer bound to the clone rather than to this layout.
		clone.designer = new UILayoutDesignerProp(clone);
		return clone;
	}

	@Override
	public Object[] getPropertyEditorLayoutDataSetup()
	{
		return EBorderData.LAYOUT_DATA_SETUP;
	}

	@Override
	public Image getCNImage(boolean larger)
	{
		return ApplicationUI.getInstance().getImage("ui_borderlayout.png");
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Border layout";
	}

	@Override
	public boolean isReplaceable()
	{
		return true;
	}

	@Override
	public boolean isCNVisible()
	{
		return true;
	}

	@Override
	public Object[] getTransferProps()
	{
		return EBorderLayout0.setup;
	}

	@Override
	public List<TooltipItem> getTooltipPropertyList()
	{
		return null;
	}

	@Override
	public boolean verify(PropVerification verification)
	{
		if (!super.verify(verification))
			return false;
		// Reached only when the base verification passes.
		verifyScrollbars(verification);
		return true;
	}

	/** Other layout data becomes border data of the center keeping the size. */
	@Override
	public void checkReplaceLayoutData(ComplexOperation op, UIComp comp)
	{
		LayoutProp layout = comp.getLayout();
		if (layout instanceof EBorderData)
			return;
		// No region prop is added here, so the component keeps no region from its old data.
		EBorderData data = new EBorderData(Atom.LAYOUT);
		if (layout != null && layout.getLayoutWidth() != null)
			data.addProp2(new UnitProp(Atom.get("cx"), layout.getLayoutWidth()));
		if (layout != null && layout.getLayoutHeight() != null)
			data.addProp2(new UnitProp(Atom.get("cy"), layout.getLayoutHeight()));
		// A null operation changes the component directly; otherwise the swap goes through op and
		// can be undone.
		if (op == null)
		{
			if (layout != null)
				comp.removeProp2(layout);
			comp.addProp2(data);
		}
		else
		{
			if (layout != null)
				op.removeProp(layout);
			op.addProp(comp, data);
		}
	}

	@Override
	public void convertLayout(ComplexOperation op, UIContainer cnr, LayoutMgr<?> origin)
	{
		for (UIComp comp : cnr.getCompsCnr().getUIComps())
			checkReplaceLayoutData(op, comp);
	}

	@Override
	public UIComp[] onDrop(DropInfo info)
	{
		// The byte is clamped to a valid region. For example, 7 becomes 4 (east) and -1 becomes 0
		// (center).
		int region = Math.clamp(info.trans.readByte(), 0, 4);
		ComplexOperation op = new ComplexOperation((info.isCopy ? "Copy" : "Move") + (info.comps.length > 1 ? " components" : " component"),
				info.panelEditor, info.panelEditor);
		// Inserted with this layout and no index, -1, through the same operation as the regions.
		UIComp[] drop = info.insert(op, getCompsCnr(), -1, this);
		if (drop == null)
			return null;
		for (UIComp comp : drop)
		{
			LayoutProp layout = comp.getLayout();
			// An existing int region is updated in place; otherwise a new region prop is added to
			// the layout data.
			GProp<?> p = layout.getProp(REGION);
			try
			{
				if (p instanceof IntProp)
					op.setPropValue(p, region);
				else
					op.addProp(layout, new IntProp(REGION, region));
			}
			catch (PropValidateException e)
			{
				// A rejected value surfaces as an unchecked exception.
				throw new IllegalStateException(e);
			}
		}
		// Runs once, after every dropped component has its region.
		PropHelper.executeOperation(info.panelEditor.getShell(), op);
		return drop;
	}
}
