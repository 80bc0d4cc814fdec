/*
 * A wizard page where the user enters or browses for a reference to an SVG asset file. Every edit
 * of the text field runs validatePage, which resolves the reference against the wizard's model,
 * loads the SVG, shows its width and height, and, when an embedded browser could be created, shows
 * a preview scaled to fit 400 pixels. lastFile remembers the file currently shown, so that
 * revalidating the same file skips reloading it. createControl must run before validatePage or
 * createProp, because it creates the widgets they read. createProp wraps the entered text as an
 * asset reference inside a new SVG definition container.
 */
package com.zaltenex.image;

import com.zaltenex.ApplicationUI;
import com.zaltenex.image.prop.EditorSVGDefinition;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.editor.dialog.SelectPropDialog;
import com.galvedor.Utilities;
import com.galvedor.js.JSFiles;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.image.SVGInfo;
import com.galvedor.swt.SWTHelper;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

class SVGDefinitionPage extends WizardPage {
	private NewSVGDefinitionWizard wizard;
	private Button browseButton;
	private Text fileText;
	private Label widthLabel;
	private Label heightLabel;
	private Browser browser;
	private GridData browserLayoutData;
	/**
	 * The file whose size and preview are on screen; it is cleared when an error hides the
	 * preview, so the next valid entry reloads even the same file.
	 */
	private IFile lastFile;

	SVGDefinitionPage(NewSVGDefinitionWizard wizard) {
		super(NewImageDefinitionWizard.WIZARD_ID + ".page2");
		setTitle("New SVG Definition");
		setDescription("Select SVG file name.");
		this.wizard = wizard;
	}

	@Override
	public void createControl(Composite parent) {
		ApplicationUI ui = ApplicationUI.getInstance();
		int s10 = ui.s10();
		int s5 = ui.s5();

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.verticalSpacing = s10;
		layout.horizontalSpacing = s10;
		composite.setLayout(layout);

		Label label = new Label(composite, SWT.NONE);
		label.setText("Specify the file name for the SVG.\n");
		GridData layoutData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1);
		label.setLayoutData(layoutData);

		label = new Label(composite, SWT.NONE);
		label.setText("&Asset file:");
		layoutData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		label.setLayoutData(layoutData);

		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.widthHint = ui.cx(300);
		fileText = new Text(composite, SWT.BORDER);
		fileText.setLayoutData(layoutData);
		// Each keystroke revalidates, so a partly typed reference shows an error until it
		// resolves.
		fileText.addListener(SWT.Modify, event -> validatePage());

		layoutData = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		layoutData.widthHint = ui.cx(90);
		browseButton = new Button(composite, SWT.PUSH);
		browseButton.setText("&Browse");
		browseButton.setLayoutData(layoutData);
		browseButton.addListener(SWT.Selection, event -> {
			SelectPropDialog dialog = new SelectPropDialog(getShell(), "Select default image",
					ApplicationUI.getInstance().imageSVGDefinition, wizard.getModel(), null, new SVGFileFilter(),
					new Class[] { FilePropCnr.class }, fileText.getText(), -1);
			// A null result means the dialog was cancelled; setting the text fires Modify, which
			// revalidates.
			var file = dialog.open();
			if (file != null) {
				fileText.setText(file);
				fileText.setFocus();
			}
		});

		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		layoutData.verticalIndent = s5;
		Label line = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		line.setLayoutData(layoutData);

		layout = new GridLayout(2, false);
		layout.horizontalSpacing = s10;
		layout.marginHeight = s5;
		layout.verticalSpacing = s5;
		layout.marginWidth = 0;

		Composite infoComposite = new Composite(composite, SWT.NONE);
		infoComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		infoComposite.setLayout(layout);

		label = new Label(infoComposite, SWT.NONE);
		label.setText("Width:");

		widthLabel = new Label(infoComposite, SWT.NONE);
		widthLabel.setText("-");

		label = new Label(infoComposite, SWT.NONE);
		label.setText("Height:");

		heightLabel = new Label(infoComposite, SWT.NONE);
		heightLabel.setText("-");

