package com.galvedor.api.ui;

/** The event passed to the {@link OnUICreate} method when a UI component is created. */
public class UICreateEvent {
}
