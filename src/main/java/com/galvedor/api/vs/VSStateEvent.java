package com.galvedor.api.vs;

/** The event passed to the {@link OnVSState} method when the state of the VirtualSpace changes. */
public class VSStateEvent {
}
