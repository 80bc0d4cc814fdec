package com.zaltenex.panel.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * An item dragged into the design view to be linked to a component (a VirtualSpace field, action ...), kept in the
 * {@link DragDropPropCnr} of the drag.
 */
@SuppressWarnings("serial")
public class DragDropLinkAdapter extends PropCnr
{
	private final transient ILinkCapable linkCapable;

	public DragDropLinkAdapter(Atom atom, ILinkCapable linkCapable)
	{
		super(atom);
		this.linkCapable = linkCapable;
	}

	/** @return the dragged item */
	public ILinkCapable getLinkCapable()
	{
		return linkCapable;
	}
}
