package com.zaltenex.java;

import com.galvedor.ILog;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Whether the designer's module models are in step with the workspace. It runs while module
 * projects are loaded (start/stop). Builds and changes of module files put it out of step
 * (inhibited); it returns in step once no build or change has been seen for a quiet period.
 */
public final class SyncState {
	/** The states. */
	enum State {
		STOPPED, SYNCED, INHIBITED
	}

	/** The quiet period in ms after the last build or change. */
	static final long QUIET=1500;

	private static State state=State.STOPPED;
	private static final Job settle=new Job("Designer synchronization") {
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			synchronized (SyncState.class) {
				if (state==State.INHIBITED) set(State.SYNCED);
			}
			return Status.OK_STATUS;
		}
	};

	static {
		settle.setSystem(true);
	}

	private SyncState() {
	}

	/** Module projects are loaded: start in step. */
	public static synchronized void start() {
		if (state==State.STOPPED) set(State.SYNCED);
	}

	/** No module project is loaded any more, or the plug-in stops. */
	public static synchronized void stop() {
		settle.cancel();
		set(State.STOPPED);
	}

	/** A build started. */
	public static void buildStarted() {
		enterInhibitState();
	}

	/** The workspace changed (a module file, the class path ...). */
	public static synchronized void enterInhibitState() {
		if (state==State.STOPPED) return;
		set(State.INHIBITED);
		settle.cancel();
		settle.schedule(QUIET);
	}

	private static void set(State s) {
		if (s==state) return;
		ILog.FINEST(SyncState.class,"Designer synchronization: "+state+" -> "+s);
		state=s;
	}
}
