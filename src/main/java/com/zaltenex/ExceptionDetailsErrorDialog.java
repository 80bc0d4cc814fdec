package com.zaltenex;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * An error dialog whose details also list the exceptions of the status, with their causes and stack
 * traces.
 */
public class ExceptionDetailsErrorDialog extends ErrorDialog {

	public ExceptionDetailsErrorDialog(Shell parentShell, String dialogTitle, String message, IStatus status, int displayMask) {
		super(parentShell, dialogTitle, message, withExceptionDetails(status), displayMask);
	}

	/**
	 * Open the dialog when the severity of the status is one of the mask.
	 *
	 * @param message the message, null for the message of the status
	 * @return the code of the button pressed, OK when the dialog is not shown
	 */
	public static int openError(Shell parent, String dialogTitle, String message, IStatus status, int displayMask) {
		return new ExceptionDetailsErrorDialog(parent, dialogTitle, message, status, displayMask).open();
	}

	/** @return the status with a child for each exception and each line of its stack trace */
	static IStatus withExceptionDetails(IStatus status) {
		if (status.getException() == null && !status.isMultiStatus())
			return status;
		MultiStatus m = new MultiStatus(status.getPlugin(), status.getCode(), status.getMessage(), status.getException());
		for (IStatus child : status.getChildren())
			m.add(withExceptionDetails(child));
		Throwable t = status.getException();
		for (int depth = 0; t != null && depth < 10; t = t.getCause(), depth++) {
			m.add(new Status(status.getSeverity(), status.getPlugin(), (depth > 0 ? "Caused by: " : "") + t));
			for (StackTraceElement e : t.getStackTrace())
				m.add(new Status(status.getSeverity(), status.getPlugin(), "    at " + e));
		}
		return m.getChildren().length > 0 ? m : status;
	}
}
