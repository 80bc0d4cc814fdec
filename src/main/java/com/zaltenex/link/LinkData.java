package com.zaltenex.link;

import com.zaltenex.Activator;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.panel.prop.ILinkCapable;
import com.galvedor.ILog;
import com.galvedor.prop.PropException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Shell;

/**
 * The elements to link (dragged or copied) and the target they are linked to. The target decides
 * whether it can take them ({@link ILinkCapable#isLinkCapable(LinkData)}) and gives the operations
 * that make the links ({@link ILinkCapable#getLinkOperations(LinkData)}).
 */
public class LinkData {
	private final IAdaptable target;
	private final ArrayList<ILinkCapable> links;

	public LinkData(IAdaptable target, ArrayList<ILinkCapable> links) {
		this.target = target;
		this.links = links;
	}

	public IAdaptable getTarget() {
		return target;
	}

	/** @return the elements to link */
	public List<ILinkCapable> getLinkCapables() {
		return links;
	}

	/**
	 * Link the elements to the target as one undoable operation.
	 *
	 * @param execute   false to only tell whether the link can be made
	 * @param shell     the shell for the operation and the messages
	 * @param showError true to show a reason why the link cannot be made
	 * @return OK when the link can be (and was) made, else the reason
	 */
	public IStatus doLink(boolean execute, Shell shell, boolean showError) {
		IStatus status = link(execute, shell);
		if (!status.isOK() && execute && showError)
			Activator.openError(shell, "Link", status);
		return status;
	}

	private IStatus link(boolean execute, Shell shell) {
		ILinkCapable comp = target instanceof ILinkCapable c ? c : target != null ? target.getAdapter(ILinkCapable.class) : null;
		if (comp == null || links.isEmpty())
			return Activator.createErrorStatus("Nothing to link");
		IStatus capable = comp.isLinkCapable(this);
		if (capable != null && !capable.isOK())
			return capable;
		Collection<ILinkOperation> operations = comp.getLinkOperations(this);
		if (operations == null || operations.isEmpty())
			return Activator.createErrorStatus("The elements cannot be linked here");
		if (!execute)
			return Status.OK_STATUS;
		StringBuilder label = new StringBuilder();
		ComplexOperation op = new ComplexOperation("Link", null, null);
		try {
			for (ILinkOperation lo : operations) {
				lo.link(op);
				if (label.length() == 0)
					label.append(lo.getLabel());
			}
		} catch (PropException e) {
			ILog.SEVERE(LinkData.class, "Link failed", e);
			return Activator.createErrorStatus("Link failed: " + e.getMessage(), e);
		}
		if (!op.hasPerformedAnOperation())
			return Status.OK_STATUS;
		op.setLabel(label.length() > 0 ? label.toString() : "Link");
		String error = PropHelper.executeOperation(shell, op);
		return error == null ? Status.OK_STATUS : Activator.createErrorStatus(error);
	}
}
