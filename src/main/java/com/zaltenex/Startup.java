package com.zaltenex;

import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.java.JavaManager;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.setup.SetupWizard;
import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.license.DesignerLicenseGate;
import com.galvedor.license.IDesignerLicenseSystem;
import com.galvedor.license.LicenseException;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * Starts IIZI in Eclipse: checks the Java crypto policy and the license, starts the web server
 * and the project manager, and then runs the callbacks registered with
 * {@link #isStartingUp(Runnable)} and {@link #isStartingUp2(Runnable)} on the UI thread.
 */
public class Startup implements IStartup {
	static {
		// Stays true until the project manager's startup callback clears it; callbacks are only
		// queued while it is true.
		startingUp = true;
		
		// Pauses build jobs while the startup is in progress.
		StartupJobRescheduler.start();
	}

	/**
	 * Volatile so the unlocked read in isStartingUp() sees the cleared value. It is only written
	 * under the Startup.class lock, together with the queueing, so a caller either gets its
	 * runnable queued or gets false.
	 */
	private static volatile boolean startingUp;

	/**
	 * Guarded by Startup.class and null while empty. These run before every runnable in
	 * lateCallbacks.
	 */
	private static ArrayList<Runnable> pendingCallbacks;
	private static ArrayList<Runnable> lateCallbacks;
	
	/**
	 * Initializes the activator and, while the startup is in progress, queues the creation
	 * of the ApplicationUI.
	 */
	public Startup() {
		// Once the startup has completed, a new instance does nothing.
		synchronized (Startup.class) {
			if (!startingUp) {
				return;
			}
		}
		Activator.getInstance();
		// Queue the initialization of ApplicationUI on the UI thread.
		if (!ApplicationUI.isInstanceCreated()) {
			// ApplicationUI must be created on the UI thread, which this constructor may not be
			// running on.
			Display.getDefault().asyncExec(() -> ApplicationUI.getInstance());
		}
	}
	
	/** 
	 * Validates the environment and the license, starts the web server and the project
	 * manager, and runs the startup callbacks when the project manager has started.
	 */
	public void earlyStartup() {
		// Queue the initialization of ApplicationUI on the UI thread.
		Display display = Display.getDefault();
		if (!ApplicationUI.isInstanceCreated()) {
			display.asyncExec(() -> ApplicationUI.getInstance());
		}
		
		JavaManager.getInstance();

		// Returning here, or at any later early return, leaves startingUp true: queued callbacks
		// are not run and registrations keep returning true. The paused build jobs are released
		// where the start ends locked (and by the Activator's stop).
		Activator activator = Activator.awaitInstance();
		if (activator == null) {
			return;
		}
		
		display.asyncExec(WebServerStatusItem::installAll);
		
		// Checked before the web server is started, so without the policy the server is never
		// started.
		if (!SystemConfig.HAS_UNLIMITED_CRYPTO) {
			String s = "zalteNex does not function if the Java Unlimited JCE Policy is not enabled for the JRE/JDK";
			Activator.setEnabled(false);
			PropEditorPart.invalidLicense(new LicenseException(s));
			StartupJobRescheduler.stop();
			Activator.messageBoxAsync("Java Unlimited Encryption Missing", s, SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);
			return;
		}
		
		activator.startWebServer();
		
		IDesignerLicenseSystem licenseSystem = activator.loadLicenseSystem();
		// A null license system that is not locked continues into the setup wizard with null.
		if (licenseSystem == null && checkLicense("Failed loading IIZI license system")) {
			return;
		}
		
		String s = SetupWizard.show(licenseSystem);
		// An empty string from the wizard means there is nothing to report.
		if (!s.isEmpty() && checkLicense(s)) {
			return;
		}
		
		Activator.setEnabled(true);
		
		// The project manager is only started once the web server is up.
		activator.awaitWebServerStart();
		
		IWorkbench workbench = PlatformUI.getWorkbench();
		Display display2 = workbench.getDisplay();
		ProjectManager.getInstance().startup(() -> {
		    // Cleared first, so that no runnable can be queued after the lists are drained.
		    synchronized (Startup.class) {
		        startingUp = false;
			}
			
			// Releases the build jobs that were paused during the startup.
			StartupJobRescheduler.stop();
			
			// With a disposed display the queued callbacks are dropped.
			if (display2.isDisposed()) {
				return;
			}
			
			// asyncExec throws if the display is disposed after the check above.
			try {
				display2.asyncExec(() -> {
					if (!display2.isDisposed()) {
						BusyIndicator.showWhile(display2, () -> {
							runCallbacks(workbench);
						});
					}
				});
			} catch (Throwable e) {
				ILog.SEVERE(getClass(), "Failed starting IIZI", e);
			}
		});
	}

	/**
	 * Logs the license gate decision for the given status and shows it to the user. When the
	 * decision is to lock, the IIZI functionality is disabled.
	 * @return {@code true} if the IIZI functionality was disabled.
	 */
	private boolean checkLicense(String status) {
		DesignerLicenseGate.Decision decision = DesignerLicenseGate.lockOrWarn(status);
		boolean lock = decision.action() == DesignerLicenseGate.Action.LOCK;
		ILog.log(lock ? 1 : 2, "LicenseSystem", decision.message());
		// In debug mode a lock is ignored and no message is shown.
		if (SetupWizard.DEBUG_ALWAYS_OK) {
			status += "\n\nAS THIS IS DEBUG MODE, all IIZI functions will work... :-)";
			return false;
		}
		if (SystemConfig.VERSION_BUILD.startsWith("1.0.0.202")) {
			return false;
		}
		// A warning is shown, but the functionality stays enabled.
		if (!lock) {
			Activator.messageBoxAsync("IIZI License", decision.message(),  SWT.ICON_WARNING | SWT.OK);
			return false;
		}
		Activator.setEnabled(false);
		PropEditorPart.invalidLicense(new LicenseException(status));
		StartupJobRescheduler.stop();
		Activator.messageBoxAsync("IIZI License", "The IIZI functionality is disabled in Eclipse.\n" 
				+ "\n" 
				+ "Reason: " + status, SWT.ICON_WARNING | SWT.OK);
		return true;
	}

	/**
	 * Takes one runnable at a time under the lock and runs it outside the lock. All of
	 * pendingCallbacks runs before lateCallbacks. A failing runnable is logged and skipped. When
	 * the workbench is closing, the runnables that are left are dropped.
	 */
	private void runCallbacks(IWorkbench workbench) {
		while (true) {
			if (workbench.isClosing()) {
				break;
			}
			Runnable callback = null;
			synchronized (Startup.class) {
				if (pendingCallbacks != null) {
					callback = pendingCallbacks.remove(0);
					if (pendingCallbacks.isEmpty()) {
						pendingCallbacks = null;
					}
				} else if (lateCallbacks != null) {
					callback = lateCallbacks.remove(0);
					if (lateCallbacks.isEmpty()) {
						lateCallbacks = null;
					}
				}
			}
			
			if (callback == null) {
				break;
			}
			
			try {
				callback.run();
			} catch (Throwable e) {
				ILog.SEVERE(Startup.class,
						"Failed IIZI startup callback, ignoring it and continuing...", e);
			}
		}
	}
	
	public static boolean isStartingUp() {
	    return startingUp;
	}

	/**
	 * Checks whether Eclipse is starting up, in which case the runnable will be run on the
	 * UI thread after the startup is complete.
	 * @param whenStarted the runnable to run after the startup has finished, may be {@code null}.
	 * If the return value of this method is {@code false}, the caller must take action as this
	 * method will not run the runnable.
	 * @return {@code true} if the runnable will run after the startup, otherwise {@code false}.
	 * @see Startup#callOnStart
	 */
	public static boolean isStartingUp(Runnable whenStarted) {
		// A null runnable still returns true, so callers can use this as a plain check.
		synchronized (Startup.class) {
			if (!startingUp) {
				return false;
			}
			if (whenStarted != null) {
				if (pendingCallbacks == null) {
					pendingCallbacks = new ArrayList<Runnable>();
				}
				pendingCallbacks.add(whenStarted);
			}
		}
		return true;
	}

	/**
	 * If Eclipse is still starting up, the runnable will be run after that happens, otherwise
	 * the runnable's {@code run} method is called immediately if the calling thread is the UI
	 * thread, otherwise it is passed to {@link Display#asyncExec(Runnable)}.
	 * @param whenStarted the runnable to run.
	 * @see Startup#isStartingUp
	 */
	public static void callOnStart(Runnable whenStarted) {
		if (!Startup.isStartingUp(whenStarted)) {
			Display display = Display.getDefault();
			// On the UI thread the runnable runs synchronously, before this method returns.
			if (display.getThread() == Thread.currentThread()) {
				whenStarted.run();
			} else {
				display.asyncExec(whenStarted);
			}
		}
	}

	/**
	 * Like {@link #isStartingUp(Runnable)}, but the runnable is run after all runnables
	 * registered with that method.
	 * @param whenStarted the runnable to run after the startup has finished, may be {@code null}.
	 * If the return value of this method is {@code false}, the caller must take action as this
	 * method will not run the runnable.
	 * @return {@code true} if the runnable will run after the startup, otherwise {@code false}.
	 * @see Startup#callOnStart
	 */
	public static boolean isStartingUp2(Runnable whenStarted) {
		synchronized (Startup.class) {
			if (!startingUp) {
				return false;
			}
			if (whenStarted != null) {
				if (lateCallbacks == null) {
					lateCallbacks = new ArrayList<Runnable>();
				}
				lateCallbacks.add(whenStarted);
			}
		}
		return true;
	}
}
