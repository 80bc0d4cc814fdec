package com.galvedor.api.vs;

/** The event passed to the {@link OnVSCreate} method when the VirtualSpace is created. */
public class VSCreateEvent {
}
