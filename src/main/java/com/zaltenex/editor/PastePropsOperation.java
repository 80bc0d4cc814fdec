/*
 * Pastes clones of a set of properties into a container as one undoable operation. The container
 * is stored as its root plus its full path and is looked up again on every check, execute, redo
 * and undo, so each step works on whatever container sits at that path at that moment. The names
 * the clones actually take, including generated copy names after a clash, are kept in atoms; redo
 * pastes under those names without renaming, and undo removes by them. Changes that
 * VSParticipantsHolder records into a ComplexOperation for the pasted properties are kept and
 * undone before the pasted properties are removed.
 */
package com.zaltenex.editor;

import com.zaltenex.editor.complex.ComplexOperation;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.vs.VSParticipantsHolder;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.StructuredViewer;

class PastePropsOperation extends AbstractOperation
{
    private final int             index;
    private final PropCnr         rootParent;
    private final String          propPath;
    private final GProp<?>[]      props;
    private final Atom[]          atoms;
    private final boolean         renameOnConflict;
    private final IPropUndoRedo   undoRedo;
    private final StructuredViewer viewer;
    /**
     * Null when pasting recorded no follow-up change, and again after undo; each run of addProps
     * sets it anew.
     */
    private ComplexOperation complexOperation;

    PastePropsOperation(String label, PropCnr parent, int index, GProp<?>[] props, boolean rename, IPropUndoRedo undoRedo)
    {
        super(label);
        this.index = index;
        // The container is kept as root plus path rather than as the object, so every later step
        // resolves it freshly and fails with a status if it is gone.
        this.rootParent = parent.getRootParent();
        this.propPath = parent.getFullPropName();
        this.renameOnConflict = rename;
        this.props = props;
        this.undoRedo = undoRedo;
        // May be null; every use below checks for null first.
        this.viewer = PropHelper.viewerContainingAllProperties(undoRedo.getTargetViewer(), (GProp<?>) parent, null);
        // Each atoms entry starts as the name of the matching props entry; addProps may overwrite
        // an entry with a generated copy name so that redo and undo use the name that was actually
        // pasted.
        int i = props.length;
        this.atoms = new Atom[i];
        while (--i >= 0)
        {
            this.atoms[i] = props[i].getPropAtom();
        }
    }

    @Override
    public boolean canExecute()
    {
        // With renaming allowed, existing names do not block execution; only a missing,
        // non-container or read-only target does.
        return null == checkAddable(this.renameOnConflict);
    }

    @Override
    public boolean canRedo()
    {
        // Redo never renames because atoms already holds the names chosen by the first execute, so
        // any of them present in the target means a clash.
        return null == checkAddable(false);
    }

    /**
     * Returns a reason or null when the paste can proceed; it applies the same target checks as
     * addProps, so canExecute and canRedo predict the failures addProps would report.
     */
    private String checkAddable(boolean rename)
    {
        GProp<?> target = this.rootParent.getPropFromPath(this.propPath);
        if (null == target || !(target instanceof PropCnr))
            return "Source property not found";
        PropCnr cnr = (PropCnr) target;
        if (cnr.isPropReadOnly())
            return "Target is read-only";
        if (rename)
            return null;
        for (Atom atom : this.atoms)
        {
            if (null != cnr.getProp(atom))
            {
                return "Target property " + atom + " exists";
            }
        }
        return null;
    }

