/*
 * Groups many property changes into one undoable step. Callers report each change through the
 * IComplexOperation methods; each records a sub-operation and, the first time a container is
 * touched, a ContainerParticipant that snapshots that container's child order under its full path.
 * execute runs no sub-operation: it captures each participant's final order, refreshes the viewer
 * and restores the after-selection. redo replays the sub-operations in recorded order and
 * reapplies final orders, while undo replays them in reverse and restores original orders. canUndo
 * and canRedo first ask every participant whether its container still matches the state that step
 * starts from, then ask each sub-operation.
 */
package com.zaltenex.editor.complex;

import com.zaltenex.Activator;
import com.zaltenex.editor.PropHelper;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IComplexOperation;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropError;
import com.galvedor.prop.PropException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.StructuredViewer;

public class ComplexOperation extends AbstractOperation implements IComplexOperation
{
    /**
     * One static slot shared by all instances; setGlobal and unsetGlobal change it under the class
     * lock, while getGlobal reads it without the lock.
     */
    private static ComplexOperation global;

    public ComplexOperation getGlobal()
    {
        return global;
    }

    /**
     * The viewer and undo context are set up only when pur is given; the before-selection is taken
     * from isel only when it offers one.
     */
    public ComplexOperation(String label, IComplexOperationSelection isel, IPropUndoRedo pur)
    {
        super(label);
        selectionHolder = isel;
        undoRedo = pur;
        if (null != pur)
        {
            viewer = PropHelper.viewerContainingAllProperties(pur.getTargetViewer(), null, null);
            addContext((IUndoContext) pur.getUndoContext());
        }
        if (null != isel && isel.isReturningSelectionBeforeOperation())
        {
            ContainerSelection[] selections = isel.getSelectionBefore(this);
            if (null != selections && 0 < selections.length)
            {
                // An empty or null array leaves selectionBefore null, so undo then restores no
                // selection.
                selectionBefore = Arrays.asList(selections);
            }
        }
    }

    public void setSelectionBefore(ContainerSelection[] selections)
    {
        // Passing null clears the selection, so undo restores none.
        selectionBefore = null == selections ? null : Arrays.asList(selections);
    }

    public void setSelectionAfter(ContainerSelection[] selections)
    {
        // Passing null clears the selection, so execute and redo restore none.
        selectionAfter = null == selections ? null : Arrays.asList(selections);
    }

    @Override
    public void setPropValue(GProp<?> prop, Object newValue)
    {
        PropCnr parent = prop.getParent();
        // The parent's participant is fetched before the change is recorded, so the parent is part
        // of the conflict checks and reordering.
        ContainerParticipant cp = getContainerParticipant(parent);
        try
        {
            addOperation(new SetPropValueOperation(cp, prop, newValue));
        }
        catch (PropException e)
        {
            // A sub-operation whose constructor fails is logged and not recorded, so undo and redo
            // skip that change.
            ILog.SEVERE(ComplexOperation.class, "Failed setPropValue", new Object[] {"Property = " + prop, "newValue = " + newValue, e});
        }
    }

    @Override
    public void addProp(PropCnr parent, GProp<?> prop)
    {
        insertProp(parent, prop, -1);
    }

    @Override
    public void insertProp(PropCnr parent, GProp<?> prop, int index)
    {
        ContainerParticipant cp = getContainerParticipant(parent);
        try
        {
            addOperation(new InsertPropOperation(cp, prop, index));
            // Tracked after recording, so containers touched later inside a newly added one get no
            // undo check.
            trackNewContainer(prop);
        }
        catch (PropException e)
        {
            ILog.SEVERE(ComplexOperation.class, "Failed insertProp", new Object[] {"Parent = " + parent, "Property = " + prop, "Index = " + index, e});
        }
    }

    @Override
    public void removeProp(GProp<?> prop)
    {
        PropCnr parent = prop.getParent();
        ContainerParticipant cp = getContainerParticipant(parent);
        try
        {
            // Participants at and below a removed container are marked before recording, which
            // turns off their redo check.
            invalidateParticipants(prop);
            addOperation(new RemovePropOperation(cp, prop));
        }
        catch (PropException e)
        {
            ILog.SEVERE(ComplexOperation.class, "Failed removeProp", new Object[] {"Parent = " + parent, "Property = " + prop, e});
        }
    }

