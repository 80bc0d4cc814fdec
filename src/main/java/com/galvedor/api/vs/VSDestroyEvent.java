package com.galvedor.api.vs;

/** The event passed to the {@link OnVSDestroy} method when the VirtualSpace is destroyed. */
public class VSDestroyEvent {
}
