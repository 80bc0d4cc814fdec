package com.zaltenex.image;

import com.zaltenex.Activator;
import com.zaltenex.project.ModuleFolder;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.NewWizard;
import com.zaltenex.project.NewWizardPage;
import com.galvedor.prop.PropException;

/**
 * Creates an SVG definition file in the image folder: its name and location, then the SVG asset it shows.
 */
public class NewSVGDefinitionWizard extends NewWizard {
	public static final String WIZARD_ID = NewSVGDefinitionWizard.class.getName();
	private SVGDefinitionPage svgPage;

	public NewSVGDefinitionWizard() {
		super("New SVG Definition", "new_svg.png");
	}

	/** @return the module the file is created in */
	ModuleModel getModel() {
		return model;
	}

	@Override
	protected void addWizardPages() {
		ModuleFolder imageFolder = model.getImageModuleFolder();
		addPage(new NewWizardPage(this, WIZARD_ID + ".page1", "New SVG Definition", "Enter the SVG definition name and select its location under the image folder.",
				imageFolder, imageFolder.getContainer(), false));
		addPage(svgPage = new SVGDefinitionPage(this));
	}

	@Override
	public boolean performFinish() {
		try {
			return createNewFile(svgPage.createProp()) != null;
		} catch (PropException e) {
			Activator.openError(getShell(), "New SVG Definition", "The SVG definition cannot be created.", e);
			return false;
		}
	}
}
