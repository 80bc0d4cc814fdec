package com.zaltenex.prop.editor.color.swt;

import com.galvedor.prop.GProp;

import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.Font;

/**
 * The application environment of the color chooser: fonts, preferences, the
 * color palettes and the UI colors.
 */
public interface IChooserEnvironment {

	/** The UI font of the dialog. */
	Font getDialogFont();

	/** The base text height in pixels. */
	int getFontHeight();

	/** The preference store, or null when none is available. */
	IPreferenceStore getPreferenceStore();

	/** The palette entries offered for the given property. */
	java.util.List<PaletteEntries.Entry> getPaletteEntries(GProp<?> property);

	/** Whether the application currently shows a dark color scheme. */
	boolean isDarkScheme();

	/** The colors of the chooser UI; see {@link ChooserColors}. */
	ChooserColors getColors();
}
