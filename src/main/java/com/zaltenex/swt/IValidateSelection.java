package com.zaltenex.swt;

/**
 * Decides which elements a selection dialog accepts.
 */
public interface IValidateSelection {
	boolean isAccepted(Object element);
}
