package com.zaltenex.editor.complex;

import com.galvedor.prop.PropException;

/**
 * One change recorded by a {@link ComplexOperation}. The change is made when the sub-operation is
 * created; redo and undo repeat or revert it, finding the property again by its container's path
 * and its name.
 */
public interface IComplexSubOperation
{
    void redo(ComplexOperation operation) throws PropException;

    void undo(ComplexOperation operation) throws PropException;

    boolean canRedo(ComplexOperation operation) throws PropException;

    boolean canUndo(ComplexOperation operation) throws PropException;
}
