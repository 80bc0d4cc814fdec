/*
 * Records the insertion of a property as one change of a ComplexOperation. The constructor inserts
 * the property at once. Undo and redo find it again by container and name, not by holding the
 * instance.
 */
package com.zaltenex.editor.complex;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

/**
 * Inserts a property into a container; undo removes it, keeping a copy that redo inserts again at
 * the same index.
 */
public class InsertPropOperation implements IComplexSubOperation
{
    private final ContainerParticipant cp;
    private final Atom atom;
    private final int index;
    private GProp<?> removed;

    /**
     * @param index the index, -1 to append
     */
    public InsertPropOperation(ContainerParticipant cp, GProp<?> prop, int index) throws PropException
    {
        this.cp = cp;
        this.atom = prop.getPropAtom();
        cp.getPropCnr().insertProp(prop, index);
        // Read after the insertion, so that -1 (append) becomes the position the property actually
        // got, and redo puts it back in that slot.
        this.index = prop.getPropIndex();
    }

    @Override
    public void redo(ComplexOperation operation) throws PropException
    {
        this.cp.getPropCnr().insertProp(SubOperations.copy(this.removed), this.index);
    }

    @Override
    public void undo(ComplexOperation operation) throws PropException
    {
        GProp<?> prop = SubOperations.find(this.cp, this.atom);
        // The copy is taken before removal, and redo inserts a copy of it, so the saved state is
        // never inserted itself.
        this.removed = SubOperations.copy(prop);
        PropCnr cnr = prop.getParent();
        cnr.removeProp(prop);
    }

    @Override
    public boolean canRedo(ComplexOperation operation)
    {
        // Stays null until the first undo, so redo is refused before any undo. The name must also
        // be free again.
        return null != this.removed && SubOperations.free(this.cp, this.atom);
    }

    @Override
    public boolean canUndo(ComplexOperation operation)
    {
        return SubOperations.exists(this.cp, this.atom);
    }

    @Override
    public String toString()
    {
        return "Insert " + this.atom + " at " + this.index;
    }
}
