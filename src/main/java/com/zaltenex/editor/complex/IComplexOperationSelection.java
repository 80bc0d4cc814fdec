package com.zaltenex.editor.complex;

import com.galvedor.prop.GProp;

/**
 * The holder of the selection a {@link ComplexOperation} restores after undo and redo (an editor).
 */
public interface IComplexOperationSelection
{
    /**
     * @return true when {@link #getSelectionBefore(ComplexOperation)} gives the selection to restore on undo
     */
    boolean isReturningSelectionBeforeOperation();

    /**
     * @return the current selection, as items of the operation's containers, or null
     */
    ContainerSelection[] getSelectionBefore(ComplexOperation operation);

    boolean isDisposed();

    /**
     * Selects the properties (after undo or redo).
     */
    void doComplexOperationSelection(GProp<?>[] props);
}
