/*
 * Supplies the redo side of the undo and redo action for a shell. It gives the verb, the operation
 * the history would redo for the context, whether redo can run, and the call that runs it. The
 * base class uses these to keep the action's label and enabled state current.
 */
package com.zaltenex.handler;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;

/**
 * Redoes the last undone operation of an undo context, in a shell without workbench site.
 */
public class IzRedoActionHandler extends IzOperationActionHandler {

	public IzRedoActionHandler(Shell shell, IUndoContext context) {
		// The base class appends "_DISABLED" to this key for the disabled image.
		super(shell, context, ISharedImages.IMG_TOOL_REDO);
	}

	@Override
	String getVerb() {
		return "Redo";
	}

	@Override
	IUndoableOperation getOperation(IOperationHistory history, IUndoContext context) {
		return history.getRedoOperation(context);
	}

	@Override
	boolean canRun(IOperationHistory history, IUndoContext context) {
		return history.canRedo(context);
	}

	@Override
	void run(IOperationHistory history, IUndoContext context, Shell shell) throws ExecutionException {
		// Runs with no progress monitor; the shell's adapter lets operations reach the shell.
		history.redo(context, null, info(shell));
	}
}
