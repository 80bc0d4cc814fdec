package com.zaltenex.prop;

import com.galvedor.IPropProgressMonitor;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An Eclipse progress monitor as the progress monitor of a long property operation; the task is begun on creation.
 */
public class PropProgressMonitorAdapter implements IPropProgressMonitor
{
    private final IProgressMonitor monitor;

    public PropProgressMonitorAdapter(IProgressMonitor monitor, String taskName, int totalWork)
    {
        this.monitor = monitor;
        monitor.beginTask(taskName, totalWork);
    }

    @Override
    public boolean isCanceled()
    {
        return monitor.isCanceled();
    }

    @Override
    public void cancel()
    {
        monitor.setCanceled(true);
    }

    @Override
    public void worked(int work)
    {
        monitor.worked(work);
    }
}
