package com.zaltenex.image;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.image.prop.EditorImageDefinition;
import com.zaltenex.image.prop.IEditorImage;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.Size;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.image.SVGInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Verification of image files (their size, kept as {@link LastVerified}) and the parts of the tooltips of image
 * definitions: a header, the image, rows about it and previews of other images.
 */
public final class ImageHelper {
	private ImageHelper() {
	}

	/** @return the verified size "width x height", null when the image could not be read */
	public static String getSize(LastVerified lastVerified) {
		return lastVerified.success ? lastVerified.width + " x " + lastVerified.height : null;
	}

	/** The image file of a definition changed: what the last verification found is forgotten and it is verified again. */
	public static void flagVerification(EditorImageDefinition definition) {
		clear(definition.getLastVerified());
		PropHelper.queueVerify(definition);
	}

	public static void verify(EditorImageDefinition definition, PropVerification verification) {
		verify(definition.getAssetReference(), definition.getLastVerified(), verification);
	}

	/**
	 * Read the size of a referenced image file into lastVerified. An error is added when the file is there but is
	 * not an image that can be read; a reference that is not found is reported by the reference itself.
	 */
	public static void verify(AssetReference ref, LastVerified lastVerified, PropVerification verification) {
		clear(lastVerified);
		URL url = ref != null ? ref.getFileURL() : null;
		if (url == null)
			return;
		String name = ref.getReference();
		lastVerified.fileName = name.substring(name.lastIndexOf('/') + 1);
		try {
			int[] size = readSize(url);
			lastVerified.width = size[0];
			lastVerified.height = size[1];
			lastVerified.success = true;
		} catch (IOException | RuntimeException e) {
			verification.add(new PropVerificationError("image.read", PropVerificationError.Severity.ERROR, "Image file", ref,
					"Image file '" + lastVerified.fileName + "' cannot be read: " + e.getMessage()));
		}
	}

	private static void clear(LastVerified lastVerified) {
		lastVerified.fileName = null;
		lastVerified.width = lastVerified.height = 0;
		lastVerified.success = false;
	}

	/** @return width and height in pixels of an image file (an SVG image: its size rounded up) */
	static int[] readSize(URL url) throws IOException {
		if (url.getPath().toLowerCase(Locale.ROOT).endsWith(".svg")) {
			SVGInfo svg;
			try {
				svg = SVGInfo.fromDefinition(new File(url.toURI()));
			} catch (URISyntaxException | IllegalArgumentException e) {
				throw new IOException("not a file: " + url, e);
			}
			if (svg == null)
				throw new IOException("not an SVG image of a known size");
			return new int[] { (int) Math.ceil(svg.getWidth()), (int) Math.ceil(svg.getHeight()) };
		}
		try (InputStream in = url.openStream(); ImageInputStream iis = ImageIO.createImageInputStream(in)) {
			Iterator<ImageReader> it = iis != null ? ImageIO.getImageReaders(iis) : null;
			if (it == null || !it.hasNext())
				throw new IOException("unknown image format");
			ImageReader reader = it.next();
			try {
				reader.setInput(iis);
				return new int[] { reader.getWidth(0), reader.getHeight(0) };
			} finally {
				reader.dispose();
			}
		}
	}

	// ---------------------------------------------------------------- tooltips

