package com.galvedor.api.ui;

/** The event passed to the {@link OnUIConnect} method when the panel is connected to its VirtualSpace. */
public class UIConnectEvent {
}
