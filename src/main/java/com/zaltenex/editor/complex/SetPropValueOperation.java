/*
 * Sets the value of a property and keeps the value it had, so the change can be reversed. The
 * constructor sets the new value at once; redo and undo find the property by name in the
 * participant's container. They set the stored value through SubOperations.setValue, which casts
 * the property so that it takes any Object.
 */
package com.zaltenex.editor.complex;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;

/**
 * Sets the value of a property; undo sets the value it had before.
 */
public class SetPropValueOperation implements IComplexSubOperation
{
    private final ContainerParticipant cp;
    private final Atom atom;
    private final Object oldValue;
    private final Object newValue;

    public SetPropValueOperation(ContainerParticipant cp, GProp<?> prop, Object newValue) throws PropException
    {
        this.cp = cp;
        this.atom = prop.getPropAtom();
        // Read before the value is set below; undo puts this value back.
        this.oldValue = prop.getPropValue();
        this.newValue = newValue;
        SubOperations.setValue(prop, newValue);
    }

    @Override
    public void redo(ComplexOperation operation) throws PropException
    {
        // The value's type is not checked here; it goes to setPropValue as it is.
        SubOperations.setValue(SubOperations.find(this.cp, this.atom), this.newValue);
    }

    @Override
    public void undo(ComplexOperation operation) throws PropException
    {
        SubOperations.setValue(SubOperations.find(this.cp, this.atom), this.oldValue);
    }

    @Override
    public boolean canRedo(ComplexOperation operation)
    {
        return SubOperations.exists(this.cp, this.atom);
    }

    @Override
    public boolean canUndo(ComplexOperation operation)
    {
        return SubOperations.exists(this.cp, this.atom);
    }

    @Override
    public String toString()
    {
        return "Set value of " + this.atom + ": " + this.oldValue + " -> " + this.newValue;
    }
}
