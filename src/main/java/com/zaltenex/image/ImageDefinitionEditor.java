package com.zaltenex.image;

import com.zaltenex.Activator;
import com.zaltenex.image.prop.IEditorImage;
import com.zaltenex.project.NewWizard;
import com.galvedor.prop.GProp;
import com.galvedor.prop.image.AbstractImageDefinition;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

/**
 * The editor of an image definition file (single or multi image, SVG, font icons): the definition and its styles,
 * resolutions, locations or icons in a tree; the preview of the selected element is its tooltip content.
 */
public class ImageDefinitionEditor extends TreePreviewEditor {
	public static final String ID = ImageDefinitionEditor.class.getName();

	public ImageDefinitionEditor() {
		super(AbstractImageDefinition.class, Activator.setupImage, true);
	}

	@Override
	protected void createEditorComposite(Composite parent) {
		addToolbarSeparator();
		addToolbarPushButton("New image definition...", "new_image.png", e -> openWizard(new NewImageDefinitionWizard()));
		addToolbarPushButton("New SVG definition...", "new_svg.png", e -> openWizard(new NewSVGDefinitionWizard()));
		super.createEditorComposite(parent);
	}

	private void openWizard(NewWizard wizard) {
		wizard.init(PlatformUI.getWorkbench(), (IStructuredSelection) viewer.getSelection());
		new WizardDialog(getShell(), wizard).open();
	}

	@Override
	protected void createPreview(GProp<?> prop, Composite parent) {
		if (prop instanceof IEditorImage image)
			image.createTooltip(parent);
	}
}
