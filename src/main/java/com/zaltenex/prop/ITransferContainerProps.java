package com.zaltenex.prop;

import com.galvedor.prop.PropCnr;

/**
 * A container whose listed properties are carried over when it is replaced by another of its kind (a layout data
 * copied to a new layout).
 */
public interface ITransferContainerProps
{
    /** @return the names (String or Atom) of the properties carried over */
    Object[] getTransferProps();

    PropCnr getParent();

    <P> P getProp(String name, Class<P> cls);
}
