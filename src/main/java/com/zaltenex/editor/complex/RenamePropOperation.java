/*
 * Renames a property within a participant's container and keeps both names so the rename can be
 * reversed. The constructor applies the rename at once; redo and undo look the property up by name
 * through SubOperations on every call, so they rely on the participant still giving the container
 * that holds it.
 */
package com.zaltenex.editor.complex;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;

/**
 * Renames a property; undo gives it back its former name.
 */
public class RenamePropOperation implements IComplexSubOperation
{
    private final ContainerParticipant cp;
    private final Atom oldName;
    private final Atom newName;

    public RenamePropOperation(ContainerParticipant cp, GProp<?> prop, Atom newName) throws PropException
    {
        this.cp = cp;
        // Read before renameProp below; after that call the property already carries the new name.
        this.oldName = prop.getPropAtom();
        this.newName = newName;
        prop.renameProp(newName);
    }

    @Override
    public void redo(ComplexOperation operation) throws PropException
    {
        SubOperations.find(this.cp, this.oldName).renameProp(this.newName);
    }

    @Override
    public void undo(ComplexOperation operation) throws PropException
    {
        // The property is looked up under its new name; when none has that name, find throws a
        // PropException.
        SubOperations.find(this.cp, this.newName).renameProp(this.oldName);
    }

    @Override
    public boolean canRedo(ComplexOperation operation)
    {
        return SubOperations.exists(this.cp, this.oldName) && SubOperations.free(this.cp, this.newName);
    }

    @Override
    public boolean canUndo(ComplexOperation operation)
    {
        return SubOperations.exists(this.cp, this.newName) && SubOperations.free(this.cp, this.oldName);
    }

    @Override
    public String toString()
    {
        return "Rename " + this.oldName + " to " + this.newName;
    }
}