    @Override
    public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
        return addProps(this.renameOnConflict);
    }

    @Override
    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
        return addProps(false);
    }

    private IStatus addProps(boolean rename)
    {
        GProp<?> target = this.rootParent.getPropFromPath(this.propPath);
        if (null == target)
            return new Status(IStatus.ERROR, "com.zaltenex", "Target property for " + this.getLabel() + " Operation is not found");
        if (!(target instanceof PropCnr))
            return new Status(IStatus.ERROR, "com.zaltenex", "Target property for " + this.getLabel() + " Operation is not a Property Container");
        PropCnr cnr = (PropCnr) target;
        if (cnr.isPropReadOnly())
            return new Status(IStatus.ERROR, "com.zaltenex", "Target property for " + this.getLabel() + " Operation is Read-Only");
        // i is the insert position in an indexed container; a negative index appends every pasted
        // property instead.
        int i = this.index;
        int c = this.props.length;
        GProp<?>[] pasted = new GProp<?>[c];
        // prop starts as the target so the failure message names something even if the first clone
        // throws.
        GProp<?> prop = target;
        for (int ix = 0; ix < c; ix++)
        {
            Atom atom = this.atoms[ix];
            try
            {
                // A clone is added rather than the original, so props stays unchanged and can be
                // pasted again on redo.
                prop = this.props[ix].clone();
                if (null != cnr.getProp(atom))
                {
                    if (!rename)
                    {
                        return new Status(IStatus.ERROR, "com.zaltenex",
                            "Target property for " + this.getLabel() + " Operation already container the property name '" + atom.getAtomName() + "'");
                    }
                    // Name clash: paste under a generated copy name and remember it for undo
                    atom = this.atoms[ix] = cnr.createCopyOfAtom(atom);
                }
                // The clone is renamed even without a clash, so it always carries the recorded
                // atom, which on redo may be a copy name chosen earlier.
                prop.renameProp(atom);
                // Indexed containers keep the pasted properties together from the requested position
                if (i >= 0 && cnr.usesPropIndex())
                {
                    // Example: container [a,b,c], index 2, pasting x then y: x is inserted at 2
                    // giving [a,b,x,c], i becomes 3, then y is inserted at 3 giving [a,b,x,y,c].
                    // An index of 5 appends both.
                    if (i >= cnr.getPropCount())
                        cnr.addProp(prop);
                    else
                        cnr.insertProp(prop, i);
                    i++;
                }
                else
                    cnr.addProp(prop);
                pasted[ix] = prop;
            }
            catch (CloneNotSupportedException | PropException e)
            {
                return new Status(IStatus.ERROR, "com.zaltenex", "Failed adding property " + prop + " in target " + cnr, e);
            }
        }
        // Built with no selection holder; it keeps only what VSParticipantsHolder records for the
        // pasted properties.
        ComplexOperation complex = new ComplexOperation(this.getLabel(), null, this.undoRedo);
        VSParticipantsHolder.addParticipants(pasted, complex);
        // Kept only if at least one sub-operation was recorded, so undo has nothing extra to
        // reverse otherwise.
        this.complexOperation = complex.hasPerformedAnOperation() ? complex : null;
        this.undoRedo.updateStates();
        refreshViewer();
        // The pasted clones become the selection in the viewer.
        if (null != this.viewer)
            PropHelper.selectPropsAndFocusTreeViewer(pasted, this.viewer);
        return Status.OK_STATUS;
    }

    /**
     * The viewer shows the props pasted or removed only once refreshed, as ComplexOperation's viewer.
     */
    private void refreshViewer()
    {
        // A disposed control cannot be refreshed, so the refresh is skipped then.
        if (null != this.viewer && !this.viewer.getControl().isDisposed())
            this.viewer.refresh();
    }

    @Override
    public boolean canUndo()
    {
        // Undo is possible only while the container is reachable, writable and still holds every
        // recorded name.
        return null == checkRemovable();
    }

    private String checkRemovable()
    {
        GProp<?> target = this.rootParent.getPropFromPath(this.propPath);
        if (null == target || !(target instanceof PropCnr))
            return "Property " + this.propPath + " not found in target";
        PropCnr cnr = (PropCnr) target;
        if (cnr.isPropReadOnly())
            return "Target is read-only";
        for (Atom atom : this.atoms)
        {
            if (null == cnr.getProp(atom))
                return "Target property " + atom + " not found";
        }
        return null;
    }

    @Override
    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
        GProp<?> target = this.rootParent.getPropFromPath(this.propPath);
        if (null == target)
            return new Status(IStatus.ERROR, "com.zaltenex", "Target property for Undo " + this.getLabel() + " Operation is not found");
        if (!(target instanceof PropCnr))
            return new Status(IStatus.ERROR, "com.zaltenex", "Target property for Undo " + this.getLabel() + " Operation is not a Property Container");
        PropCnr cnr = (PropCnr) target;
        if (cnr.isPropReadOnly())
            return new Status(IStatus.ERROR, "com.zaltenex", "Target property for Undo " + this.getLabel() + " Operation is Read-Only");
        // The complex changes are reversed first, while the pasted properties still exist; if they
        // cannot be undone they are dropped anyway and removal continues.
        if (null != this.complexOperation)
        {
            if (this.complexOperation.canUndo())
            {
                IStatus status = this.complexOperation.undo(monitor, info);
                if (!status.isOK())
                    return status;
            }
            // Cleared so a later redo, which runs addProps, records a new one instead of reusing
            // this one.
            this.complexOperation = null;
        }
        // Removes by the recorded names, so properties pasted under copy names are removed rather
        // than the originals they clashed with.
        for (Atom atom : this.atoms)
        {
            try
            {
                if (!cnr.removeProp(atom))
                    return new Status(IStatus.ERROR, "com.zaltenex", "Property " + atom + " not found in target " + cnr);
            }
            catch (PropException e)
            {
                return new Status(IStatus.ERROR, "com.zaltenex", "Failed removing property " + atom + " in target " + cnr, e);
            }
        }
        refreshViewer();
        // Called after the removals and the refresh so undo and redo states reflect the container
        // without the pasted properties.
        this.undoRedo.updateStates();
        return Status.OK_STATUS;
    }
}
