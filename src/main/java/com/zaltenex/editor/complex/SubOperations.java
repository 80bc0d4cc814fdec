package com.zaltenex.editor.complex;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

/**
 * What the sub-operations share: finding a child by name and copying a property.
 */
final class SubOperations
{
    private SubOperations()
    {
    }

    /** @return the child of that name in the participant's container; throws when it is missing */
    static GProp<?> find(ContainerParticipant cp, Atom atom) throws PropException
    {
        PropCnr cnr = cp.getPropCnr();
        GProp<?> prop = cnr.getProp(atom);
        if (null == prop)
            throw new PropException(cnr, "Property " + atom + " not found");
        return prop;
    }

    /** @return true when the participant's container has a child of that name and can be changed */
    static boolean exists(ContainerParticipant cp, Atom atom)
    {
        try
        {
            PropCnr cnr = cp.getPropCnr();
            return null != cnr.getProp(atom) && !cnr.isPropReadOnly();
        }
        catch (PropException | ClassCastException e)
        {
            return false;
        }
    }

    /** @return true when the participant's container exists, can be changed and has no child of that name */
    static boolean free(ContainerParticipant cp, Atom atom)
    {
        try
        {
            PropCnr cnr = cp.getPropCnr();
            return null == cnr.getProp(atom) && !cnr.isPropReadOnly();
        }
        catch (PropException | ClassCastException e)
        {
            return false;
        }
    }

    static GProp<?> copy(GProp<?> prop) throws PropException
    {
        try
        {
            return prop.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new PropException(prop, "Property cannot be copied", e);
        }
    }

    @SuppressWarnings("unchecked")
    static void setValue(GProp<?> prop, Object value) throws PropException
    {
        ((GProp<Object>) prop).setPropValue(value);
    }
}
