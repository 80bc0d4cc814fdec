package com.galvedor.api.ui;

/** The event passed to the {@link OnUIUpload} method when a file is uploaded through a UI component. */
public class UIUploadEvent {
}
