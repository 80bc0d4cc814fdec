/*
 * Reorders the children of a container and keeps the order before and after, so either can be
 * restored. The constructor reorders at once; redo and undo resolve the container by its name in
 * the parent participant on each call and pass the stored order to reorderProps.
 */
package com.zaltenex.editor.complex;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import java.util.Arrays;

/**
 * Puts the children of a container in a new order; undo restores the former order. The container
 * is found by name in its parent's participant.
 */
public class ReorderPropsOperation implements IComplexSubOperation
{
    private final ContainerParticipant parent;
    private final Atom atom;
    private final Atom[] oldOrder;
    private final Atom[] newOrder;

    public ReorderPropsOperation(ContainerParticipant parent, PropCnr container, Atom[] order) throws PropException
    {
        this.parent = parent;
        this.atom = container.getPropAtom();
        // Captured before reorderProps below, so undo can put back the order the children had.
        this.oldOrder = container.getPropIndexes();
        // Cloned so later changes to the caller's array do not change the order redo applies.
        this.newOrder = order.clone();
        container.reorderProps(order);
    }

    private PropCnr container() throws PropException
    {
        GProp<?> prop = SubOperations.find(this.parent, this.atom);
        // find already throws when the name is missing; a property of that name that is not a
        // container is rejected here.
        if (!(prop instanceof PropCnr cnr))
            throw new PropException(prop, "Not a property container");
        return cnr;
    }

    @Override
    public void redo(ComplexOperation operation) throws PropException
    {
        container().reorderProps(this.newOrder);
    }

    @Override
    public void undo(ComplexOperation operation) throws PropException
    {
        container().reorderProps(this.oldOrder);
    }

    @Override
    public boolean canRedo(ComplexOperation operation)
    {
        return SubOperations.exists(this.parent, this.atom);
    }

    @Override
    public boolean canUndo(ComplexOperation operation)
    {
        return SubOperations.exists(this.parent, this.atom);
    }

    @Override
    public String toString()
    {
        return "Reorder " + this.atom + ": " + Arrays.toString(this.oldOrder) + " -> " + Arrays.toString(this.newOrder);
    }
}
