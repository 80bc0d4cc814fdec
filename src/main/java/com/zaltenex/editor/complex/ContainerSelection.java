package com.zaltenex.editor.complex;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;

/**
 * A selected item: a name in a container of a {@link ComplexOperation}, found again by path.
 */
public class ContainerSelection
{
    private final ContainerParticipant participant;
    private final Atom atom;

    public ContainerSelection(ContainerParticipant participant, Atom atom)
    {
        this.participant = participant;
        this.atom = atom;
    }

    /**
     * @return the item, or null when it no longer exists
     */
    public GProp<?> getItem()
    {
        try
        {
            return this.participant.getPropCnr().getProp(this.atom);
        }
        catch (PropException | ClassCastException e)
        {
            return null;
        }
    }
}
