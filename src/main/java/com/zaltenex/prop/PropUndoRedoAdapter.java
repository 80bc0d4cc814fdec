package com.zaltenex.prop;

import com.galvedor.prop.IPropUndoRedo;

import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.swt.widgets.Shell;

/**
 * The owner of undoable property operations for a dialog or page without editor: an undo context of its own and
 * no viewer; its undo/redo actions follow the operation history themselves, so there are no states to refresh.
 */
public class PropUndoRedoAdapter implements IPropUndoRedo
{
    private final UndoContext undoContext;

    /**
     * @param shell       the shell of the dialog (its undo/redo handlers are bound to it)
     * @param undoContext the undo context of the dialog's operations
     */
    public PropUndoRedoAdapter(Shell shell, UndoContext undoContext)
    {
        this.undoContext = undoContext;
    }

    @Override
    public Object getTargetViewer()
    {
        return null;
    }

    @Override
    public Object getUndoContext()
    {
        return undoContext;
    }

    @Override
    public void updateStates()
    {
    }
}
