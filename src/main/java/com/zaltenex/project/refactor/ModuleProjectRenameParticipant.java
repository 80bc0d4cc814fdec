package com.zaltenex.project.refactor;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ModuleNature;
import com.zaltenex.project.ProjectManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.RenameParticipant;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.ResourceUtil;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * A {@link RenameParticipant} for open IIZI Module projects.
 *
 * <p>Before the rename, it refuses the rename while editors of the project have unsaved changes, saves the module
 * settings and the project's preferences, and waits for the jobs that belong to the project. It contributes no
 * change of its own.</p>
 */
public class ModuleProjectRenameParticipant extends RenameParticipant
{
    /**
     * Set only by initialize when it returns true; checkConditions reads it without a null check.
     */
    private IProject project;

    @Override
    protected boolean initialize(final Object element)
    {
        if (element instanceof IProject candidate)
        {
            try
            {
                // Closed projects and projects without the module nature are not handled by this
                // participant.
                if (!candidate.isOpen() || !ModuleNature.hasModuleNature(candidate)) return false;
                project = candidate;
                return true;
            }
            catch (final CoreException exception)
            {
                /* The nature could not be read; do not participate. */
            }
        }
        return false;
    }

    @Override
    public String getName()
    {
        return "IIZI Module project rename";
    }

    @Override
    public RefactoringStatus checkConditions(final IProgressMonitor monitor, final CheckConditionsContext context) throws OperationCanceledException
    {
        // Three units of work: the dirty editor check, saving the settings, and waiting for jobs.
        final SubMonitor subMonitor = SubMonitor.convert(monitor, "Preparing the IIZI Module project '" + project.getName() + "' for the rename", 3);
        final RefactoringStatus status = new RefactoringStatus();

        try
        {
            final List<String> dirtyEditors = getDirtyEditors(project);
            if (!dirtyEditors.isEmpty())
            {
                status.addFatalError("The IIZI Module project '" + project.getName() + "' has unsaved changes in " + String.join(", ", dirtyEditors) + ". "
                                     + "Save them, then rename the project.");
                // Returning here means nothing is saved and no job is awaited while editors are
                // dirty.
                return status;
            }
            subMonitor.worked(1);

            checkModuleSettings(status);
            // A failed save stops the check before waiting for any job.
            if (status.hasFatalError()) return status;
            subMonitor.worked(1);

            awaitJobs(status, subMonitor.split(1));
            return status;
        }
        finally
        {
            // Runs also when awaitJobs throws OperationCanceledException.
            subMonitor.done();
        }
    }

    @Override
    public Change createChange(final IProgressMonitor monitor)
    {
        // Null contributes no change; the participant only vetoes or prepares the rename.
        return null;
    }

    /**
     * The open editors of a project which have unsaved changes.
     *
     * <p>The editors are looked up on the display thread; outside of a running workbench the list is empty.</p>
     *
     * @param project The renamed project.
     * @return A list of editors in the format {@code 'title' (project relative path)}, empty if none.
     */
    public static List<String> getDirtyEditors(final IProject project)
    {
        final List<String> editors = new ArrayList<>();

        // Without a workbench there are no editors, for example when running headless.
        if (!PlatformUI.isWorkbenchRunning()) return editors;

        final Runnable task = () -> {
            for (final IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows())
            {
                for (final IWorkbenchPage page : window.getPages())
                {
                    for (final IEditorReference editorReference : page.getEditorReferences())
                    {
                        if (!editorReference.isDirty()) continue;

                        IFile file = null;

                        try
                        {
                            // Null for inputs that are not workspace files; such editors are
                            // skipped below.
                            file = ResourceUtil.getFile(editorReference.getEditorInput());
                        }
                        catch (final PartInitException exception)
                        {
                            /* The editor input could not be restored; the editor is skipped. */
                        }

                        if (file == null || !project.equals(file.getProject())) continue;

                        editors.add("'" + editorReference.getTitle() + "' (" + file.getProjectRelativePath() + ")");
                    }
                }
            }
        };

        // The workbench model is read on the display thread: directly when already there, else
        // through syncExec, which blocks so the list is filled before it is returned.
        if (Display.getCurrent() != null)
        {
            task.run();
        }
        else
        {
            PlatformUI.getWorkbench().getDisplay().syncExec(task);
        }
        return editors;
    }

