package com.zaltenex.prop.editor.color.swt;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.color.DesignerPalette;
import com.galvedor.prop.GProp;

import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.Font;

/**
 * The {@link IChooserEnvironment} of the designer application: the fonts and
 * preferences come from {@link ApplicationUI}/{@link Activator}, the palette
 * entries from {@link DesignerPalette}.
 */
public final class DesignerChooserEnvironment implements IChooserEnvironment {

	/**
	 * Created eagerly; the instance holds no state.
	 */
	private static final DesignerChooserEnvironment INSTANCE = new DesignerChooserEnvironment();

	public static DesignerChooserEnvironment getInstance() {
		return INSTANCE;
	}

	private DesignerChooserEnvironment() { }

	@Override
	public Font getDialogFont() {
		return ApplicationUI.getInstance().getNormalFont();
	}

	@Override
	public int getFontHeight() {
		return ApplicationUI.getInstance().fontCY;
	}

	@Override
	public IPreferenceStore getPreferenceStore() {
		Activator activator = Activator.getInstance();
		// Without a started Activator there is no store, and null is the interface's "none
		// available".
		return (activator != null) ? activator.getPreferenceStore() : null;
	}

	@Override
	public java.util.List<PaletteEntries.Entry> getPaletteEntries(GProp<?> property) {
		// Resolved against the module roots and the base palette of the saved family.
		return PaletteEntries.entries(DesignerPalette.getModuleRoots(), property,
			DesignerPalette.getBasePalette(DesignerPalette.getSavedFamily()));
	}

	@Override
	public boolean isDarkScheme() {
		// Only the exact scheme name "dark" counts; a null scheme gives false.
		return "dark".equals(DesignerPalette.getSavedScheme());
	}

	@Override
	public ChooserColors getColors() {
		ApplicationUI ui = ApplicationUI.getInstance();
		// The arguments follow the ChooserColors constructor order; ui.background fills two of the
		// roles.
		return new ChooserColors(
			ui.widgetBackground, ui.background, ui.border, ui.disabledForeground,
			ui.background, ui.paleLine, ui.white, ui.black);
	}
}
