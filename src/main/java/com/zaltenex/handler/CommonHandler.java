package com.zaltenex.handler;

import com.galvedor.prop.IPropUndoRedo;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * A command handler working on the selected designer properties: enabled as the selection allows
 * ({@link #setEnabled(SelectionEnabler)}), it runs {@link #doExecute()}.
 */
public abstract class CommonHandler extends AbstractHandler {
	private ISelection selection;
	private IWorkbenchPart part;

	/** Set the enabled state for the selection. */
	protected abstract void setEnabled(SelectionEnabler enabler);

	/** Run the command on {@link #getCurrentSelection()}. */
	protected abstract void doExecute() throws ExecutionException;

	@Override
	public void setEnabled(Object evaluationContext) {
		ISelection s = null;
		if (evaluationContext instanceof IEvaluationContext context) {
			Object v = context.getVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME);
			s = v instanceof ISelection sel ? sel : null;
			Object p = context.getVariable(ISources.ACTIVE_PART_NAME);
			part = p instanceof IWorkbenchPart wp ? wp : null;
		}
		selection = s;
		setEnabled(new SelectionEnabler(s != null ? s : StructuredSelection.EMPTY));
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		selection = HandlerUtil.getCurrentSelection(event);
		part = HandlerUtil.getActivePart(event);
		doExecute();
		return null;
	}

	/** @return the selection the command works on */
	protected ISelection getCurrentSelection() {
		if (selection != null)
			return selection;
		IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		return w != null ? w.getSelectionService().getSelection() : StructuredSelection.EMPTY;
	}

	/** @return the owner of the undoable operations of the active part (an editor of the designer), or null */
	protected IPropUndoRedo getUndoRedo() {
		if (part == null) {
			IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			part = w != null && w.getActivePage() != null ? w.getActivePage().getActivePart() : null;
		}
		return part instanceof IPropUndoRedo u ? u : part != null ? part.getAdapter(IPropUndoRedo.class) : null;
	}
}
