package com.galvedor.api.ui;

/** The event passed to the {@link OnUISelection} method when the selection of a UI component changes. */
public class UISelectionEvent {
}
