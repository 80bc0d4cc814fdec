/*
 * Replaces the error of a property and keeps the one it had, so the change can be reversed. The
 * constructor sets the new error at once; redo and undo find the property by name in the
 * participant's container on each call and set the stored error.
 */
package com.zaltenex.editor.complex;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropError;
import com.galvedor.prop.PropException;

/**
 * Replaces all errors of a property; undo puts back the errors it had.
 */
public class SetPropErrorOperation implements IComplexSubOperation
{
    private final ContainerParticipant cp;
    private final Atom atom;
    private final PropError oldError;
    private final PropError newError;

    public SetPropErrorOperation(ContainerParticipant cp, GProp<?> prop, PropError error)
    {
        this.cp = cp;
        this.atom = prop.getPropAtom();
        // Read before setPropError below, which would otherwise already have replaced it.
        this.oldError = prop.getPropError();
        this.newError = error;
        prop.setPropError(error);
    }

    @Override
    public void redo(ComplexOperation operation) throws PropException
    {
        SubOperations.find(this.cp, this.atom).setPropError(this.newError);
    }

    @Override
    public void undo(ComplexOperation operation) throws PropException
    {
        SubOperations.find(this.cp, this.atom).setPropError(this.oldError);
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
        // Only the new error is shown; the former one is not part of the text.
        return "Set errors of " + this.atom + ": " + this.newError;
    }
}
