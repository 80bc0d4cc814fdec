package com.galvedor.api.ui;

/** The event passed to the {@link OnUIAction} method when the action of a UI component is performed. */
public class UIActionEvent {
}
