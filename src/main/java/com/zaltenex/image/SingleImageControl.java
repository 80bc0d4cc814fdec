package com.zaltenex.image;

import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * Shows an image file, or a region of it, scaled down to fit a maximum size, with a frame
 * drawn around a highlighted region (e.g. the part of the image a location uses). When the file cannot be shown,
 * it shows why.
 */
public class SingleImageControl extends Canvas {
	private final Point maxSize;
	private URL url;
	private Rectangle region, highlight;
	private Image image;
	private String error;

	/**
	 * @param maxSize the largest size the image is shown in (it is scaled down to fit)
	 */
	public SingleImageControl(Composite parent, Point maxSize) {
		super(parent, SWT.DOUBLE_BUFFERED);
		this.maxSize = maxSize;
		addListener(SWT.Paint, this::paint);
		addListener(SWT.Dispose, e -> disposeImage());
	}

	/**
	 * Show an image file.
	 *
	 * @param url       the file, null for none
	 * @param region    the part of the image to show, null for all of it
	 * @param highlight the region to frame (image coordinates), null for none
	 */
	public void setImage(URL url, Rectangle region, Rectangle highlight) {
		disposeImage();
		this.url = url;
		this.region = region;
		this.highlight = highlight;
		error = null;
		if (url == null)
			error = "No image file";
		else if (url.getPath().toLowerCase(Locale.ROOT).endsWith(".svg"))
			error = "SVG image (no preview)";
		else
			try (InputStream in = url.openStream()) {
				image = new Image(getDisplay(), new ImageData(in));
			} catch (Exception e) {
				error = "Cannot show the image: " + e.getMessage();
			}
		setToolTipText(error);
		redraw();
	}

	public URL getURL() {
		return url;
	}

	public Rectangle getImageRegion() {
		return region;
	}

	public Rectangle getHighlight() {
		return highlight;
	}

	/** @return the size of the image file in pixels, null when it is not shown */
	public Point getImageSize() {
		if (image == null)
			return null;
		Rectangle b = image.getBounds();
		return new Point(b.width, b.height);
	}

	/** @return why the image is not shown, null when it is */
	public String getError() {
		return error;
	}

	private Rectangle source() {
		Rectangle b = image.getBounds();
		return region != null ? region.intersection(b) : b;
	}

	private double scale(Rectangle src, int width, int height) {
		return Math.min(1, Math.min(width / (double) Math.max(1, src.width), height / (double) Math.max(1, src.height)));
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		if (image == null) {
			GC gc = new GC(this);
			try {
				Point p = gc.textExtent(error != null ? error : "");
				return new Point(p.x + 4, p.y + 4);
			} finally {
				gc.dispose();
			}
		}
		Rectangle src = source();
		double s = scale(src, maxSize.x, maxSize.y);
		return new Point((int) Math.ceil(src.width * s) + 2, (int) Math.ceil(src.height * s) + 2);
	}

	private void paint(Event e) {
		if (image == null) {
			if (error != null)
				e.gc.drawText(error, 2, 2, true);
			return;
		}
		Rectangle src = source(), area = getClientArea();
		double s = scale(src, Math.min(maxSize.x, area.width - 2), Math.min(maxSize.y, area.height - 2));
		if (src.isEmpty() || s <= 0)
			return;
		e.gc.drawImage(image, src.x, src.y, src.width, src.height, 1, 1, (int) Math.round(src.width * s), (int) Math.round(src.height * s));
		if (highlight != null) {
			e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
			e.gc.drawRectangle(1 + (int) Math.round((highlight.x - src.x) * s), 1 + (int) Math.round((highlight.y - src.y) * s),
					Math.max(1, (int) Math.round(highlight.width * s) - 1), Math.max(1, (int) Math.round(highlight.height * s) - 1));
		}
	}

	private void disposeImage() {
		if (image != null)
			image.dispose();
		image = null;
	}
}
