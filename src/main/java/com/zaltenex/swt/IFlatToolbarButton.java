package com.zaltenex.swt;

/**
 * The listener of a {@link FlatToolbarButton}.
 */
@FunctionalInterface
public interface IFlatToolbarButton {
	/** Called when the button is clicked. */
	void onSelected(FlatToolbarButton button);

	/** @return the integration that prepares the button, or null (the default) */
	default IFlatToolbarButtonIntegration getIntegration(FlatToolbarButton button) {
		return null;
	}
}
