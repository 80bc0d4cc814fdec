package com.zaltenex.panel.prop;

import com.zaltenex.link.vs.IVSFieldLinkEnabler;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSFieldReference;

/**
 * A component of the panel designer (not a container), linkable to a VirtualSpace field ({@link Atom#VSFIELD}).
 */
public interface IEUIComp extends IEUICompCommon, IVSFieldLinkEnabler
{
	/** @return the VirtualSpace field the component's {@link Atom#VSFIELD} reference finds, or null */
	@Override
	default VSField getVSField()
	{
		return ((PropCnr) this).getProp(Atom.VSFIELD) instanceof VSFieldReference r ? r.getVSTarget() : null;
	}
}