    /**
     * Save the module settings and the project's preferences before the rename.
     *
     * @param status The refactoring status of the current rename.
     */
    private void checkModuleSettings(final RefactoringStatus status)
    {
        final ModuleModel moduleModel = ProjectManager.getInstance().getModuleModel(project);
        if (moduleModel != null)
        {
            // Failure is returned rather than thrown; null means the settings were saved.
            final CoreException exception = moduleModel.flushSettings();
            if (exception != null)
            {
                status.addFatalError("The IIZI Module settings of project '" + project.getName() + "' could not be saved: " + exception.getMessage());
            }
        }

        // Runs even after a settings failure, so both errors can be reported together.
        try
        {
            final Preferences projectPreferences = Platform.getPreferencesService().getRootNode().node("project");
            // Checked first because node() would create a missing node.
            if (projectPreferences.nodeExists(project.getName()))
            {
                projectPreferences.node(project.getName()).flush();
            }
        }
        catch (BackingStoreException | IllegalStateException exception)
        {
            status.addFatalError("The preferences of project '" + project.getName() + "' could not be saved: " + exception.getMessage());
        }
    }

    /**
     * Wait until the jobs that belong to the project have finished.
     *
     * <p>A waiting job whose rule conflicts with the current rule, any remaining job when called on the display
     * thread, or remaining jobs after 60 seconds add a fatal error.</p>
     *
     * @param status  The refactoring status of the current rename.
     * @param monitor The progress monitor for the wait.
     * @throws OperationCanceledException If the rename has been cancelled or the thread interrupted.
     */
    private void awaitJobs(final RefactoringStatus status, final IProgressMonitor monitor) throws OperationCanceledException
    {
        final IJobManager jobManager = Job.getJobManager();
        // Rename may run inside a job; that job is skipped below so it is never awaited by itself.
        final Job invokedJob = jobManager.currentJob();
        final ISchedulingRule invokedRule = jobManager.currentRule();
        // On the display thread the loop never sleeps; any remaining job fails at once rather than
        // freezing the user interface.
        final boolean uiThread = Display.getCurrent() != null;
        // nanoTime is used because it is not affected by wall clock changes.
        final long deadline = System.nanoTime() + 60_000_000_000L; // 60 seconds

        monitor.beginTask("Waiting for IIZI's jobs of project '" + project.getName() + "'", IProgressMonitor.UNKNOWN);

        while (true)
        {
            final List<String> blocking = new ArrayList<>();
            final List<String> conflicting = new ArrayList<>();

            // Jobs whose belongsTo accepts the project.
            for (final Job job : jobManager.find(project))
            {
                final int state = job.getState();
                // NONE means the job is neither waiting nor running.
                if (job == invokedJob || state == Job.NONE) continue;

                final ISchedulingRule rule = job.getRule();
                // A waiting job whose rule conflicts with the rule held by this thread cannot
                // start until the rename ends, so waiting for it would only run out the time.
                // Running jobs and jobs with no rule on either side are awaited.
                if (state == Job.RUNNING || invokedRule == null || rule == null || !invokedRule.isConflicting(rule))
                {
                    blocking.add("'" + job.getName() + "'");
                }
                else
                {
                    conflicting.add("'" + job.getName() + "'");
                }
            }

            // Conflicts are reported before blocking jobs, without waiting.
            if (!conflicting.isEmpty())
            {
                status.addFatalError("IIZI has work queued for project '" + project.getName() + "' that cannot run while the rename waits: "
                                     + String.join(", ", conflicting) + ". Rename the project again when it has run.");
                return;
            }

            if (blocking.isEmpty()) return;

            // The deadline is checked after a scan, so one scan always follows its expiry; with
            // 100 ms sleeps that is about 600 scans.
            if (uiThread || System.nanoTime() >= deadline)
            {
                status.addFatalError("IIZI is still working on project '" + project.getName() + "': " + String.join(", ", blocking) + ". "
                                     + "Rename the project again when it has finished.");
                return;
            }

            // Cancellation is checked only while jobs remain.
            if (monitor.isCanceled()) throw new OperationCanceledException();

            monitor.subTask("Waiting for " + blocking.get(0));

            try
            {
                Thread.sleep(100);
            }
            catch (final InterruptedException exception)
            {
                // Restores the interrupt flag that sleep cleared.
                Thread.currentThread().interrupt();
                throw new OperationCanceledException();
            }
        }
    }
}
