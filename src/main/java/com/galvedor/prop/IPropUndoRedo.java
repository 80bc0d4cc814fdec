package com.galvedor.prop;

/**
 * The owner of undoable property operations (an editor): its undo context, the viewer showing the properties, and
 * the refresh of its undo/redo states.
 */
public interface IPropUndoRedo {
	/** @return the viewer that shows the edited properties, or null */
	Object getTargetViewer();

	/** @return the undo context of the operations ({@code org.eclipse.core.commands.operations.IUndoContext}) */
	Object getUndoContext();

	/** Refresh the states (undo/redo/dirty) after an operation was done, undone or redone. */
	void updateStates();
}
