package com.zaltenex.prop.editor.color.swt;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageDataProvider;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * A canvas that displays an {@link IPlane} colour diagram and manages an x-y
 * point within it. In strip mode only the Y axis is used and each row is drawn
 * in a single colour.
 * <p>
 * The rendered image is cached and only rebuilt when the plane or the size
 * changes.
 */
public class ColorDiagramCanvas extends Canvas
{
	/** Receives notifications of position changes */
	public static interface IPositionListener
	{
		/**
		 * Called after every moveTo with the clamped position, even when it did not change; x is
		 * always 0 in strip mode.
		 */
		void moved(ColorDiagramCanvas diagram, float x, float y);
	}

	/**
	 * Colour diagram planes.
	 */
	public static interface IPlane
	{
		/**
		 * Coordinates run 0..1 with y = 1 at the top row; only the low 24 bits of the result are
		 * drawn, so alpha is ignored.
		 */
		int rgb(float x, float y);
	}

	private IPlane plane;
	private final boolean strip;

	private int preferredWidth;
	private int preferredHeight;

	// Current selection in 0..1 coordinates; x ignored in strip mode.
	private float x;
	private float y;

	private Image image;
	private int imageWidth;
	private int imageHeight;

	private final List<IPositionListener> positionListeners = new ArrayList<IPositionListener>(2);
	private boolean dragging;
	private final ChooserColors colors;

	public ColorDiagramCanvas(Composite parent, IPlane plane, boolean strip, int preferredWidth, int preferredHeight, ChooserColors colors)
	{
		super(parent, SWT.DOUBLE_BUFFERED);
		this.plane = plane;
		this.strip = strip;
		this.colors = colors;

		// Kept at least 1 so computeSize never reports an empty preferred size.
		this.preferredWidth = Math.max(1, preferredWidth);
		this.preferredHeight = Math.max(1, preferredHeight);

		addListener(SWT.Paint, event -> paint(event.gc));
		// Drops the cached image on resize; getImage also rebuilds when the size differs.
		addListener(SWT.Resize, event -> invalidateImage());
		addListener(SWT.Dispose, event -> disposeImage());
		addListener(SWT.MouseDown, this::onMouseDown);
		addListener(SWT.MouseMove, this::onMouseMove);
		addListener(SWT.MouseUp, event -> dragging = false);
		addListener(SWT.KeyDown, this::onKeyDown);
		addListener(SWT.Traverse, this::onTraverse);
		addListener(SWT.FocusIn, event -> redraw());
		addListener(SWT.FocusOut, event -> redraw());
	}

	public boolean isStrip()
	{
		return strip;
	}

	/** Changes the plane, for example when the third colour component changes. */
	public void setPlane(IPlane plane)
	{
		this.plane = plane;
		invalidateImage();
	}

	/** Rebuilds the cached image on next paint. */
	public void invalidateImage()
	{
		disposeImage();
		redraw();
	}

	/** Sets the size used to compute the preferred size. */
	public void setPreferredSize(int width, int height)
	{
		preferredWidth = Math.max(1, width);
		preferredHeight = Math.max(1, height);
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed)
	{
		int width = wHint != SWT.DEFAULT ? wHint : preferredWidth;
		int height = hHint != SWT.DEFAULT ? hHint : preferredHeight;
		return new Point(width, height);
	}

	public float getX()
	{
		return x;
	}

	public float getY()
	{
		return y;
	}

	/** Positions the selection without notifying listeners. Redraws if it moved. */
	public void setPosition(float x, float y)
	{
		// Strip mode pins x to 0; clampUnit maps NaN to 0, so the stored position stays in 0..1.
		float newX = strip ? 0 : ColorModel.clampUnit(x);
		float newY = ColorModel.clampUnit(y);
		if (newX != this.x || newY != this.y)
		{
			this.x = newX;
			this.y = newY;
			redraw();
		}
	}

	public void addPositionListener(IPositionListener listener)
	{
		positionListeners.add(listener);
	}

	public void removePositionListener(IPositionListener listener)
	{
		positionListeners.remove(listener);
	}

	/** Positions the selection and notifies position listeners. */
	public void moveTo(float x, float y)
	{
		setPosition(x, y);
		// Iterates over a copy so a listener may add or remove listeners during notification.
		for (IPositionListener listener : positionListeners.toArray(new IPositionListener[positionListeners.size()]))
			listener.moved(this, this.x, this.y);
	}

	private void moveToPixel(int px, int py)
	{
		Rectangle bounds = getClientArea();
		// A client area of 0 or 1 pixel would divide by zero below, so clicks are ignored.
		if (bounds.width <= 1 || bounds.height <= 1)
			return;
		// Pixel 0 maps to 0 and the last pixel to 1, and y is inverted. For example, a height of
		// 101 with py = 25 gives 1 - 25/100 = 0.75. Drags outside the canvas give values outside
		// 0..1, which setPosition clamps.
		float fx = strip ? 0 : (float) px / (bounds.width - 1);
		float fy = 1 - (float) py / (bounds.height - 1);
		moveTo(fx, fy);
	}

	private void onMouseDown(Event event)
	{
		if (event.button != 1)
			return;
		setFocus();
		dragging = true;
		moveToPixel(event.x, event.y);
	}

	private void onMouseMove(Event event)
	{
		// Stops dragging once button 1 is no longer held, even if the MouseUp was never received.
		if (dragging && (event.stateMask & SWT.BUTTON1) != 0)
			moveToPixel(event.x, event.y);
		else
			dragging = false;
	}

