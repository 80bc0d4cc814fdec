/*
 * A user-visible background job that runs a given builder on one project and then refreshes the
 * project's resources so the built files appear in the workspace. Nine of ten progress units go to
 * the build and one to the refresh. The project is the job's scheduling rule, so jobs that lock
 * the project or its resources wait for it. A build exception becomes an error status, while a
 * failed refresh is only logged.
 */
package com.zaltenex.run;

import com.zaltenex.Activator;
import com.galvedor.ILog;
import com.galvedor.run.RuntimeBuilderSettings;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Runs the iiziRun Builder on a project in the background, then refreshes the project so that the built files show.
 */
public class EditorRuntimeBuilderJob extends Job
{
	private final IProject project;
	private final RuntimeBuilderSettings settings;
	private final IRuntimeBuilder runtimeBuilder;

	public EditorRuntimeBuilderJob(IProject project, RuntimeBuilderSettings settings, IRuntimeBuilder runtimeBuilder)
	{
		super("iiziRun Builder: " + project.getName());
		this.project = project;
		this.settings = settings;
		this.runtimeBuilder = runtimeBuilder;
		// Marks the job as user-started, so Eclipse shows its progress to the user.
		setUser(true);
		// Holding the project as the rule keeps other workspace jobs on the project from running
		// alongside the build.
		setRule(project);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor)
	{
		SubMonitor sub = SubMonitor.convert(monitor, 10);
		IStatus status;
		try {
			status = runtimeBuilder.build(project, settings, sub.split(9));
		}
		catch (RuntimeException e) {
			status = new Status(IStatus.ERROR, Activator.PLUGIN_ID, "The iiziRun Builder failed on " + project.getName(), e);
		}
		// A builder that returns null counts as a success.
		if (status == null)
			status = Status.OK_STATUS;
		try {
			// The refresh runs even after a failed build, so any partial output becomes visible.
			project.refreshLocal(IResource.DEPTH_INFINITE, sub.split(1));
		}
		catch (CoreException e) {
			ILog.WARNING(EditorRuntimeBuilderJob.class, "Refresh of " + project.getName() + " after the build failed", e);
		}
		// A cancelled monitor overrides the build's own status.
		return monitor.isCanceled() ? Status.CANCEL_STATUS : status;
	}
}
