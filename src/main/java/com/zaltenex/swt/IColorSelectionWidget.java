package com.zaltenex.swt;

/**
 * Told of the colour chosen in a {@link ColorSelectionWidget}.
 */
public interface IColorSelectionWidget {
	/**
	 * @param color the colour chosen, ARGB
	 */
	void onNewColor(ColorSelectionWidget widget, int color);
}
