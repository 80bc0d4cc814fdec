package com.zaltenex.prop;

/**
 * The owner of a {@link ContainerListener}: told on the display thread when the watched child or its error changed.
 */
public interface IContainerListenerOwner
{
    /**
     * @param force true when the value or presence of the child changed, false when only its error state did
     */
    void onContainerUpdated(boolean force);
}
