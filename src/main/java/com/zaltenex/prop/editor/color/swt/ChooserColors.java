package com.zaltenex.prop.editor.color.swt;

import org.eclipse.swt.graphics.Color;

/**
 * The colours of the colour chooser's user interface (owned by the environment; not disposed by the chooser).
 *
 * @param panelBackground    background of the tabs
 * @param fieldBackground    background of lists and swatch grids
 * @param border             frames of swatches
 * @param disabledForeground unresolved swatches and disabled texts
 * @param checkerLight       light squares of the checkerboard under transparent colours
 * @param checkerDark        dark squares of the checkerboard
 * @param markerLight        marker drawn on dark diagram areas
 * @param markerDark         marker drawn on light diagram areas
 */
public record ChooserColors(Color panelBackground, Color fieldBackground, Color border, Color disabledForeground, Color checkerLight,
	Color checkerDark, Color markerLight, Color markerDark) {
}
