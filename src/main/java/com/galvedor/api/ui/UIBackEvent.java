package com.galvedor.api.ui;

/** The event passed to the {@link OnUIBack} method when the user goes back from the panel. */
public class UIBackEvent {
}