	/** @return a tooltip's content (two columns) with its header: the image and type, then the text */
	public static Composite createImageTooltipTopPart(Composite parent, Image image, String type, String text) {
		ApplicationUI ui = ApplicationUI.getInstance();
		int s8 = ui.s8(), s4 = s8 / 2;
		Composite main = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = s4 / 2;
		layout.marginHeight = s4;
		layout.marginWidth = s8;
		layout.horizontalSpacing = s8;
		main.setLayout(layout);

		CLabel header = new CLabel(main, SWT.NONE);
		header.setText(type + ":");
		header.setFont(ui.getBoldFont());
		header.setImage(image);
		header.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		Label label = new Label(main, SWT.NONE);
		label.setText(text != null ? text.replace("&", "&&") : "");
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd.heightHint = ui.s10();
		new Label(main, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(gd);
		return main;
	}

	/**
	 * Add the image of a file across both columns.
	 *
	 * @param highlight the region framed in the image, or null
	 * @param maxSize   the largest size it is shown in, null for 400 x 300 (scaled to the display)
	 */
	public static SingleImageControl addImageTooltipImagePart(Composite main, AssetReference ref, Rectangle highlight, Point maxSize) {
		ApplicationUI ui = ApplicationUI.getInstance();
		SingleImageControl control = new SingleImageControl(main, maxSize != null ? maxSize : new Point(ui.cx(400), ui.cy(300)));
		control.setImage(ref != null ? ref.getFileURL() : null, null, highlight);
		control.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
		return control;
	}

	/**
	 * Add the rows below the image: its asset file, its size (or why it is not shown, told of text), the region,
	 * a note, and the errors of the owner.
	 *
	 * @param region the region of the image the owner uses, or null
	 * @param note   a last row of text, or null
	 */
	public static void addImageTooltipBottomPart(IEditorImage owner, Composite main, AssetReference ref, Rectangle region, String text, String note,
			SingleImageControl control) {
		row(main, "Asset file:", ref != null && ref.getReference() != null ? ref.getReference() : "(none)");
		Point size = control != null ? control.getImageSize() : null;
		if (size != null)
			row(main, "Image size:", size.x + " x " + size.y);
		else if (control != null && control.getError() != null)
			row(main, "Image:", (text != null ? text + ": " : "") + control.getError());
		if (region != null)
			row(main, "Region:", region.x + ", " + region.y + " (" + region.width + " x " + region.height + ")");
		if (note != null)
			row(main, note, null);
		if (owner instanceof IPropDesigner d && d.getDesigner() != null)
			d.getDesigner().appendTooltipPropErrors(main);
	}

	/**
	 * Add small previews of other images in a row; while the mouse is over one, control shows that image.
	 *
	 * @param size the size of the region shown of each image (at x, y), null for the whole images
	 */
	public static void addImageTooltipPreviews(Composite main, List<AssetReference> refs, Size size, int x, int y, SingleImageControl control) {
		if (refs.isEmpty())
			return;
		ApplicationUI ui = ApplicationUI.getInstance();
		row(main, "Styles:", null);
		Composite previews = new Composite(main, SWT.NONE);
		RowLayout layout = new RowLayout();
		layout.marginLeft = layout.marginTop = 0;
		previews.setLayout(layout);
		previews.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
		Rectangle region = size != null ? new Rectangle(x, y, size.width, size.height) : null;
		URL mainURL = control != null ? control.getURL() : null;
		Rectangle mainRegion = control != null ? control.getImageRegion() : null, mainHighlight = control != null ? control.getHighlight() : null;
		for (AssetReference ref : refs) {
			SingleImageControl preview = new SingleImageControl(previews, new Point(ui.cx(48), ui.cy(48)));
			URL url = ref.getFileURL();
			preview.setImage(url, region, null);
			if (preview.getError() == null)
				preview.setToolTipText(ref.getReference());
			if (control != null) {
				preview.addListener(SWT.MouseEnter, e -> control.setImage(url, region, null));
				preview.addListener(SWT.MouseExit, e -> control.setImage(mainURL, mainRegion, mainHighlight));
			}
		}
	}

	/** @return a tooltip of an image region: the header, the parent image with the region framed, and the rows */
	public static Composite createImageTooltip(IEditorImage owner, Composite parent, AssetReference ref, Image image, String type, String text,
			Rectangle location) {
		Composite main = createImageTooltipTopPart(parent, image, type, text);
		SingleImageControl control = addImageTooltipImagePart(main, ref, location, null);
		addImageTooltipBottomPart(owner, main, ref, location, text, null, control);
		return main;
	}

	private static void row(Composite main, String label, String value) {
		Label l = new Label(main, SWT.NONE);
		l.setText(label.replace("&", "&&"));
		l.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, value == null ? 2 : 1, 1));
		if (value != null) {
			l = new Label(main, SWT.NONE);
			l.setText(value.replace("&", "&&"));
			l.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		}
	}
}
