package com.zaltenex.prop;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

/**
 * The outcome of a paste (or of its trial run): OK, or the reason it cannot be done.
 */
public class PasteFeedback
{
    private final IStatus status;

    public PasteFeedback(IStatus status)
    {
        this.status = status;
    }

    public boolean isOK()
    {
        return status == null || status.isOK();
    }

    /** @return the reason as an exception to report, null when OK */
    public CoreException getStatus()
    {
        return isOK() ? null : new CoreException(status);
    }
}
