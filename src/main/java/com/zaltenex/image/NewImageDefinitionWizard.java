/*
 * Creates a single-image definition file in two pages: a NewWizardPage for the name and location
 * under the image module folder, then ImageFilePage for a reference to an asset image file.
 * ImageFilePage revalidates on every edit of the reference. Each time it resolves the reference in
 * the model, checks that it names an asset file with an image extension, and reads the file's
 * pixel size for display and preview. The page is complete only when all of that succeeds. On
 * finish, a new definition container gets a "fileName" AssetReference holding the trimmed
 * reference text and is written by createNewFile.
 */
package com.zaltenex.image;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.image.prop.EditorImageDefinition;
import com.zaltenex.project.ModuleFolder;
import com.zaltenex.project.NewWizard;
import com.zaltenex.project.NewWizardPage;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.FolderPropCnr;
import com.zaltenex.prop.editor.dialog.SelectPropDialog;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropException;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.Set;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Creates a single-image definition file in the image folder: its name and location, then the asset image file it
 * shows.
 */
public class NewImageDefinitionWizard extends NewWizard {
	/**
	 * Also the prefix of both page names, e.g. WIZARD_ID + ".page2".
	 */
	public static final String WIZARD_ID = NewImageDefinitionWizard.class.getName();
	/** The extensions of the image files a definition may show. */
	static final Set<String> IMAGE_EXTENSIONS = Set.of("png", "gif", "jpg", "jpeg", "bmp", "webp", "svg");
	/**
	 * Set in addWizardPages and read by performFinish, so performFinish needs the pages to exist.
	 */
	private ImageFilePage imagePage;

	public NewImageDefinitionWizard() {
		super("New Image Definition", "new_image.png");
	}

	@Override
	protected void addWizardPages() {
		// The image module folder serves as both the folder and the starting container of the
		// first page.
		ModuleFolder imageFolder = model.getImageModuleFolder();
		addPage(new NewWizardPage(this, WIZARD_ID + ".page1", "New Image Definition", "Enter the image definition name and select its location under the image folder.",
				imageFolder, imageFolder.getContainer(), false));
		addPage(imagePage = new ImageFilePage());
	}

	@Override
	public boolean performFinish() {
		EditorImageDefinition definition = new EditorImageDefinition(Atom.DATA_CONTAINER);
		try {
			// The same trimmed text that validatePage resolved is stored, so the saved reference
			// is the one that was checked.
			definition.addProp((IGProp<?>) new AssetReference(Atom.get("fileName"), imagePage.fileText.getText().trim()));
		} catch (PropException e) {
			Activator.openError(getShell(), "New Image Definition", "The image definition cannot be created.", e);
			return false;
		}
		// If createNewFile returns null, performFinish returns false and JFace keeps the wizard
		// open.
		return createNewFile(definition) != null;
	}

	/** @return true for an asset folder, or an asset file with an image extension */
	static boolean isImageAsset(Object element) {
		// Tree elements that wrap a container are judged by that container.
		Object e = element instanceof DesignerProp d ? d.getPropCnr() : element;
		if (e instanceof FolderPropCnr folder)
			return folder.getDesigner().getFolder() != null && folder.getDesigner().getFolder().isAssets;
		String name = e instanceof FilePropCnr file && file.isAssetFile() ? file.getPropName() : null;
		// The extension is the text after the last dot, lower-cased: "photo.PNG" gives "png" and
		// is accepted. With no dot, lastIndexOf is -1, so a name such as "README" is checked as
		// "readme" and rejected.
		return name != null && IMAGE_EXTENSIONS.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
	}

	/** The page choosing the image file: a reference to an asset, its size and a preview. */
	private class ImageFilePage extends WizardPage {
		private Text fileText;
		private Label sizeLabel;
		private SingleImageControl preview;

		ImageFilePage() {
			super(WIZARD_ID + ".page2");
			setTitle("New Image Definition");
			setDescription("Select the image file of the definition.");
		}

		@Override
		public void createControl(Composite parent) {
			ApplicationUI ui = ApplicationUI.getInstance();
			Composite composite = new Composite(parent, SWT.NONE);
			GridLayout layout = new GridLayout(3, false);
			layout.verticalSpacing = layout.horizontalSpacing = ui.s10();
			composite.setLayout(layout);

			new Label(composite, SWT.NONE).setText("&Asset file:");
			fileText = new Text(composite, SWT.BORDER);
			GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
			gd.widthHint = ui.cx(300);
			fileText.setLayoutData(gd);
			// Text.setText from Browse also fires Modify, so a picked file is validated too.
			fileText.addListener(SWT.Modify, e -> validatePage());
			Button browse = new Button(composite, SWT.PUSH);
			browse.setText("&Browse...");
			browse.addListener(SWT.Selection, e -> {
				// The filter shows only asset folders, which can be opened, and image assets, and
				// only a FilePropCnr can be chosen. The dialog starts at the current text and
				// returns null on cancel.
				String file = new SelectPropDialog(getShell(), "Select the image file", ui.imageSingleImage, model, null, new ViewerFilter() {
					@Override
					public boolean select(Viewer viewer, Object parentElement, Object element) {
						return isImageAsset(element);
					}
				}, new Class<?>[] { FilePropCnr.class }, fileText.getText(), -1).open();
				if (file != null)
					fileText.setText(file);
			});

			new Label(composite, SWT.NONE).setText("Size:");
			sizeLabel = new Label(composite, SWT.NONE);
			sizeLabel.setText("-");
			sizeLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
			preview = new SingleImageControl(composite, new Point(ui.cx(400), ui.cy(300)));
			preview.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 3, 1));

			setControl(composite);
			// Finish stays disabled until the first valid reference.
			setPageComplete(false);
		}

		/** The reference must name an asset image file that can be read. */
		private void validatePage() {
			String error = null;
			// The reference is resolved from the model's root container, so it is not tied to this
			// definition's folder.
			GProp<?> prop = model.getRootContainer().getPropFromReference(fileText.getText().trim());
			URL url = null;
			if (!(prop instanceof FilePropCnr file) || !file.isAssetFile())
				error = prop == null ? "File reference not found" : "File reference must be an Asset file";
			else if (!isImageAsset(file))
				error = "File reference is not a supported image file";
			else {
				try {
					// url stays null on any failure, so the preview below then shows its "No image
					// file" text.
					url = file.getFile().toURI().toURL();
					int[] size = ImageHelper.readSize(url);
					// readSize returns {width, height}, e.g. "640 x 480".
					sizeLabel.setText(size[0] + " x " + size[1]);
				} catch (IOException | RuntimeException e) {
					error = "Failed reading the image file: " + e.getMessage();
				}
			}
			// Clears any size left from an earlier valid reference.
			if (error != null)
				sizeLabel.setText("-");
			// For an SVG url the control shows its own "no preview" text instead of an image.
			preview.setImage(error == null ? url : null, null, null);
			((Composite) getControl()).layout(true, true);
			// A null error clears the page message.
			setErrorMessage(error);
			setPageComplete(error == null);
		}
	}
}
