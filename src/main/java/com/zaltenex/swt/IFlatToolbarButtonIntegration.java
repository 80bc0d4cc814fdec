package com.zaltenex.swt;

/**
 * Prepares a {@link FlatToolbarButton} when it is created or when its listener changes.
 */
public interface IFlatToolbarButtonIntegration {
	void initialize(FlatToolbarButton button);
}
