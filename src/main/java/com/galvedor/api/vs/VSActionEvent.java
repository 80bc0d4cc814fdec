package com.galvedor.api.vs;

/** The event passed to the {@link OnVSAction} method when an action of a VirtualSpace component is performed. */
public class VSActionEvent {
}
