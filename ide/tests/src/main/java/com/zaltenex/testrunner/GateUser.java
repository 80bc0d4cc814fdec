package com.zaltenex.testrunner;

import com.zaltenex.Activator;
import com.zaltenex.setup.SetupWizard;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * The user at the licence gate of a normal start (session "gate"). With the refusing licence-server stand-in the
 * gate opens the "Getting Started" setup wizard; this user cancels it, confirms the cancel, and closes the message
 * that the designer is disabled (a native message box: Escape), as a person would. The harness waits for it.
 */
final class GateUser {
	private static final long TIMEOUT_MS = Long.getLong("tests.gateTimeoutSeconds", 90) * 1000;

	private final CountDownLatch done = new CountDownLatch(1);
	private volatile String failure = "the licence gate did not end";

	static GateUser start() {
		GateUser user = new GateUser();
		Thread thread = new Thread(user::run, "licence-gate-user");
		thread.setDaemon(true);
		thread.start();
		return user;
	}

	/** @return null once the gate has ended as expected, else what went wrong */
	String await() throws InterruptedException {
		return done.await(TIMEOUT_MS + 5000, TimeUnit.MILLISECONDS) ? failure : "the licence gate user hangs";
	}

	private void run() {
		long deadline = System.currentTimeMillis() + TIMEOUT_MS;
		try {
			while (!PlatformUI.isWorkbenchRunning()) {
				pause(deadline, "the workbench to run");
			}
			Display display = PlatformUI.getWorkbench().getDisplay();
			Shell wizard = awaitShell(display, deadline, "the setup wizard", s -> s.getData() instanceof WizardDialog d
					&& d.getCurrentPage() != null && d.getCurrentPage().getWizard() instanceof SetupWizard);
			Report.log("licence gate: '" + text(display, wizard) + "' shows after " + Report.uptime() + "; pressing Cancel");
			press(display, wizard, IDialogConstants.CANCEL_LABEL);
			Shell confirm = awaitShell(display, deadline, "the cancel confirmation", s -> "Confirm Cancel".equals(s.getText()));
			Report.log("licence gate: '" + text(display, confirm) + "'; pressing OK");
			press(display, confirm, IDialogConstants.OK_LABEL);
			while (Activator.isStartingUp()) {
				pause(deadline, "the gate's decision");
			}
			// the native message box "IIZI License" that the start opens on the UI thread once the gate has locked
			while (!inMessageBox(display)) {
				pause(deadline, "the message that the designer is disabled");
			}
			while (inMessageBox(display)) {
				Report.log("licence gate: closing the message box with Escape");
				display.asyncExec(() -> {
					for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
						Event key = new Event();
						key.type = type;
						key.keyCode = SWT.ESC;
						key.character = SWT.ESC;
						display.post(key);
					}
				});
				for (int i = 0; i < 5 && inMessageBox(display); i++) {
					pause(deadline, "the message box to close");
				}
			}
			failure = null;
		} catch (Exception e) {
			failure = e.getMessage();
		} finally {
			done.countDown();
		}
	}

	private static void pause(long deadline, String what) throws Exception {
		if (System.currentTimeMillis() > deadline) {
			throw new IllegalStateException("timed out waiting for " + what);
		}
		Thread.sleep(200);
	}

	/** A visible shell that matches, looked for on the UI thread (which runs the dialogs' event loops). */
	private static Shell awaitShell(Display display, long deadline, String what, Predicate<Shell> match) throws Exception {
		AtomicReference<Shell> found = new AtomicReference<>();
		while (found.get() == null) {
			pause(deadline, what);
			display.syncExec(() -> {
				for (Shell shell : display.getShells()) {
					if (!shell.isDisposed() && shell.isVisible() && match.test(shell)) {
						found.set(shell);
					}
				}
			});
		}
		return found.get();
	}

	private static String text(Display display, Shell shell) {
		AtomicReference<String> text = new AtomicReference<>();
		display.syncExec(() -> text.set(shell.getText()));
		return text.get();
	}

	/** A click on the button with that label; asynchronous, since the click may open a dialog of its own. */
	private static void press(Display display, Shell shell, String label) {
		display.asyncExec(() -> {
			Button button = find(shell, label.replace("&", ""));
			if (button == null) {
				Report.log("licence gate: no button '" + label + "' in '" + shell.getText() + "'");
			} else {
				button.notifyListeners(SWT.Selection, new Event());
			}
		});
	}

	private static Button find(Composite parent, String label) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Button b && label.equals(b.getText().replace("&", "")) && b.isEnabled()) {
				return b;
			}
			if (child instanceof Composite c) {
				Button b = find(c, label);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	/** Whether the UI thread is in a native message box's event loop (SWT lists no shell for it). */
	private static boolean inMessageBox(Display display) {
		for (StackTraceElement e : display.getThread().getStackTrace()) {
			if (e.getClassName().equals("org.eclipse.swt.widgets.MessageBox") && e.getMethodName().equals("open")) {
				return true;
			}
		}
		return false;
	}
}
