package com.galvedor.api.vs;

/** The event passed to the {@link OnVSChange} method when the VirtualSpace or a component changes. */
public class VSChangeEvent {
}
