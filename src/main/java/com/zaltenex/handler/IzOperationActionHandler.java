package com.zaltenex.handler;

import com.galvedor.ILog;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.undo.WorkspaceUndoUtil;

/**
 * The undo or redo action of an undo context in a shell (a dialog without workbench site): it
 * follows the operation history, shows the label of the operation and is removed with the shell.
 */
abstract class IzOperationActionHandler extends Action implements IOperationHistoryListener {
	private final Shell shell;
	private final IUndoContext context;
	private boolean pruneHistory;

	IzOperationActionHandler(Shell shell, IUndoContext context, String imageKey) {
		this.shell = shell;
		this.context = context;
		var images = PlatformUI.getWorkbench().getSharedImages();
		setImageDescriptor(images.getImageDescriptor(imageKey));
		setDisabledImageDescriptor(images.getImageDescriptor(imageKey + "_DISABLED"));
		history().addOperationHistoryListener(this);
		shell.addListener(SWT.Dispose, e -> dispose());
		update();
	}

	abstract String getVerb();

	abstract IUndoableOperation getOperation(IOperationHistory history, IUndoContext context);

	abstract boolean canRun(IOperationHistory history, IUndoContext context);

	abstract void run(IOperationHistory history, IUndoContext context, Shell shell) throws ExecutionException;

	/** @param prune true to remove from the history the operations of the context that cannot run any more */
	public void setPruneHistory(boolean prune) {
		pruneHistory = prune;
		update();
	}

	static IOperationHistory history() {
		return PlatformUI.getWorkbench().getOperationSupport().getOperationHistory();
	}

	@Override
	public void run() {
		try {
			run(history(), context, shell);
		} catch (ExecutionException e) {
			ILog.SEVERE(getClass(), getVerb() + " failed", e);
		}
	}

	@Override
	public void historyNotification(OperationHistoryEvent event) {
		if (event.getOperation() != null && !event.getOperation().hasContext(context))
			return;
		if (!shell.isDisposed())
			shell.getDisplay().asyncExec(this::update);
	}

	private void update() {
		if (shell.isDisposed())
			return;
		IOperationHistory h = history();
		IUndoableOperation op = getOperation(h, context);
		if (pruneHistory && op != null && !canRun(h, context)) {
			h.dispose(context, true, true, false);
			op = null;
		}
		setEnabled(op != null && canRun(h, context));
		setText("&" + getVerb() + (op != null ? " " + op.getLabel() : ""));
		setToolTipText(getVerb() + (op != null ? " " + op.getLabel() : ""));
	}

	private void dispose() {
		history().removeOperationHistoryListener(this);
		if (pruneHistory)
			history().dispose(context, true, true, true);
	}

	/** @return the adapter giving the shell to the operations */
	static org.eclipse.core.runtime.IAdaptable info(Shell shell) {
		return WorkspaceUndoUtil.getUIInfoAdapter(shell);
	}
}