    @Override
    public void renameProp(GProp<?> prop, Atom newName)
    {
        PropCnr parent = prop.getParent();
        ContainerParticipant cp = getContainerParticipant(parent);
        try
        {
            invalidateParticipants(prop);
            addOperation(new RenamePropOperation(cp, prop, newName));
            trackNewContainer(prop);
        }
        catch (PropException e)
        {
            ILog.SEVERE(ComplexOperation.class, "Failed renameProp", new Object[] {"Parent = " + parent, "Property = " + prop, "Old name = " + prop.getPropAtom(), "New name = " + newName,
                e});
        }
    }

    @Override
    public void setPropError(GProp<?> prop, PropError error)
    {
        PropCnr parent = prop.getParent();
        ContainerParticipant cp = getContainerParticipant(parent);
        // No catch here, since these constructors declare no checked PropException.
        addOperation(new SetPropErrorOperation(cp, prop, error));
    }

    @Override
    public void addPropError(GProp<?> prop, IPropErrorItem item)
    {
        PropCnr parent = prop.getParent();
        ContainerParticipant cp = getContainerParticipant(parent);
        addOperation(new PropErrorOperation(cp, prop, item.getID(), item));
    }

    @Override
    public void removePropError(GProp<?> prop, String id)
    {
        PropCnr parent = prop.getParent();
        ContainerParticipant cp = getContainerParticipant(parent);
        addOperation(new PropErrorOperation(cp, prop, id, null));
    }

    @Override
    public void moveProp(GProp<?> prop, PropCnr newParent, Atom newName, int index)
    {
        PropCnr oldParent = prop.getParent();
        ContainerParticipant oldParentCp = getContainerParticipant(oldParent);
        // Both the old and new parents get participants, so both containers are checked and
        // reordered.
        ContainerParticipant newParentCp = getContainerParticipant(newParent);
        try
        {
            invalidateParticipants(prop);
            addOperation(new MovePropOperation(oldParentCp, newParentCp, prop, newName, index));
            trackNewContainer(prop);
        }
        catch (PropException e)
        {
            ILog.SEVERE(ComplexOperation.class, "Failed moveProp", new Object[] {"Parent = " + oldParent, "Property = " + prop, "To container = " + newParent, e});
        }
    }

    @Override
    public void reorderProps(PropCnr container, Atom[] order)
    {
        try
        {
            // The parent's participant is handed to the sub-operation; the container's own
            // participant is only created so its order is snapshotted before reordering.
            ContainerParticipant pcp = getContainerParticipant(container.getParent());
            getContainerParticipant(container);
            addOperation(new ReorderPropsOperation(pcp, container, order));
        }
        catch (PropException e)
        {
            ILog.SEVERE(ComplexOperation.class, "Failed reorderProps", new Object[] {"Container = " + container, "order = " + Arrays.toString(order), e});
        }
    }

    public boolean hasPerformedAnOperation()
    {
        // True once any sub-operation was added, including through addOperation.
        return !this.subOperations.isEmpty();
    }

    /**
     * Example: removing container a/b marks participants for a/b and a/b/c but not a/bc, because
     * the prefix includes the slash.
     */
    private void invalidateParticipants(GProp<?> removed)
    {
        if (!(removed instanceof PropCnr))
        {
            return;
        }
        String triggerPath = removed.getFullPropName();
        String triggerPathPrefix = triggerPath + "/";
        for (Map.Entry<String, ContainerParticipant> entry : this.participants.entrySet())
        {
            String key = entry.getKey();
            if (key.equals(triggerPath) || key.startsWith(triggerPathPrefix))
            {
                entry.getValue().markStructureChanged();
            }
        }
    }

    private void trackNewContainer(GProp<?> prop)
    {
        if (prop instanceof PropCnr)
        {
            // Only containers are tracked; a plain property cannot hold participants.
            this.newContainerPaths.add(prop.getFullPropName());
        }
    }

