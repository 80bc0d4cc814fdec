package com.galvedor.api.ui;

/** The event passed to the {@link OnUIDestroy} method when a UI component is destroyed. */
public class UIDestroyEvent {
}
