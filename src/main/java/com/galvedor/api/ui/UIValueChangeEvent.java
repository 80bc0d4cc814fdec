package com.galvedor.api.ui;

/** The event passed to the {@link OnUIValueChange} method when the value of a UI component changes. */
public class UIValueChangeEvent {
}
