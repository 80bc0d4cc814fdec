/*
 * Supplies the undo side of the undo and redo action for a shell. It gives the verb, the operation
 * the history would undo for the context, whether undo can run, and the call that runs it. The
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
 * Undoes the last operation of an undo context, in a shell without workbench site.
 */
public class IzUndoActionHandler extends IzOperationActionHandler {

	public IzUndoActionHandler(Shell shell, IUndoContext context) {
		// The base class appends "_DISABLED" to this key for the disabled image.
		super(shell, context, ISharedImages.IMG_TOOL_UNDO);
	}

	@Override
	String getVerb() {
		return "Undo";
	}

	@Override
	IUndoableOperation getOperation(IOperationHistory history, IUndoContext context) {
		return history.getUndoOperation(context);
	}

	@Override
	boolean canRun(IOperationHistory history, IUndoContext context) {
		return history.canUndo(context);
	}

	@Override
	void run(IOperationHistory history, IUndoContext context, Shell shell) throws ExecutionException {
		// Runs with no progress monitor; the shell's adapter lets operations reach the shell.
		history.undo(context, null, info(shell));
	}
}
