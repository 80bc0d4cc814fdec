/*
 * Records a change to one error item of a property, found again by its container and name. The
 * constructor applies the change immediately. Undo and redo reapply the item that was there before
 * or the new one.
 */
package com.zaltenex.editor.complex;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.PropException;

/**
 * Adds an error item to a property (replacing the item of the same identifier) or, with a null
 * item, removes the item of that identifier; undo puts back the item there was.
 */
public class PropErrorOperation implements IComplexSubOperation
{
    private final ContainerParticipant cp;
    private final Atom atom;
    private final String id;
    private final IPropErrorItem oldItem;
    private final IPropErrorItem newItem;

    public PropErrorOperation(ContainerParticipant cp, GProp<?> prop, String id, IPropErrorItem item)
    {
        this.cp = cp;
        this.atom = prop.getPropAtom();
        this.id = id;
        // Read before applying the change, so undo can put back the earlier item. When the
        // property had no item for that identifier, undo later removes the added one.
        this.oldItem = prop.getPropError(id);
        this.newItem = item;
        apply(prop, item);
    }

    private void apply(GProp<?> prop, IPropErrorItem item)
    {
        // A null item means removal by the stored identifier. For example, undoing a removal with
        // no earlier item does nothing beyond removing again.
        if (null != item)
            prop.addPropError(item);
        else
            prop.removePropError(this.id);
    }

    @Override
    public void redo(ComplexOperation operation) throws PropException
    {
        apply(SubOperations.find(this.cp, this.atom), this.newItem);
    }

    @Override
    public void undo(ComplexOperation operation) throws PropException
    {
        apply(SubOperations.find(this.cp, this.atom), this.oldItem);
    }

    @Override
    public boolean canRedo(ComplexOperation operation)
    {
        // Only the property's existence is checked, since adding or removing an item needs no free
        // name.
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
        return (null != this.newItem ? "Add error " : "Remove error ") + this.id + " of " + this.atom;
    }
}