    /**
     * Linear scan with the same path rule as invalidateParticipants: a path counts if it equals a
     * new container path or lies below it.
     */
    private boolean isNewContainer(String fullPath)
    {
        for (String newPath : this.newContainerPaths)
        {
            if (fullPath.equals(newPath) || fullPath.startsWith(newPath + "/"))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * One participant per full path; the first call snapshots the container's current order, and
     * later calls reuse it. The undo context is added on every call.
     */
    public ContainerParticipant getContainerParticipant(PropCnr cnr)
    {
        String path = cnr.getFullPropName();
        ContainerParticipant cp = this.participants.get(path);
        if (null == cp)
        {
            cp = new ContainerParticipant(cnr, path);
            // Containers placed inside ones added by this operation are not
            // compared against their original contents.
            if (isNewContainer(path))
            {
                cp.disableUndoCheck();
            }
            if (!cnr.usesPropIndex())
            {
                // Unindexed containers have no inherent order: re-apply the
                // captured order after both redo and undo.
                cp.enablePostReordering(true, true);
            }
            this.participants.put(path, cp);
        }
        PropHelper.addUndoContext((GProp<?>) cnr, this);
        return cp;
    }

    public ContainerSelection newContainerSelection(GProp<?> prop)
    {
        return newContainerSelection(prop.getParent(), prop.getPropAtom());
    }

    public ContainerSelection newContainerSelection(PropCnr parent, Atom atom)
    {
        ContainerParticipant cp = getContainerParticipant(parent);
        ContainerSelection selection = new ContainerSelection(cp, atom);
        return selection;
    }

    public void addOperation(IComplexSubOperation operation)
    {
        // No null check here; the redo, undo and can-checks loops skip null entries.
        this.subOperations.add(operation);
    }

    /**
     * Returns the first conflict message in participant insertion order, or null when every
     * participant agrees.
     */
    private String findConflict(boolean redo)
    {
        String conflict = null;
        for (ContainerParticipant cp : this.participants.values())
        {
            conflict = cp.findConflict(redo);
            if (null != conflict)
            {
                break;
            }
        }
        return conflict;
    }

    /**
     * Items that no longer resolve are dropped. A live selection holder takes precedence;
     * otherwise the viewer is used if there is one.
     */
    private void restoreSelection(List<ContainerSelection> selections)
    {
        ArrayList<GProp<?>> props = new ArrayList<GProp<?>>();
        for (ContainerSelection selection : selections)
        {
            GProp<?> prop = selection.getItem();
            if (null != prop)
            {
                props.add(prop);
            }
        }
        GProp<?>[] selected = props.toArray(new GProp<?>[props.size()]);
        if (null != this.selectionHolder && !this.selectionHolder.isDisposed())
        {
            this.selectionHolder.doComplexOperationSelection(selected);
        }
        else if (null != this.viewer)
        {
            PropHelper.setSelection(this.viewer, PropHelper.getDesignerProps(selected));
        }
    }

    /**
     * Execute, undo and redo change the containers (undo puts back copies of removed properties):
     * the viewer is refreshed to show what they hold before the selection is restored.
     */
    private void refreshViewer()
    {
        if (null != this.viewer && !this.viewer.getControl().isDisposed())
        {
            this.viewer.refresh();
        }
    }

    @Override
    public boolean canExecute()
    {
        return true;
    }

    @Override
    public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
        // Records the order after the recorded changes, which redo checks and reapplies against
        // later.
        for (ContainerParticipant cp : this.participants.values())
        {
            cp.captureFinalOrder();
        }
        refreshViewer();
        if (null != this.selectionAfter)
        {
            restoreSelection(this.selectionAfter);
        }
        return Status.OK_STATUS;
    }

    @Override
    public boolean canRedo()
    {
        // Passing false compares each container with its original order, the state redo starts
        // from.
        String conflict = findConflict(false);
        if (null != conflict)
        {
            return false;
        }
        try
        {
            for (IComplexSubOperation op : this.subOperations)
            {
                if (null != op && !op.canRedo(this))
                {
                    return false;
                }
            }
        }
        catch (PropException e)
        {
            return false;
        }
        return true;
    }

    @Override
    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
        // Sub-operations run in recorded order; the first failure returns an error status without
        // running later ones or the reordering.
        for (IComplexSubOperation op : this.subOperations)
        {
            if (null != op)
            {
                try
                {
                    op.redo(this);
                }
                catch (PropException e)
                {
                    String text = "Failed redo sub-operation: " + op;
                    ILog.SEVERE(ComplexOperation.class, text, e);
                    return Activator.createErrorStatus(text, e);
                }
            }
        }
        // Unindexed containers get their captured final order back, since the replayed changes do
        // not fix it.
        for (ContainerParticipant cp : this.participants.values())
        {
            try
            {
                cp.applyFinalOrder();
            }
            catch (PropException e)
            {
                String text = "Failed post redo reordering: " + cp;
                ILog.SEVERE(ComplexOperation.class, text, e);
                return Activator.createErrorStatus(text, e);
            }
        }
        // Recaptured so the next canUndo compares with the order this redo produced.
        for (ContainerParticipant cp : this.participants.values())
        {
            cp.captureFinalOrder();
        }
        refreshViewer();
        if (null != this.undoRedo)
            this.undoRedo.updateStates();
        if (null != this.selectionAfter)
        {
            restoreSelection(this.selectionAfter);
        }
        return Status.OK_STATUS;
    }

