package com.zaltenex.prop;

import org.eclipse.core.commands.operations.IUndoContext;

/**
 * A property with an undo context of its own, added to the operations that change it.
 */
public interface IPropUndoContext
{
    IUndoContext getUndoContext();
}
