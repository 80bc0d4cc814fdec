/*
 * Holds at most one process-wide JobRescheduler, created by start and cleared by stop, that
 * listens to Eclipse job manager events. aboutToRun filters each starting job and records the ones
 * it sends to sleep, and done drops finished jobs from both sets. stop unregisters the listener
 * and then releases the recorded jobs on a background thread. A job escapes pausing only if
 * addExceptionJob runs before its aboutToRun event.
 */
package com.zaltenex;

import com.galvedor.ILog;
import com.galvedor.virtual.VirtualThreads;

import java.util.HashSet;
import java.util.LinkedHashSet;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;

// Pauses non-user jobs (build jobs only, when so configured) that are about to run,
// unless they were registered as exception jobs. When the rescheduler is stopped,
// all paused jobs are woken up again.

public class JobRescheduler implements IJobChangeListener
{
	public static void initialize()
	{
		if (Startup.isStartingUp())
		{
			// Startup mode always restricts pausing to build jobs.
			start("Startup", true);
		}
	}

	public static boolean start(final String label, final boolean build_jobs_only)
	{
		// Registers a single rescheduler instance as job change listener.

		final IJobManager manager = Job.getJobManager();

		// Registering the listener inside the class lock keeps concurrent calls from adding two
		// listeners.
		synchronized (JobRescheduler.class)
		{
			if (instance != null)
			{
				return (false);
			}

			final JobRescheduler rescheduller = new JobRescheduler(label, build_jobs_only);

			manager.addJobChangeListener(rescheduller);

			instance = rescheduller;
		}

		ILog.INFO(JobRescheduler.class, label + " job rescheduler started");

		return true;
	}

	public static boolean isRunning()
	{
		synchronized (JobRescheduler.class)
		{
			return (instance != null);
		}
	}

	public static boolean stop()
	{
		final JobRescheduler rescheduller;

		// Only instance is cleared under the lock; unregistering and releasing happen outside it.
		synchronized (JobRescheduler.class)
		{
			rescheduller = instance;

			if (rescheduller == null)
			{
				return false;
			}

			instance = null;
		}

		final IJobManager manager = Job.getJobManager();

		manager.removeJobChangeListener(rescheduller);

		rescheduller.releasePausedJobs();

		return (true);
	}

	private static JobRescheduler instance;

	////////////////////////////////////////////////////////////////////////////

	public static JobRescheduler getRunnningInstance()
	{
		return (instance);
	}

	////////////////////////////////////////////////////////////////////////////

	private final String name;

	private final HashSet<Job> exceptionJobs = new HashSet<Job>();
	/**
	 * Insertion-ordered so jobs are woken in the order they were last paused.
	 */
	private final LinkedHashSet<Job> pausedJobs = new LinkedHashSet<Job>();
	private final boolean buildJobsOnly;

	/**
	 * Set once by releasePausedJobs so aboutToRun events that still arrive after stop pause
	 * nothing more.
	 */
	private boolean stopped;

	////////////////////////////////////////////////////////////////////////////

	private JobRescheduler(final String name, final boolean build_jobs_only)
	{
		this.name = name;
		this.buildJobsOnly = build_jobs_only;
	}

	public synchronized void addExceptionJob(final Job job)
	{
		synchronized (exceptionJobs)
		{
			exceptionJobs.add(job);
		}
	}

	private void releasePausedJobs()
	{
		synchronized (exceptionJobs)
		{
			exceptionJobs.clear();
		}

		final Job[] jobs;

		synchronized (this)
		{
			stopped = true;

			if (pausedJobs.isEmpty())
			{
				ILog.INFO(JobRescheduler.class, this.name + " job rescheduler stopped");

				return;
			}

			// A snapshot is taken so logging and waking run without holding this monitor.
			jobs = pausedJobs.toArray(new Job[pausedJobs.size()]);

			pausedJobs.clear();
		}

		final StringBuilder oss_trace = new StringBuilder(this.name + " job rescheduler stopped, releasing job");

		if (jobs.length > 1)
		{
			oss_trace.append('s');
		}

		// Despite its name, this flag is false only before the first job, so a comma precedes each
		// later name, giving for jobs A and B: releasing jobs 'A', 'B'.
		boolean first = false;

		for (final Job job : jobs)
		{
			if (first)
			{
				oss_trace.append(',');
			}
			else
			{
				first = true;
			}

			oss_trace.append(" '").append(job.getName()).append('\'');
		}

		ILog.INFO(JobRescheduler.class, oss_trace.toString());

		// Waking runs on its own thread, and each job is rescheduled after a 100 ms delay.
		VirtualThreads.startThread(() ->
		{
			for (final Job job : jobs)
			{
				job.wakeUp(100); // wait 100millis before rescheduling it
			}
		}, "Releasing jobs");
	}

	@Override
	public synchronized void aboutToRun(final IJobChangeEvent event)
	{
		final Job job = event.getJob();

		synchronized (exceptionJobs)
		{
			if ((stopped) || (job.isUser()) || (exceptionJobs.contains(job)))
			{
				return;
			}
		}

		if (buildJobsOnly)
		{
			if ((!job.belongsTo(ResourcesPlugin.FAMILY_AUTO_BUILD)) && (!job.belongsTo(ResourcesPlugin.FAMILY_MANUAL_BUILD)))
			{
				return;
			}
		}

		final boolean paused;

		// remove-then-add moves a repeatedly paused job to the end and reports whether it was
		// already paused, so the message below is logged only on its first pause.
		synchronized (pausedJobs)
		{
			paused = pausedJobs.remove(job);

			pausedJobs.add(job);
		}

		job.sleep();

		if (!paused)
		{
			ILog.INFO(JobRescheduler.class, this.name + " job rescheduler: '" + job.getName() + "' is paused");
		}
	}

	@Override
	public void awake(final IJobChangeEvent event)
	{
	}

	@Override
	public synchronized void done(final IJobChangeEvent event)
	{
		final Job job = event.getJob();

		synchronized (exceptionJobs)
		{
			// Finished jobs are dropped from both sets so neither keeps jobs that no longer run.
			exceptionJobs.remove(job);
		}

		synchronized (pausedJobs)
		{
			pausedJobs.remove(job);
		}
	}

	@Override
	public void running(final IJobChangeEvent event)
	{
	}

	@Override
	public void scheduled(final IJobChangeEvent event)
	{
	}

	@Override
	public void sleeping(final IJobChangeEvent event)
	{
	}

}
