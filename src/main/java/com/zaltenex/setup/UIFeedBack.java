package com.zaltenex.setup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Feedback for work done on another thread: the UI thread keeps dispatching events while the work
 * runs, a progress dialog shows up when the work takes longer than the delay, and the work reports
 * its progress and its result (the return code) here. Cancel ends the wait with the cancel value.
 *
 * @param <T> the type of the return code
 */
public class UIFeedBack<T> {
	private final Shell parent;
	private final Display display;
	private final T cancelValue;
	private volatile T returnCode;
	private volatile boolean canceled, done;
	private volatile String message = "";
	private int delaySeconds;
	private String title = "";
	private Shell shell;
	private Label messageLabel;

	/**
	 * @param parent the shell the dialog belongs to (null for none)
	 * @param cancelValue the return code when the user cancels
	 */
	public UIFeedBack(Shell parent, T cancelValue) {
		this.parent = parent;
		this.cancelValue = cancelValue;
		display = parent != null ? parent.getDisplay() : Display.getDefault();
	}

	/** Sets up the dialog: it shows when the work still runs after delaySeconds. */
	public void createDialog(int delaySeconds, String title, String message) {
		this.delaySeconds = delaySeconds;
		this.title = title;
		this.message = message;
	}

	/**
	 * Starts the work and waits for it to end, or for the user to cancel.
	 * @return the return code the work set (null when it set none), or the cancel value
	 */
	public T processDialogBlocked(Thread worker) {
		worker.start();
		if (Display.getCurrent() != display) {
			try {
				worker.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return cancelValue;
			}
			return returnCode;
		}
		long showAt = System.currentTimeMillis() + delaySeconds * 1000L;
		// Wakes the event loop regularly, so the end of the work is seen without an event.
		Runnable tick = new Runnable() {
			@Override
			public void run() {
				if (worker.isAlive() && !canceled)
					display.timerExec(100, this);
			}
		};
		display.timerExec(100, tick);
		while (worker.isAlive() && !canceled && !display.isDisposed()) {
			if (shell == null && !done && System.currentTimeMillis() >= showAt)
				open();
			if (!display.readAndDispatch())
				display.sleep();
		}
		close();
		return canceled ? cancelValue : returnCode;
	}

	private void open() {
		shell = new Shell(parent, SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
		shell.setText(title);
		shell.setLayout(new GridLayout(1, false));
		messageLabel = new Label(shell, SWT.WRAP);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.widthHint = 400;
		messageLabel.setLayoutData(gd);
		messageLabel.setText(message);
		new ProgressBar(shell, SWT.INDETERMINATE).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button cancel = new Button(shell, SWT.PUSH);
		cancel.setText("Cancel");
		cancel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		cancel.addListener(SWT.Selection, e -> cancel());
		shell.addListener(SWT.Close, e -> {
			e.doit = false;
			cancel();
		});
		Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		Rectangle area = parent != null ? parent.getBounds() : display.getPrimaryMonitor().getClientArea();
		shell.setBounds(area.x + (area.width - size.x) / 2, area.y + (area.height - size.y) / 2, size.x, size.y);
		shell.open();
	}

	private void cancel() {
		canceled = true;
		display.wake();
	}

	private void close() {
		if (shell != null && !shell.isDisposed())
			shell.dispose();
		shell = null;
	}

	/** Shows the step the work is at; may be called on any thread. */
	public void updateFeedBack(String message) {
		this.message = message;
		if (!display.isDisposed())
			display.asyncExec(() -> {
				if (messageLabel != null && !messageLabel.isDisposed()) {
					messageLabel.setText(this.message);
					messageLabel.getShell().layout(true);
				}
			});
	}

	/** Sets the result of the work (by convention null for success). */
	public void setReturnCode(T returnCode) {
		this.returnCode = returnCode;
	}

	public T getReturnCode() {
		return returnCode;
	}

	/** The work is done: the dialog closes. May be called on any thread. */
	public void dispose() {
		done = true;
		if (Display.getCurrent() == display)
			close();
		else if (!display.isDisposed())
			display.asyncExec(this::close);
		if (!display.isDisposed())
			display.wake();
	}
}
