/*
 * Creates an empty palette file under the style module folder, with one page to pick the name and
 * location.
 */
package com.zaltenex.color;

import com.zaltenex.color.prop.EditorPalette;
import com.zaltenex.project.ModuleFolder;
import com.zaltenex.project.NewWizard;
import com.zaltenex.project.NewWizardPage;
import com.galvedor.prop.Atom;

public class NewPaletteWizard extends NewWizard {
	public static final String WIZARD_ID = NewPaletteWizard.class.getName();

	public NewPaletteWizard() {
		super("New Palette", "new_palette.png");
	}

	@Override
	protected void addWizardPages() {
		ModuleFolder styleModuleFolder = model.getStyleModuleFolder();
		addPage(new NewWizardPage(this, WIZARD_ID + ".page1", "New Palette", "Enter the palette name and select its location under the style folder.", styleModuleFolder, styleModuleFolder.getContainer(), false));
	}

	@Override
	public boolean performFinish() {
		// When no file is created, false keeps the wizard open.
		if (createNewFile(new EditorPalette(Atom.DATA_CONTAINER)) == null)
			return false;

		return true;
	}
}