	private void onKeyDown(Event event)
	{
		// Arrow keys move 1% of the range; page keys move 10%.
		float step = 0.01f;
		switch (event.keyCode)
		{
			case SWT.ARROW_UP:
				moveTo(x, y + step);
				break;
			case SWT.ARROW_DOWN:
				moveTo(x, y - step);
				break;
			case SWT.ARROW_LEFT:
				// In strip mode this returns before doit is cleared, so the key is not consumed.
				if (strip)
					return;
				moveTo(x - step, y);
				break;
			case SWT.ARROW_RIGHT:
				if (strip)
					return;
				moveTo(x + step, y);
				break;
			case SWT.PAGE_UP:
				moveTo(x, y + step * 10);
				break;
			case SWT.PAGE_DOWN:
				moveTo(x, y - step * 10);
				break;
			default:
				return;
		}
		// Consumes only the keys that moved the selection.
		event.doit = false;
	}

	/** Lets tab traversal leave the canvas, but keeps arrow and page keys for moving the selection. */
	private void onTraverse(Event event)
	{
		// Vetoing arrow and page traversal makes those keys arrive as KeyDown; tab still leaves
		// the canvas.
		switch (event.detail)
		{
			case SWT.TRAVERSE_TAB_PREVIOUS:
			case SWT.TRAVERSE_TAB_NEXT:
				event.doit = true;
				break;
			case SWT.TRAVERSE_ARROW_PREVIOUS:
			case SWT.TRAVERSE_ARROW_NEXT:
			case SWT.TRAVERSE_PAGE_PREVIOUS:
			case SWT.TRAVERSE_PAGE_NEXT:
				event.doit = false;
				break;
		}
	}

	private void disposeImage()
	{
		if (image != null)
		{
			image.dispose();
			image = null;
		}
	}

	/**
	 * Builds the image data for this canvas at the given zoom (in percent).
	 */
	public ImageData buildImageData(int width, int height, int zoom)
	{
		// Scales logical size to device pixels. For example, 200x100 at zoom 150 gives 300x150,
		// and the size is never below 1.
		int w = Math.max(1, Math.round(width * zoom / 100f));
		int h = Math.max(1, Math.round(height * zoom / 100f));
		// A 24-bit direct palette with masks 0xFF0000, 0xFF00 and 0xFF, matching the RRGGBB values
		// written below.
		ImageData data = new ImageData(w, h, 24, new PaletteData(0xFF << 16, 0xFF << 8, 0xFF));
		int[] pixel = new int[w];
		IPlane p = plane;
		for (int y = 0; y < h; y++)
		{
			// A single-row image uses fy = 0 instead of dividing by zero.
			float fy = h > 1 ? 1 - (float) y / (h - 1) : 0;
			if (strip)
			{
				// One plane lookup per row in strip mode, because every pixel in the row shares
				// the same colour.
				int rgb = p.rgb(0, fy) & 0xFFFFFF;
				for (int x = 0; x < w; x++)
					pixel[x] = rgb;
			}
			else
			{
				for (int x = 0; x < w; x++)
				{
					float fx = w > 1 ? (float) x / (w - 1) : 0;
					pixel[x] = p.rgb(fx, fy) & 0xFFFFFF;
				}
			}
			// The row buffer is reused; each row is copied into the image data here.
			data.setPixels(0, y, w, pixel, 0);
		}
		return data;
	}

	private Image getImage(int width, int height)
	{
		if (image != null && (imageWidth != width || imageHeight != height))
			disposeImage();
		if (image == null)
		{
			imageWidth = width;
			imageHeight = height;
			// SWT calls the provider once per zoom it needs, so each display scale gets its own
			// full-resolution rendering of the same logical size.
			ImageDataProvider provider = zoom -> buildImageData(width, height, zoom);
			image = new Image(getDisplay(), provider);
		}
		return image;
	}

	private void paint(GC gc)
	{
		Rectangle bounds = getClientArea();
		// Nothing is drawn until the canvas has a non-empty area.
		if (bounds.width <= 0 || bounds.height <= 0)
			return;

		gc.drawImage(getImage(bounds.width, bounds.height), 0, 0);

		int px = strip ? bounds.width / 2 : Math.round(x * (bounds.width - 1));
		// This is the inverse of the moveToPixel mapping, so the marker lands on the pixel that
		// was clicked.
		int py = Math.round((1 - y) * (bounds.height - 1));

		gc.setLineWidth(1);
		if (strip)
		{
			// Horizontal bar: a dark line between two light lines.
			gc.setForeground(colors.markerDark());
			gc.drawLine(0, py, bounds.width - 1, py);
			gc.setForeground(colors.markerLight());
			gc.drawLine(0, py - 1, bounds.width - 1, py - 1);
			gc.drawLine(0, py + 1, bounds.width - 1, py + 1);
		}
		else
		{
			// Target: a light ring between two dark rings.
			gc.setForeground(colors.markerLight());
			// The light ring of radius 5 sits between dark rings of radius 4 and 6, so it stays
			// visible on both light and dark areas.
			gc.drawOval(px - 5, py - 5, 10, 10);
			gc.setForeground(colors.markerDark());
			gc.drawOval(px - 4, py - 4, 8, 8);
			gc.drawOval(px - 6, py - 6, 12, 12);
		}

		// FocusIn and FocusOut trigger a redraw so this rectangle follows keyboard focus.
		if (isFocusControl())
			gc.drawFocus(0, 0, bounds.width, bounds.height);
	}
}