    @Override
    public boolean canUndo()
    {
        // Passing true compares each container with its final order, the state undo starts from.
        String conflict = findConflict(true);
        if (null != conflict)
        {
            return false;
        }
        try
        {
            for (IComplexSubOperation op : this.subOperations)
            {
                if (null != op && !op.canUndo(this))
                {
                    return false;
                }
            }
        }
        catch (PropException e)
        {
            return false;
        }
        return true;
    }

    @Override
    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
        // Reverse order, so a later change is undone before the one it builds on, for example a
        // rename before the insert of the same property.
        int i = this.subOperations.size();
        while (0 <= --i)
        {
            IComplexSubOperation op = this.subOperations.get(i);
            if (null != op)
            {
                try
                {
                    op.undo(this);
                }
                catch (PropException e)
                {
                    String text = "Failed undo sub-operation (" + i + " of " + this.subOperations.size() + "): " + op;
                    ILog.SEVERE(ComplexOperation.class, text, e);
                    return Activator.createErrorStatus(text, e);
                }
            }
        }
        for (ContainerParticipant cp : this.participants.values())
        {
            try
            {
                // Unindexed containers get their original order back after all sub-operations are
                // undone.
                cp.restoreOriginalOrder();
            }
            catch (PropException e)
            {
                String text = "Failed post undo reordering: " + cp;
                ILog.SEVERE(ComplexOperation.class, text, e);
                return Activator.createErrorStatus(text, e);
            }
        }
        refreshViewer();
        if (null != this.undoRedo)
            this.undoRedo.updateStates();
        if (null != this.selectionBefore)
        {
            restoreSelection(this.selectionBefore);
        }
        return Status.OK_STATUS;
    }

    /**
     * Always makes this instance the global one, replacing any other; returns true only if no
     * global was set before.
     */
    public boolean setGlobal()
    {
        synchronized (ComplexOperation.class)
        {
            boolean noGlobal = null == ComplexOperation.global;
            ComplexOperation.global = this;
            return noGlobal;
        }
    }

    /**
     * Clears the slot only if this instance holds it, so another instance's global is left alone.
     */
    public boolean unsetGlobal()
    {
        synchronized (ComplexOperation.class)
        {
            boolean isGlobal = ComplexOperation.global == this;
            if (isGlobal)
            {
                ComplexOperation.global = null;
            }
            return isGlobal;
        }
    }

    /**
     * Insertion-ordered, so conflict checks and reordering visit containers in the order they were
     * first touched.
     */
    private final LinkedHashMap<String, ContainerParticipant> participants = new LinkedHashMap<String, ContainerParticipant>();
    private final HashSet<String> newContainerPaths = new HashSet<String>();
    private List<ContainerSelection> selectionBefore;
    private List<ContainerSelection> selectionAfter;
    /**
     * Replayed forward on redo and backward on undo.
     */
    private final ArrayList<IComplexSubOperation> subOperations = new ArrayList<IComplexSubOperation>();
    private final IPropUndoRedo undoRedo;
    private final IComplexOperationSelection selectionHolder;
    /**
     * Null when no IPropUndoRedo was given; then restoreSelection uses only the selection holder.
     */
    private StructuredViewer viewer;
}
