package com.zaltenex.panel.prop;

import com.zaltenex.editor.PropHelper;
import com.zaltenex.prop.editor.IDefaultGUnitProvider;
import com.zaltenex.prop.group.LayoutDataFormatter;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GRect;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UIComp;

import java.util.List;

/**
 * The base of the layout data of the panel designer's layouts: transfer properties (also the property sheet rows,
 * given by the layout manager), the group text of selected components and the default size from the reported
 * bounds.
 */
@SuppressWarnings("serial")
public abstract class ELayoutData extends LayoutProp implements IELayoutProp, IDefaultGUnitProvider
{
	protected ELayoutData()
	{
	}

	protected ELayoutData(Atom atom)
	{
		super(atom);
	}

	/** The size of the layout data with any other property of the selection that has a value. */
	@Override
	public String getGroupText(PropCnr[] props, StringBuilder html, boolean[] hasNonPropertyImages)
	{
		Object w = PropHelper.getPropsValue(props, Atom.get("cx"));
		Object h = PropHelper.getPropsValue(props, Atom.get("cy"));
		html.append("<u><b>").append(getCNDescriptionType()).append(":</b></u><br><table>");
		html.append("<tr><td>Width</td><td>").append(LayoutDataFormatter.format(w)).append("</td></tr>");
		html.append("<tr><td>Height</td><td>").append(LayoutDataFormatter.format(h)).append("</td></tr>");
		html.append("</table>");
		return LayoutDataFormatter.format(w) + ", " + LayoutDataFormatter.format(h);
	}

	@Override
	public boolean verify(PropVerification verification)
	{
		if (!super.verify(verification))
			return false;
		if (getParent() instanceof UIComp)
			verifySizeAndMinMax(verification);
		return true;
	}

	/** Default tooltip. */
	@Override
	public List<TooltipItem> getTooltipPropertyList()
	{
		return null;
	}

	/** Width and height default to the bounds the design view reported for the component. */
	@Override
	public GUnit getDefaultValue(Atom name, GUnit value)
	{
		boolean cx = name.getAtomName().equals("cx");
		if ((cx || name.getAtomName().equals("cy")) && getParent() instanceof IEUICompCommon c)
		{
			GRect bounds = c.getBounds();
			if (bounds != null)
				return new GUnit(cx ? bounds.getCX() : bounds.getCY());
		}
		return value;
	}
}
