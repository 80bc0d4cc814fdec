package com.zaltenex.swt;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;

/**
 * An AWT drawing surface whose content is turned into an SWT image: draw with
 * {@link #getGraphics()}, then take the image with {@link #getImage()}.
 */
public class GraphicsGC {
	private final BufferedImage image;
	private final int depth;
	private Graphics2D graphics;

	/** A surface with transparency (32 bits). */
	public GraphicsGC(int width, int height) {
		this(width, height, 32);
	}

	/**
	 * @param depth 24 for an opaque image, else (e.g. 32, or -1 for the default) an image with transparency
	 */
	public GraphicsGC(int width, int height, int depth) {
		this.depth = depth == 24 ? 24 : 32;
		image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
	}

	/** @return the graphics to draw with (anti-aliased), the same until {@link #dispose()} */
	public Graphics2D getGraphics() {
		if (graphics == null) {
			graphics = image.createGraphics();
			graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		}
		return graphics;
	}

	/** @return a new SWT image of what was drawn, to be disposed by the caller */
	public Image getImage() {
		int w = image.getWidth(), h = image.getHeight();
		ImageData data = new ImageData(w, h, 24, new PaletteData(0xff0000, 0x00ff00, 0x0000ff));
		int[] argb = image.getRGB(0, 0, w, h, null, 0, w);
		byte[] alpha = depth == 32 ? new byte[w * h] : null;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int p = argb[y * w + x];
				data.setPixel(x, y, p & 0xffffff);
				if (alpha != null)
					alpha[y * w + x] = (byte) (p >>> 24);
			}
		}
		if (alpha != null)
			data.alphaData = alpha;
		return new Image(Display.getDefault(), data);
	}

	/** Release the graphics. */
	public void dispose() {
		if (graphics != null) {
			graphics.dispose();
			graphics = null;
		}
	}
}
