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

    /**
     * @return false when the participant's container is there but read-only. The names are not checked: the
     *         operation checks these for all its sub-operations at once, in the state before (redo) or after (undo)
     *         all of them, where a name an earlier sub-operation adds or a later one removes is not there yet
     *         ({@link ContainerParticipant} compares the contents of every container touched)
     */
    static boolean exists(ContainerParticipant cp, Atom atom)
    {
        try
        {
            return !cp.getPropCnr().isPropReadOnly();
        }
        catch (PropException | ClassCastException e)
        {
            return true;
        }
    }

    /** @return as {@link #exists} */
    static boolean free(ContainerParticipant cp, Atom atom)
    {
        return exists(cp, atom);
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
