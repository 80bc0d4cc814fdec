package com.zaltenex.prop;

import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropAttrEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.PropCnr;

import org.eclipse.swt.widgets.Display;

/**
 * A listener on a property container for one child, identified by its atom.
 *
 * <p>It tracks the error severity of the child's property tree and the child error of the container, and notifies
 * its owner on the SWT display thread. Updates from other threads are coalesced into one {@code asyncExec}.</p>
 */
public class ContainerListener implements EventListener, Runnable
{
    private final PropCnr container;
    private final Atom atom;
    private final IContainerListenerOwner observer;

    /** Whether an update for the user interface has already been scheduled on the {@code SWT} display thread. */
    private boolean scheduled;

    /** Whether a pending update has been requested with the force flag. */
    private boolean pendingUpdate;

    /** Whether the listener has already been deregistered. */
    private volatile boolean disposed;

    /** The error item of the child in the container, as last seen. */
    private IPropErrorItem childError;

    /**
     * Error severity of the child's property tree, 0 while the child is absent.
     */
    private int severity;

    /**
     * Create a listener for a property within a container.
     *
     * @param container The container.
     * @param atom The atom of a child in the container.
     * @param observer The observer to be notified about changes.
     */
    public ContainerListener(final PropCnr container, final Atom atom, final IContainerListenerOwner observer)
    {
        this.container = container;
        this.atom = atom;
        this.observer = observer;
        // The initial state is read before the listener is registered.
        this.childError = container.getChildPropError(atom);
        GProp child = container.getProp(atom);
        if (child != null) this.severity = child.getPropTreeErrorSeverity(false);
        container.addPropListener(this);
    }

    /**
     * Remove the listener from its container. Later events and scheduled updates are ignored.
     */
    public void dispose()
    {
        synchronized (this)
        {
            // The check and set under the lock make removePropListener run at most once, even with
            // concurrent calls.
            if (this.disposed) return;
            this.disposed = true;
        }
        this.container.removePropListener(this);
    }

    /**
     * Retrieve the maximum severity of the property tree and the child error.
     *
     * @return The largest severity.
     */
    public synchronized int getSeverity()
    {
        // Maximum of the tree severity and the child error severity.
        return this.childError != null ? Math.max(this.severity, this.childError.getSeverity()) : this.severity;
    }

    @Override
    public void onEvent(final GEvent event)
    {
        // Events arriving after dispose are ignored.
        if (this.disposed) return;
        switch (event.getEventID())
        {
            case 0:
            {
                final int attr = ((PropAttrEvent) event).getAttribute();
                // Notifies only when the event comes from the tracked child or the container's
                // child error for the atom has changed.
                if (attr == 6)
                {
                    boolean restartChanged = false;
                    synchronized (this)
                    {
                        final GProp child = event.getSource();
                        if (child.getParent() == this.container && child.getPropAtom().equals(this.atom)) restartChanged = true;
                        IPropErrorItem restartError = this.container.getChildPropError(this.atom);
                        // Counts an error that appeared, disappeared or differs by equals.
                        if (restartError != null ? !restartError.equals(this.childError) : this.childError != null)
                        {
                            this.childError = restartError;
                            restartChanged = true;
                        }
                    }
                    // The observer is notified outside the lock.
                    if (restartChanged) fireUpdate(false);
                }
                else if (attr == 1 || attr == 9 || attr == 7 || attr == 10 || attr == 8)
                {
                    // These attributes always force the update.
                    fireUpdate(true);
                }
                break;
            }
            case 1:
            {
                final GProp child = event.getSource();
                if (child.getParent() == this.container && child.getPropAtom().equals(this.atom)) fireUpdate(false);
                break;
            }
            case 2:
            // Only for the container and atom tracked here; the forced update is the last case, so
            // no break is needed.
            case 3:
            {
                final PropCnrEvent containerEvent = (PropCnrEvent) event;
                if (containerEvent.getContainer() == this.container && containerEvent.getProperty().getPropAtom().equals(this.atom)) fireUpdate(true);
            }
        }
    }

    /**
     * Refresh the severity of the child and notify the observer, directly on the display thread or else through a
     * coalesced {@code asyncExec}.
     *
     * @param force The flag passed on to the observer.
     */
    private void fireUpdate(final boolean force)
    {
        GProp child = this.container.getProp(this.atom);
        synchronized (this)
        {
            // A removed child resets the severity to 0.
            this.severity = child != null ? child.getPropTreeErrorSeverity(false) : 0;
        }
        Display display = Display.getDefault();
        if (display.getThread() == Thread.currentThread())
        {
            boolean restartForce;
            synchronized (this)
            {
                // Takes over a force flag left by an off-thread request; an already scheduled run
                // then notifies without force.
                restartForce = force | this.pendingUpdate;
                this.pendingUpdate = false;
            }
            this.observer.onContainerUpdated(restartForce);
        }
        else
        {
            synchronized (this)
            {
                // Force flags are combined, so one forced request forces the single coalesced
                // notification.
                this.pendingUpdate = this.pendingUpdate | force;
                // At most one asyncExec is pending at a time; run clears the flag.
                if (!this.scheduled)
                {
                    this.scheduled = true;
                    display.asyncExec(this);
                }
            }
        }
    }

    @Override
    public void run()
    {
        // A run queued before dispose does nothing.
        if (this.disposed) return;
        boolean forceUpdate;
        synchronized (this)
        {
            // Cleared before notifying, so updates made during the notification schedule a new
            // run.
            this.scheduled = false;
            forceUpdate = this.pendingUpdate;
            this.pendingUpdate = false;
        }
        this.observer.onContainerUpdated(forceUpdate);
    }
}
