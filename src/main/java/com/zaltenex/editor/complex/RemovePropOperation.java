/*
 * Records the removal of a property as one change of a ComplexOperation. Name, index and a copy
 * are kept, so undo can insert a fresh copy where the property was.
 */
package com.zaltenex.editor.complex;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;

/**
 * Removes a property from its container; undo inserts a copy of it at its former index.
 */
public class RemovePropOperation implements IComplexSubOperation
{
    private final ContainerParticipant cp;
    private final Atom atom;
    private final int index;
    private final GProp<?> removed;

    public RemovePropOperation(ContainerParticipant cp, GProp<?> prop) throws PropException
    {
        this.cp = cp;
        this.atom = prop.getPropAtom();
        // Taken before the removal, while the property still has its index and its place in the
        // container.
        this.index = prop.getPropIndex();
        this.removed = SubOperations.copy(prop);
        cp.getPropCnr().removeProp(prop);
    }

    @Override
    public void redo(ComplexOperation operation) throws PropException
    {
        this.cp.getPropCnr().removeProp(SubOperations.find(this.cp, this.atom));
    }

    @Override
    public void undo(ComplexOperation operation) throws PropException
    {
        // Inserts a copy of the saved copy, so repeated undo and redo cycles never reinsert the
        // same instance.
        this.cp.getPropCnr().insertProp(SubOperations.copy(this.removed), this.index);
    }

    @Override
    public boolean canRedo(ComplexOperation operation)
    {
        return SubOperations.exists(this.cp, this.atom);
    }

    @Override
    public boolean canUndo(ComplexOperation operation)
    {
        // Undo needs the name to be free in the container, or the reinsertion would collide with
        // another property.
        return SubOperations.free(this.cp, this.atom);
    }

    @Override
    public String toString()
    {
        return "Remove " + this.atom + " at " + this.index;
    }
}
