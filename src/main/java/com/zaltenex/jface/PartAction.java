package com.zaltenex.jface;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;

/**
 * An action of a part (an editor, a view or a property row), run by the code given with
 * {@link #with(Runnable)} or by an overriding {@link #run()}.
 */
public class PartAction extends Action {
	private final Object part;
	private Runnable runnable;

	/**
	 * @param part the owner: an {@link IWorkbenchPart}, a Control or another object
	 */
	public PartAction(Object part, String text) {
		super(text);
		this.part = part;
	}

	/**
	 * @param style an {@link org.eclipse.jface.action.IAction} style, e.g. AS_CHECK_BOX
	 */
	public PartAction(Object part, String text, int style) {
		super(text, style);
		this.part = part;
	}

	public PartAction(Object part, String text, ImageDescriptor image) {
		super(text, image);
		this.part = part;
	}

	public PartAction(Object part, String text, ImageDescriptor image, int style) {
		super(text, style);
		this.part = part;
		setImageDescriptor(image);
	}

	public PartAction(Object part, String text, String toolTip, ImageDescriptor image) {
		this(part, text, image);
		setToolTipText(toolTip);
	}

	public PartAction(Object part, String text, String toolTip, ImageDescriptor image, ImageDescriptor disabledImage) {
		this(part, text, toolTip, image);
		setDisabledImageDescriptor(disabledImage);
	}

	/**
	 * @param runnable the code run by the action
	 * @return this action
	 */
	public PartAction with(Runnable runnable) {
		this.runnable = runnable;
		return this;
	}

	@Override
	public void run() {
		if (runnable != null)
			runnable.run();
	}

	/** @return the shell of the owner, else the active shell */
	public Shell getShell() {
		if (part instanceof IWorkbenchPart wp && wp.getSite() != null)
			return wp.getSite().getShell();
		if (part instanceof Control c && !c.isDisposed())
			return c.getShell();
		return Display.getDefault().getActiveShell();
	}
}
