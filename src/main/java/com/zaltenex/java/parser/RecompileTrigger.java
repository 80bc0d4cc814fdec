package com.zaltenex.java.parser;

import com.zaltenex.project.ModuleNature;
import com.zaltenex.project.ProjectManager;
import com.galvedor.ILog;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.ICompilationUnit;

/**
 * Trigger recompile of a Java source.
 */
public class RecompileTrigger {
	/**
	 * Insertion-ordered and duplicate-free, so a file queued several times before the job runs is
	 * touched only once. Guarded by its own monitor.
	 */
	private static final LinkedHashSet<IFile> pendingFiles = new LinkedHashSet<>();

	private static final WorkspaceJob recompileJob = new WorkspaceJob("Trigger recompile of source(s)") {
		@Override
		public IStatus runInWorkspace(IProgressMonitor monitor) {
			// fetch and reset pending files
			ArrayList<IFile> files;
			// Take a snapshot and clear it under the lock, so files queued while this run is
			// touching are kept for the next run and not lost.
			synchronized (pendingFiles) {
				files = new ArrayList<>(pendingFiles);
				pendingFiles.clear();
			}

			for (IFile file : files) {
				if (!file.isAccessible()) {
					continue;
				}

				// skip files with unsaved modifications
				ITextFileBuffer textFileBuffer = FileBuffers.getTextFileBufferManager()
						.getTextFileBuffer(file.getFullPath(), LocationKind.IFILE);
				// A file with unsaved edits in an open buffer is skipped and not touched.
				if (textFileBuffer != null && textFileBuffer.isDirty()) {
					continue;
				}

				try {
					// Touching marks the resource as changed, which makes the workspace build
					// recompile it.
					file.touch(monitor);
				} catch (CoreException e) {
					ILog.WARNING(RecompileTrigger.class,
							"Failed triggering recompile of Java source " + file.getFullPath(), e);
				}
			}

			return Status.OK_STATUS;
		}
	};
	static {
		// A system job is hidden from the progress UI.
		recompileJob.setSystem(true);
		recompileJob.setPriority(Job.SHORT);
	}

	/**
	 * Trigger recompile of the Java source.
	 * <p>
	 * Note: The compile will be triggered asynchronously.
	 * </p>
	 *
	 * @param unit the {@link ICompilationUnit} to be recompiled
	 * @return true if the compile will be triggered, false otherwise
	 */
	public static boolean triggerRecompile(ICompilationUnit unit) {
		if (unit.getResource() instanceof IFile file && file.isAccessible()) {
			IProject project = file.getProject();
			try {
				// are we still tracking and is the project fully loaded?
				if (!ModuleNature.hasModuleNature(project)
						|| ProjectManager.getInstance().getModuleModel(project) != null) {
					synchronized (pendingFiles) {
						pendingFiles.add(file);
					}
					// Calls arriving within the 300 ms delay collect in the pending set and are
					// drained together by one run.
					recompileJob.schedule(300);
					return true;
				}
			} catch (CoreException ignore) { // fall through
			}
		}
		return false;
	}
}
