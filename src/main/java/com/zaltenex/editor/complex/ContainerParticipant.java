/*
 * Tracks one container touched by a ComplexOperation, found again by root and path on each use. It
 * snapshots the child order at construction and, through captureFinalOrder, after the changes;
 * findConflict compares the live container with one of these snapshots, and the reorder methods
 * put a snapshot back. Flags decide which checks and reorders apply.
 */
package com.zaltenex.editor.complex;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

public class ContainerParticipant
{
    private final PropCnr  rootParent;
    private final String path;
    private final Atom[]        originalOrder;
    private Atom[]        finalOrder;
    private boolean             checkOnUndo;
    private boolean             checkOnRedo;
    private boolean             reorderOnRedo;
    private boolean             reorderOnUndo;
    private boolean             structureChanged;


    /**
     * The undo check starts enabled and the redo check disabled; the redo check turns on only once
     * captureFinalOrder finds the container.
     */
    ContainerParticipant(PropCnr cnr, String path)
    {
        this.path = (path != null) ? path : cnr.getFullPropName();
        this.rootParent = cnr.getRootParent();
        this.originalOrder = cnr.getPropIndexes();
        this.checkOnUndo = true;
    }

    String getPath()
    {
        return this.path;
    }

    /**
     * Once set, structureChanged keeps checkOnRedo false through every later captureFinalOrder.
     */
    void markStructureChanged()
    {
        this.structureChanged = true;
        this.checkOnRedo = false;
    }

    void disableUndoCheck()
    {
        this.checkOnUndo = false;
    }

    void captureFinalOrder()
    {
        // finalOrder becomes null when the path no longer resolves to a container, which also
        // leaves the redo check off.
        this.finalOrder = null;
        GProp<?> prop = this.rootParent.getPropFromPath(this.path);
        if (prop instanceof PropCnr)
            this.finalOrder = ((PropCnr) prop).getPropIndexes();
        this.checkOnRedo = !this.structureChanged && null != this.finalOrder;
    }

    /**
     * Names beginning with "$" are dropped from both sides of a comparison, for example [a, $x, b]
     * becomes [a, b].
     */
    private static Atom[] filterHiddenAtoms(Atom[] atoms)
    {
        ArrayList<Atom> keep = new ArrayList<Atom>(atoms.length);
        for (Atom a : atoms)
        {
            String name = a.getAtomName();
            if (!name.startsWith("$"))
                keep.add(a);
        }
        return keep.toArray(new Atom[keep.size()]);
    }

    /**
     * redo selects the final order, otherwise the original order; a null finalOrder is never read
     * because checkOnRedo is false whenever it is null.
     */
    String findConflict(boolean redo)
    {
        if (redo ? !this.checkOnRedo : !this.checkOnUndo)
            return null;
        Atom[] atoms = filterHiddenAtoms(redo ? this.finalOrder : this.originalOrder);
        GProp<?> prop = this.rootParent.getPropFromPath(this.path);
        if (null == prop || !(prop instanceof PropCnr))
        {
            return "Container property not found: " + this;
        }
        PropCnr cnr = (PropCnr) prop;
        if (cnr.isPropReadOnly())
        {
            return "Container is read-only: " + this;
        }
        Atom[] current = filterHiddenAtoms(cnr.getPropIndexes());
        // Indexed containers must match in exact order; unindexed ones only need the same length
        // and the same atoms. Set.of rejects duplicate atoms, so each array must hold distinct
        // atoms.
        if (cnr.usesPropIndex())
        {
            if (!Arrays.equals(atoms, current))
            {
                return "Container contents different: " + this;
            }
        }
        else
        {
            if (current.length != atoms.length)
                return "Container contents different (different lengths): " + this;
            if (!Set.of(atoms).equals(Set.of(current)))
                return "Container contents different (atoms): " + this;
        }
        return null;
    }

    public PropCnr getPropCnr() throws PropException
    {
        // Throws when the path does not resolve; a non-container at the path fails in the cast.
        GProp<?> prop = this.rootParent.getPropFromPath(this.path);
        if (null == prop)
            throw new PropException((GProp<?>) this.rootParent, "Property container " + this.path + " not found");
        return (PropCnr) prop;
    }

    /**
     * Flags are OR-ed, so a later call can enable reordering but never disable it.
     */
    public void enablePostReordering(boolean redo, boolean undo)
    {
        this.reorderOnRedo |= redo;
        this.reorderOnUndo |= undo;
    }

    void restoreOriginalOrder() throws PropException
    {
        if (this.reorderOnUndo)
            reorderContainer(this.originalOrder);
    }

    void applyFinalOrder() throws PropException
    {
        if (this.reorderOnRedo)
            reorderContainer(this.finalOrder);
    }

    /**
     * Reorders only when order is a permutation of the current children: current [b,a] with order
     * [a,b] is reordered, while [a,b,c] with [a,b] is left alone.
     */
    private void reorderContainer(Atom[] order) throws PropException
    {
        if (null == order)
            return;
        GProp<?> prop = this.rootParent.getPropFromPath(this.path);
        if (!(prop instanceof PropCnr))
            return;
        PropCnr cnr = (PropCnr) prop;
        Atom[] current = cnr.getPropIndexes();
        if (current.length != order.length || !Set.of(current).equals(Set.of(order)))
            return;
        cnr.reorderProps(order);
    }

    @Override
    public String toString()
    {
        // The text also reports whether the path still resolves to a container.
        String text = "path = " + this.path;
        GProp<?> prop = this.rootParent.getPropFromPath(this.path);
        if (prop instanceof PropCnr)
            text += ", container = " + prop;
        else
            text += ", container not found";
        return text;
    }
}
