package com.zaltenex.editor.complex;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;

/**
 * Moves a property to a container (possibly the same one) under a name and at an index; undo
 * moves it back to its former container, name and index.
 */
public class MovePropOperation implements IComplexSubOperation
{
    private final ContainerParticipant oldParent;
    private final ContainerParticipant newParent;
    private final Atom oldName;
    private final int oldIndex;
    private final Atom newName;
    private final int newIndex;

    /**
     * @param newName the name in the new container, null to keep the name
     * @param index the index in the new container, -1 to append
     */
    public MovePropOperation(ContainerParticipant oldParent, ContainerParticipant newParent, GProp<?> prop, Atom newName, int index) throws PropException
    {
        this.oldParent = oldParent;
        this.newParent = newParent;
        this.oldName = prop.getPropAtom();
        this.oldIndex = prop.getPropIndex();
        this.newName = null != newName ? newName : this.oldName;
        newParent.getPropCnr().moveProp(prop, this.newName, index);
        this.newIndex = prop.getPropIndex();
    }

    @Override
    public void redo(ComplexOperation operation) throws PropException
    {
        this.newParent.getPropCnr().moveProp(SubOperations.find(this.oldParent, this.oldName), this.newName, this.newIndex);
    }

    @Override
    public void undo(ComplexOperation operation) throws PropException
    {
        this.oldParent.getPropCnr().moveProp(SubOperations.find(this.newParent, this.newName), this.oldName, this.oldIndex);
    }

    @Override
    public boolean canRedo(ComplexOperation operation)
    {
        return SubOperations.exists(this.oldParent, this.oldName) && (isSameSlot() || SubOperations.free(this.newParent, this.newName));
    }

    @Override
    public boolean canUndo(ComplexOperation operation)
    {
        return SubOperations.exists(this.newParent, this.newName) && (isSameSlot() || SubOperations.free(this.oldParent, this.oldName));
    }

    /** A move inside one container that keeps the name finds its own name in the target. */
    private boolean isSameSlot()
    {
        return this.oldParent == this.newParent && this.oldName.equals(this.newName);
    }

    @Override
    public String toString()
    {
        return "Move " + this.oldName + " (" + this.oldIndex + ") to " + this.newName + " (" + this.newIndex + ")";
    }
}
