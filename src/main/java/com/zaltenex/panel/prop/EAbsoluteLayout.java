/*
 * Absolute layout for the panel designer, where each component keeps its own x and y in the
 * container. A component with any other layout data gets new absolute data; this keeps its width
 * and height, and its position comes from where the design view last drew it. A drop reads one x,y
 * pair per dropped component from the transfer data. It inserts the components and sets their
 * positions inside one operation, which then runs as a single step. Each instance owns a designer
 * bound to itself, and clone rebuilds it for the copy.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.panel.DropInfo;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GRect;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.UnitProp;
import com.galvedor.prop.ui.AbsoluteData;
import com.galvedor.prop.ui.LayoutMgr;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;

import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * Absolute layout of the panel designer: every component at its position {@code x}, {@code y} in the container.
 * Drop data: per dropped component its position, two unsigned pixel values.
 */
@SuppressWarnings("serial")
public class EAbsoluteLayout extends LayoutMgr<AbsoluteData> implements IELayoutMgrDND<AbsoluteData>, IReplaceLayoutData, IScrollbarsValidation
{
	/**
	 * Property names the property editor shows for the absolute data of a child.
	 */
	private static final Object[] LAYOUT_DATA_SETUP = { "x", "y", "cx", "cy", "moveSizeX", "moveSizeY" };

	/**
	 * Bound to this layout, so clone must replace it rather than share it.
	 */
	private UILayoutDesignerProp designer = new UILayoutDesignerProp(this);

	public EAbsoluteLayout()
	{
	}

	public EAbsoluteLayout(Atom atom)
	{
		super(atom);
	}

	@Override
	public AbsoluteData createDefaultLayoutProp(UIComp child)
	{
		return new AbsoluteData(Atom.LAYOUT);
	}

	@Override
	public Class<AbsoluteData> getLayoutDataClass()
	{
		return AbsoluteData.class;
	}

	@Override
	public UILayoutDesignerProp getDesigner()
	{
		return designer;
	}

	@Override
	public EAbsoluteLayout clone()
	{
		EAbsoluteLayout clone = (EAbsoluteLayout) super.clone();
		// The clone gets its own designer bound to the clone, not one still pointing at this
		// layout.
		clone.designer = new UILayoutDesignerProp(clone);
		return clone;
	}

	@Override
	public Object[] getPropertyEditorLayoutDataSetup()
	{
		return LAYOUT_DATA_SETUP;
	}

	@Override
	public Image getCNImage(boolean larger)
	{
		return ApplicationUI.getInstance().getImage("ui_absolutelayout.png");
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Absolute layout";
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
		return EAbsoluteLayout0.setup;
	}

	@Override
	public List<TooltipItem> getTooltipPropertyList()
	{
		return null;
	}

	@Override
	public boolean verify(PropVerification verification)
	{
		// When the base checks fail, the scrollbar checks are skipped and false is returned.
		if (!super.verify(verification))
			return false;
		verifyScrollbars(verification);
		return true;
	}

	/**
	 * Other layout data becomes absolute data keeping the size, placed where the design view last showed the
	 * component (if it did).
	 */
	@Override
	public void checkReplaceLayoutData(ComplexOperation op, UIComp comp)
	{
		// A component already holding absolute data is left as it is.
		LayoutProp layout = comp.getLayout();
		if (layout instanceof AbsoluteData)
			return;
		AbsoluteData data = new AbsoluteData(Atom.LAYOUT);
		if (layout != null)
		{
			if (layout.getLayoutWidth() != null)
				data.addProp2(new UnitProp(Atom.get("cx"), layout.getLayoutWidth()));
			if (layout.getLayoutHeight() != null)
				data.addProp2(new UnitProp(Atom.get("cy"), layout.getLayoutHeight()));
		}
		// The position is made relative to the parent's client area. For example, bounds x 120
		// inside a client area at x 20 gives x 100. Without a client area the raw bounds are used.
		GRect bounds = comp instanceof IEUICompCommon c ? c.getBounds() : null;
		GRect client = comp instanceof IEUICompCommon c ? c.getParentClientBounds() : null;
		// With no bounds from the design view, only the size carries over.
		if (bounds != null)
			data.setPosition(new GUnit(bounds.getX() - (client != null ? client.getX() : 0)),
					new GUnit(bounds.getY() - (client != null ? client.getY() : 0)), null);
		// Without an operation the props change at once. With one, the change is recorded so it
		// can be undone along with the rest.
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
		// Converts every child, even those that already hold absolute data, which are returned
		// from early.
		for (UIComp comp : cnr.getCompsCnr().getUIComps())
			checkReplaceLayoutData(op, comp);
	}

	@Override
	public UIComp[] onDrop(DropInfo info)
	{
		// Two values per component are read in order before inserting. For example, 2 components
		// read x0, y0, x1, y1.
		int[] xy = new int[info.comps.length * 2];
		for (int i = 0; i < xy.length; i++)
			xy[i] = info.trans.readUnsigned();
		ComplexOperation op = new ComplexOperation((info.isCopy ? "Copy" : "Move") + (info.comps.length > 1 ? " components" : " component"),
				info.panelEditor, info.panelEditor);
		UIComp[] drop = info.insert(op, getCompsCnr(), -1, this);
		// When nothing was inserted, the operation is dropped without running.
		if (drop == null)
			return null;
		// Dropped component i takes the pair at 2i and 2i+1.
		for (int i = 0; i < drop.length; i++)
			drop[i].getLayout().setPosition(new GUnit(xy[2 * i]), new GUnit(xy[2 * i + 1]), op);
		// Runs once, so the insert and all positions form one step.
		PropHelper.executeOperation(info.panelEditor.getShell(), op);
		return drop;
	}
}
