package com.zaltenex.vs.viewer;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ProxyPropCnr;

import java.util.List;

/**
 * The client tree part of a VirtualSpace viewer session: one proxy per selected container (named like it, made
 * unique), editable unless the session is read only.
 */
@SuppressWarnings("serial")
public class VSViewerPropCnr extends PropCnr
{
	public VSViewerPropCnr(Atom atom, List<PropCnr> selection, boolean readOnly)
	{
		super(atom);
		for (PropCnr cnr : selection)
		{
			ProxyPropCnr proxy = new ProxyPropCnr(createUniqueAtom(cnr.getPropName()), cnr, !readOnly, true, null);
			addProp2(proxy);
		}
	}
}
