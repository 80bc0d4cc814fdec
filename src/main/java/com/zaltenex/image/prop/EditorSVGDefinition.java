/*
 * A single-image definition whose tooltip renders its SVG file in a browser widget instead of
 * showing an image control. The SVG is read only when the file reference resolves to a FilePropCnr
 * that has a file. The SVG's size then sets both the browser's size and the size note. Without an
 * SVG, the tooltip has only its top and bottom parts, with no note.
 */
package com.zaltenex.image.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.image.ImageHelper;
import com.zaltenex.prop.FilePropCnr;
import com.galvedor.Utilities;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.image.SVGInfo;
import com.galvedor.swt.SWTHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * An SVG definition: a single-image definition whose file ({@code fileName}) is an SVG image; its tooltip renders
 * the image in a browser.
 */
public class EditorSVGDefinition extends EditorImageDefinition {
	public EditorSVGDefinition() {
	}

	public EditorSVGDefinition(Atom valuesSource) {
		super(valuesSource);
	}

	@Override
	public Image getCNImage() {
		return ApplicationUI.getInstance().imageSVGDefinition;
	}

	@Override
	public String getCNType() {
		return "SVG Definition";
	}

	@Override
	public Composite createTooltip(Composite parent) {
		ApplicationUI ui = ApplicationUI.getInstance();
		AssetReference ref = getAssetReference();
		Composite main = ImageHelper.createImageTooltipTopPart(parent, getCNImage(), getCNType(), getCNText(0));
		// Any missing link in this chain leaves svg null, which drops both the preview and the
		// size note.
		SVGInfo svg = ref != null && ref.getFileURIPropCnr() instanceof FilePropCnr f && f.getFile() != null ? SVGInfo.fromDefinition(f.getFile()) : null;
		String note = null;
		if (svg != null) {
			// The scale fits the longer side into ui.cx(300) and is capped at 1. Math.max(1, ...)
			// avoids a division by zero for an empty size. If ui.cx(300) is 300, a 600 x 300 SVG
			// gets a scale of 0.5.
			double w = svg.getWidth(), h = svg.getHeight(), scale = Math.min(1, ui.cx(300) / Math.max(1, Math.max(w, h)));
			// Rounding up keeps the widget at least as large as the scaled image: the 600 x 300
			// example gives 300 x 150.
			int pw = (int) Math.ceil(w * scale), ph = (int) Math.ceil(h * scale);
			note = "SVG size: " + Utilities.getShortestDouble(w) + " x " + Utilities.getShortestDouble(h);
			// Only a larger image is scaled down, as the SVG definition page does.
			if (scale < 1)
				svg.setScale(pw, ph);
			String html = svg.getSVGForHTML();
			// When no browser can be created, this returns a plain composite, which still takes
			// the layout space.
			Composite browserOrFail = SWTHelper.createBrowserOrCompositeForFailure(main, ui.widgetBackground);
			// Spans two columns of the parent grid, sized to the scaled image.
			GridData gd = new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1);
			gd.widthHint = pw;
			gd.heightHint = ph;
			browserOrFail.setLayoutData(gd);
			// No margin and hidden overflow keep the image flush with the widget and free of
			// scrollbars.
			if (browserOrFail instanceof Browser browser && html != null)
				browser.setText("<!DOCTYPE html><html><body style='margin:0;overflow:hidden'>" + html + "</body></html>");
		}
		// No image control is passed, since the browser shows the image.
		ImageHelper.addImageTooltipBottomPart(this, main, ref, null, getCNText(0), note, null);
		return main;
	}
}
