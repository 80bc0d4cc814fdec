package com.galvedor.api.ui;

/** The event passed to the {@link OnUIFocus} method when a UI component gains or loses the focus. */
public class UIFocusEvent {
}
