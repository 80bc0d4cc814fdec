/*
 * Creates a palette color file under the style module folder: one page picks name and location,
 * and performFinish builds a data container holding a single "light" color prop before writing the
 * file.
 */
package com.zaltenex.color;

import com.zaltenex.color.prop.EditorPaletteColor;
import com.zaltenex.project.ModuleFolder;
import com.zaltenex.project.NewWizard;
import com.zaltenex.project.NewWizardPage;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ColorProp;
import com.galvedor.prop.GColor;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropException;

public class NewColorWizard extends NewWizard {
	public static final String WIZARD_ID = NewColorWizard.class.getName();

	public static final int INITIAL_LIGHT = 0xFF808080;

	public NewColorWizard() {
		super("New Palette Color", "new_color.png");
	}

	@Override
	protected void addWizardPages() {
		ModuleFolder styleModuleFolder = model.getStyleModuleFolder();
		addPage(new NewWizardPage(this, WIZARD_ID + ".page1", "New Palette Color", "Enter the color name and select its location under the style folder.", styleModuleFolder, styleModuleFolder.getContainer(), false));
	}

	@Override
	public boolean performFinish() {
		EditorPaletteColor paletteColor = new EditorPaletteColor(Atom.DATA_CONTAINER);
		try {
			paletteColor.addProp((IGProp) new ColorProp(Atom.get("light"), new GColor(INITIAL_LIGHT, true)));
		} catch (PropException e) {
			// Adding one prop to a freshly created container is not expected to fail, so this is
			// treated as an internal error.
			throw new InternalError("Shouldn't be", e);
		}
		// A false result tells the wizard framework not to close the wizard.
		if (createNewFile(paletteColor) == null)
			return false;

		return true;
	}
}
