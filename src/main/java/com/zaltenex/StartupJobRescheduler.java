package com.zaltenex;

import com.galvedor.ILog;
import com.galvedor.virtual.VirtualThreads;

import java.util.HashSet;
import java.util.LinkedHashSet;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;

/**
 * <p>Pauses the automatic and manual workspace build jobs that are about to run while
 * Eclipse is starting up, so that the startup is not slowed down by them.</p>
 * <p>User jobs and jobs registered with {@link #addExceptionJob(Job)} are never paused.
 * When the startup has completed, the paused jobs are woken up again.</p>
 */
public class StartupJobRescheduler implements IJobChangeListener {
	/**
	 * Volatile for the unlocked read in getRunnningInstance(). It is written only under the class
	 * lock.
	 */
	private static volatile StartupJobRescheduler instance;
	private final HashSet<Job> exceptionJobs = new HashSet<>();
	private final LinkedHashSet<Job> pausedJobs = new LinkedHashSet<>();
	private boolean stopped;
	
	/**
	 * Start the rescheduler if Eclipse is starting up.
	 */
	static void start() {
		// Outside the startup no listener is installed and no job is ever paused.
		if (Startup.isStartingUp()) {
			synchronized (StartupJobRescheduler.class) {
				if (instance != null) {
					return;
				}
				instance = new StartupJobRescheduler();
			}
			ILog.INFO(StartupJobRescheduler.class, "Startup job rescheduler started");
		}
	}
	
	public static StartupJobRescheduler getRunnningInstance() {
		return instance;
	}
	
	/**
	 * Stop the rescheduler, releasing any paused (build) jobs.
	 */
	static void stop() {
		StartupJobRescheduler runningInstance;
		synchronized (StartupJobRescheduler.class) {
			runningInstance = instance;
			if (runningInstance == null) {
				return;
			}
			// Cleared under the lock, so only one caller of stop() releases the jobs.
			instance = null;
		}
		runningInstance.releaseJobs();
	}
	
	private StartupJobRescheduler() {
		// From here on, every job in the job manager passes through aboutToRun.
		Job.getJobManager().addJobChangeListener(this);
	}
	
	/**
	 * Register a job that should never be paused.
	 */
	public void addExceptionJob(Job job) {
		synchronized (exceptionJobs) {
			exceptionJobs.add(job);
		}
	}

	private void releaseJobs() {
		// Removed first, so that no new job is paused while the paused ones are being collected.
		Job.getJobManager().removeJobChangeListener(this);
		synchronized (exceptionJobs) {
			exceptionJobs.clear();
		}
		Job[] pausedJobs2;
		synchronized (pausedJobs) {
			stopped = true;
			if (pausedJobs.isEmpty()) {
				ILog.INFO(StartupJobRescheduler.class,
				        "Startup job rescheduler stopped");
				return;
			}
			// The jobs are copied and cleared under the lock; they are woken up outside it.
			pausedJobs2 = pausedJobs.toArray(new Job[pausedJobs.size()]);
			pausedJobs.clear();
		}
		StringBuilder s = new StringBuilder("Startup job rescheduler stopped, releasing job");
		if (pausedJobs2.length > 1) {
			s.append('s');
		}
		s.append(':');
		boolean first = false;
		for (Job job : pausedJobs2) {
			if (first) {
				s.append(',');
			} else {
				first = true;
			}
			s.append(" \"").append(job.getName()).append('"');
		}
		ILog.INFO(StartupJobRescheduler.class, s.toString());
		
		// Wakes each job with a 100 ms delay, on its own thread, off the caller's thread.
		VirtualThreads.getVirtualThreads().startThread(() -> {
			for (Job job : pausedJobs2) {
				job.wakeUp(100L);
			};
		}, "Releasing jobs");
	}
	
	public void aboutToRun(IJobChangeEvent event) {
		Job job = event.getJob();
		synchronized (exceptionJobs) {
			// User jobs and exception jobs are never paused, and nothing is paused once stopped.
			if (stopped || job.isUser() || exceptionJobs.contains(job)) {
				return;
			}
		}
		if (!job.belongsTo(ResourcesPlugin.FAMILY_AUTO_BUILD)
				&& !job.belongsTo(ResourcesPlugin.FAMILY_MANUAL_BUILD)) {
			return;
		}
		boolean registered;
		synchronized (pausedJobs) {
			if (stopped) {
				return;
			}
			// Removing and re-adding moves the job to the end of the release order. registered is
			// true when the job was already paused, so the pause is logged only once per job.
			registered = pausedJobs.remove(job);
			pausedJobs.add(job);
			job.sleep();
		}
		if (!registered) {
			ILog.INFO(StartupJobRescheduler.class,
					"Startup job rescheduler: \"" + job.getName() + "\" is paused");
		}
	}
	
	public void awake(IJobChangeEvent event) {
	}

	/**
	 * A finished job is dropped from both sets, so it is not woken up later.
	 */
	public void done(IJobChangeEvent event) {
		Job job = event.getJob();
		synchronized (exceptionJobs) {
			exceptionJobs.remove(job);
		}
		synchronized (pausedJobs) {
			pausedJobs.remove(job);
		}
	}

	public void running(IJobChangeEvent event) {
	}

	public void scheduled(IJobChangeEvent event) {
	}

	public void sleeping(IJobChangeEvent event) {
	}
}
