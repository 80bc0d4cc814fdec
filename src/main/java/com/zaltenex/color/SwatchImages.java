package com.zaltenex.color;

import com.zaltenex.ApplicationUI;
import com.zaltenex.swt.GraphicsGC;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Small cached color swatch images.
 */
public final class SwatchImages {
	/**
	 * Insertion order makes the first key the oldest entry, which is evicted first. A disposed
	 * cached image is created again on the next get.
	 */
	private static final Map<Integer,Image> cache = new LinkedHashMap<>(64);

	private SwatchImages() {
	}

	// the ARGB color as a swatch image of 16 scaled pixels: a white background,
	// the color inset by 1px and a 1px dark gray frame
	public static synchronized Image get(int argb) {
		Image image = cache.get(argb);
		if((image != null) && !image.isDisposed()) return image;

		final int size = ApplicationUI.autoScaleUp(16);
		GraphicsGC ggc = new GraphicsGC(size,size);
		Graphics2D g2 = ggc.getGraphics();
		
		g2.setColor(Color.WHITE);
		g2.fillRect(0,0,size,size);
		// The alpha is kept, so a translucent color blends over the white background.
		g2.setColor(new Color(argb,true));
		// With size 16, the color covers 14x14 pixels from (1,1). drawRect(0,0,15,15) then paints
		// the outermost pixels 0 to 15.
		g2.fillRect(1,1,size - 2,size - 2);
		g2.setColor(new Color(0x606060));
		g2.drawRect(0,0,size - 1,size - 1);

		// The AWT drawing is copied into an SWT image, and the AWT side is then disposed.
		Image src = ggc.getImage();
		image = new Image(Display.getDefault(),size,size);
		GC gc = new GC(image);
		gc.drawImage(src,0,0);
		gc.dispose();
		src.dispose();
		ggc.dispose();

		// keep the cache from growing without end
		if(cache.size() >= 512) {
			Integer oldest = cache.keySet().iterator().next();
			Image old = cache.remove(oldest);
			if((old != null) && !old.isDisposed()) old.dispose();
		}
		cache.put(argb,image);
		return image;
	}
}
