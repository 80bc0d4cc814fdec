package com.galvedor.api.vs;

/** The event passed to the {@link OnVSFocus} method when the VirtualSpace or a component gains or loses the focus. */
public class VSFocusEvent {
}