		// Browser, used for SVG render preview
		browserLayoutData = new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1);
		browserLayoutData.verticalIndent = s10;
		// Excluded and hidden until a valid SVG is loaded, so the empty preview takes no layout
		// space.
		browserLayoutData.exclude = true;
		Composite browserOrFail = SWTHelper.createBrowserOrCompositeForFailure(infoComposite, ui.widgetBackground);
		browserOrFail.setLayoutData(browserLayoutData);
		browserOrFail.setVisible(false);
		// Null when no browser could be created; validation then still loads the SVG and fills the
		// labels, but shows no preview.
		browser = browserOrFail instanceof Browser b ? b : null;

		setControl(composite);
		// The page stays incomplete until validatePage accepts a reference.
		setPageComplete(false);
	}

	private void validatePage() {
		String errorMessage = null;
		String reference = fileText.getText();
		// The checks below run in order: the reference resolves, it is a file container, it is an
		// asset file, it has a resource, and its extension is svg.
		GProp refProp = wizard.getModel().getRootContainer().getPropFromReference(reference);
		if (refProp == null) {
			errorMessage = "File reference not found";
		} else if (refProp instanceof FilePropCnr imageProp) {
			if (!imageProp.isAssetFile()) {
				errorMessage = "File reference must be an Asset file";
			} else {
				IFile f = (IFile) imageProp.getDesigner().getIResource();
				if (f == null) {
					errorMessage = "File resource is not found from reference";
				} else if ("svg".equalsIgnoreCase(f.getFileExtension())) {
					// Revalidating the file already shown does no reloading, and with no error the
					// page stays complete.
					if (!f.equals(lastFile)) {
						SVGInfo svg = SVGInfo.fromDefinition(f.getLocation().toFile());
						if (svg == null) {
							errorMessage = "Failed loading SVG file";
						} else {
							double width = svg.getWidth();
							double height = svg.getHeight();
							widthLabel.setText(Utilities.getShortestDouble(width));
							heightLabel.setText(Utilities.getShortestDouble(height));

							int previewWidth;
							int previewHeight;
							// For example, 1200x300 is landscape and becomes 400x100
							// (ceil(300*400/1200)); a 500x500 SVG takes the else branch and
							// becomes 400x400; Math.max(1, ...) prevents division by zero.
							if (width < 400 && height < 400) {
								// SVG less than 400px in width/height, use natural size
								previewWidth = (int) Math.ceil(width);
								previewHeight = (int) Math.ceil(height);
							} else {
								if (width > height) {
									// Landscape
									previewWidth = 400;
									previewHeight = (int) Math.ceil((height * 400) / Math.max(1, width));
								} else {
									previewWidth = (int) Math.ceil((width * 400) / Math.max(1, height));
									previewHeight = 400;
								}
								// The scale is set only when the SVG is shrunk; smaller SVGs keep
								// their natural size.
								svg.setScale(previewWidth, previewHeight);
							}

							String html = svg.getSVGForHTML();
							if (html == null) {
								errorMessage = "Failed rendering SVG for HTML";
							} else if (browser != null) {
								String png = JSFiles.getFileUrl("svgDefinition/square-transparent-bg.png");
								// Div a adds a 1px border and 5px padding; div b is exactly the
								// preview size and tiles the transparency pattern behind the SVG.
								String data = "<!DOCTYPE html><html><head><style>html,body{width:100%;height:100%;overflow:hidden;margin:0;padding:0;background-color:#fff;}"
										+ "#a{border:1px solid #a0a0a0;padding:5px;}#b{background-image:url(" + png + ");width:" + previewWidth + "px;height:"
										+ previewHeight + "px;}</style></head><body><div id=a><div id=b>" + html + "</div></div></body></html>";
								browser.setText(data);

								// 12 is twice the 1px border plus 5px padding of div a, so the
								// whole framed box fits the browser.
								previewWidth += 12;
								previewHeight += 12;
								browser.setSize(previewWidth, previewHeight);
								browserLayoutData.exclude = false;
								browserLayoutData.widthHint = previewWidth;
								browserLayoutData.heightHint = previewHeight;
								// The layout is redone from the top composite so that both nested
								// composites account for the un-excluded preview, then the shell
								// is packed to resize the dialog.
								browser.getParent().getParent().layout(true, true);
								browser.setVisible(true);
								getShell().pack(true);
								lastFile = f;
							} else {
								lastFile = f;
							}
						}
					}
				} else {
					errorMessage = "File reference is not a supported image file";
				}
			}
		} else {
			errorMessage = "Reference is not a file";
		}

		// Any error hides a visible preview and restores the exclusion, so the dialog shrinks
		// back.
		if (errorMessage != null && browser != null && browser.isVisible()) {
			browserLayoutData.exclude = true;
			browser.setVisible(false);
			lastFile = null;
			browser.getParent().getParent().layout(true, true);
			getShell().pack(true);
		}

		setPageComplete(errorMessage == null);
		setErrorMessage(errorMessage);
	}

	PropCnr createProp() throws PropException {
		// The raw field text is stored under "fileName"; it is only meaningful once validatePage
		// has accepted it.
		AssetReference ref = new AssetReference(Atom.get("fileName"), fileText.getText());
		EditorSVGDefinition definition = new EditorSVGDefinition(Atom.DATA_CONTAINER);
		definition.addProp((IGProp) ref);
		return definition;
	}
}
