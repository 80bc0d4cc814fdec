package com.galvedor.api.ui;

/** The event passed to the {@link OnUITextChange} method when the text of a UI component changes. */
public class UITextChangeEvent {
}
