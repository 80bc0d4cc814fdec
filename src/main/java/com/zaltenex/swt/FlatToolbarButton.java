/*
 * A flat toolbar button built on a label: it paints a hover or pressed background image and a
 * centered icon, choosing the icon from the enabled state and hover state. Mouse and paint events
 * all go through one inner handler, which tracks hover, sets the pressed flag and calls
 * updateImage; updateImage picks the label image and the current icon, then repaints at once. A
 * click fires the listener only on a left-button release inside the button. When no disabled image
 * is given, a gray copy of the icon is made on first need and disposed when the icon changes or
 * the button is disposed.
 */
package com.zaltenex.swt;

import com.zaltenex.ApplicationUI;
import com.galvedor.swt.widget.IZ_CLabel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

public class FlatToolbarButton extends IZ_CLabel {

	/**
	 *
	 * @param parent the parent composite
	 * @param name Name of toolbar image in {@code com.zaltenex.ApplicationUI} without file extension.
	 * @param listener the button listener
	 */
	public FlatToolbarButton(Composite parent, String name, IFlatToolbarButton listener) {
		// No hover image is loaded here, so hovering keeps the normal icon.
		this(parent,
				ApplicationUI.getInstance().getWorkBenchImage(name),
				(Image)null,
				ApplicationUI.getInstance().getWorkBenchImage(name + "_DISABLED"),
				listener);
	}
	public FlatToolbarButton(Composite parent, Image image, IFlatToolbarButton listener) {
		this(parent, image, (Image)null, (Image)null, listener);
	}
	public FlatToolbarButton(Composite parent, Image image, Image disabled, IFlatToolbarButton listener) {
		this(parent, image, (Image)null, disabled, listener);
	}
	public FlatToolbarButton(Composite parent, Image image, Image hover, Image disabled, IFlatToolbarButton listener) {
		super(parent, SWT.NONE);

		// The image is required because the gray disabled icon is derived from it.
		if (image == null)
			throw new NullPointerException("image = null");

		this.listener = listener;
		// The listener must not be null here, since its integration is fetched right away.
		this.integration = listener.getIntegration(this);

		// Only the gray image is created by this button, so it is the only image disposed here.
		addDisposeListener((DisposeEvent e) -> disposeGrayImage());

		ApplicationUI R = ApplicationUI.getInstance();
		hoverButtonImage = R.imageHoverButton;
		downButtonImage = R.imageDownButton;
		setBackground(R.transparent);

		// One handler object serves all four listener kinds, so they share its hover flag.
		addMouseListener(comp);
		addMouseMoveListener(comp);
		addMouseTrackListener(comp);
		addPaintListener(comp);

		this.image = image;
		this.hoverImage = hover;
		this.disabledImage = disabled;
		updateImage();

		if (integration != null) integration.initialize(this);
	}

	public void setSelection(boolean selection) {
		selected = selection;
		updateImage();
	}

	public boolean getSelection() {
		return selected;
	}

	private void handleSelect(MouseEvent e) {
		// e.count == 1 keeps the second click of a double-click from selecting again, and
		// comp.hovered drops a release that happens after the pointer left.
		if (listener != null && comp.hovered && e.count == 1 && e.button == 1)
			listener.onSelected(this);
	}

	public void setDoubleClickListener(Runnable doubleClickListener) {
		this.doubleClickListener = doubleClickListener;
	}

	private void handleDoubleClick(MouseEvent e) {
		if (doubleClickListener != null && comp.hovered && e.button == 1)
			doubleClickListener.run();
	}

	public void setListener(IFlatToolbarButton listener) {
		checkWidget();
		this.listener = listener;
		// A new listener may bring a different integration, so it is fetched and initialized
		// again.
		integration = listener.getIntegration(this);
		if (integration != null) integration.initialize(this);
	}

	private void updateImage() {
		boolean enabled = isEnabled();
		boolean hover = comp.hovered && this.hovered && enabled;

		// Calls the inherited setImage for the background, since the override replaces the icon.
		// With no hover and no selection it is null; when hovered, enabled and not pressed it is
		// the hover image; when selected, or when pressed while enabled, it is the down image.
		super.setImage(!hover && !selected ? null : !selected && (!pressed || !enabled) ? hoverButtonImage : downButtonImage);

		// Select the icon to draw (disabled, normal or hover icon).
		currentImage = !enabled ? getDisabledImage()
				: !hover ? image
				: hoverImage != null ? hoverImage
				: image;

		// update() paints right away instead of waiting for the event loop.
		redraw();
		update();
	}
	/**
	 * This hovered follows only enter and exit; hover needs it and the handler's own flag, which
	 * also checks the pointer position.
	 */
	private boolean hovered, pressed, selected;

	private class ButtonInputHandler implements
		MouseListener, MouseMoveListener, MouseTrackListener, PaintListener
	{
		private boolean hovered;

		private void updateHover(MouseEvent e) {
			// Mouse events can carry positions outside the client area, so hover is worked out
			// from the coordinates.
			boolean hovered = getClientArea().contains(e.x, e.y);
			if (hovered == this.hovered) return;

			this.hovered = hovered;
			updateImage();
		}

		// --- MouseListener ---------------------------------------------------------------------------------
		@Override
		public void mouseDoubleClick(MouseEvent e) {
			updateHover(e);
			handleDoubleClick(e);
		}

		@Override
		public void mouseDown(MouseEvent e) {
			updateHover(e);
			if (e.button == 1) {
				pressed = true;
				updateImage();
			}
		}

		@Override
		public void mouseUp(MouseEvent e) {
			updateHover(e);
			if (e.button == 1) {
				pressed = false;
				updateImage();
				// The pressed look is cleared before the listener runs.
				handleSelect(e);
			}
		}

		// ---- MouseMoveListener ---------------------------------------------------------------------------
		@Override
		public void mouseMove(MouseEvent e) {
			updateHover(e);
		}

		// --- MouseTrackListener ------------------------------------------------------------------------------
		@Override
		public void mouseHover(MouseEvent e) {
			updateHover(e);
		}

		@Override
		public void mouseEnter(MouseEvent e) {
			FlatToolbarButton.this.hovered = true;
			this.hovered = true;
			updateImage();
		}

		@Override
		public void mouseExit(MouseEvent e) {
			FlatToolbarButton.this.hovered = false;
			this.hovered = false;
			updateImage();
		}

		// --- PaintListener ------------------------------------------------------------------------------
		@Override
		public void paintControl(PaintEvent e) {
			Point s = getSize();
			boolean enabled = isEnabled();
			boolean hover = FlatToolbarButton.this.hovered && hovered && enabled;

			// Draw hover button background.
			if (hover || selected) {
				// Centers the 23x20 background; a 33x30 button gives offsets 5 and 5.
				int offs1 = (s.x - 23) / 2;
				int offs2 = (s.y - 20) / 2;
				e.gc.drawImage(selected || (pressed && enabled) ? downButtonImage : hoverButtonImage, offs1, offs2);
			}

			// Draw the icon (or disabled icon) on the center.
			if (currentImage != null) {
				// Centers a 16x16 icon; at the default 23x20 size that is offsets 3 and 2.
				int offs1 = (s.x - 16) / 2;
				int offs2 = (s.y - 16) / 2;
				e.gc.drawImage(currentImage, offs1, offs2);
			}
		}

	}

	private final ButtonInputHandler comp = new ButtonInputHandler();
	private IFlatToolbarButton listener;
	private IFlatToolbarButtonIntegration integration;
	private Runnable doubleClickListener;

	private Image image, hoverImage, currentImage;
	private Image disabledImage;

	private Image grayImage;
	private Image hoverButtonImage, downButtonImage;

	@Override
	public void setImage(Image image) {
		checkWidget();
		if (image == this.image) return;

		this.image = image;
		// The old gray copy was made from the previous image and would show the wrong icon.
		disposeGrayImage();
		updateImage();
	}

	private Image getDisabledImage() {
		return disabledImage != null ? disabledImage : getGrayImage();
	}


	public void setDisabledImage(Image image) {
		checkWidget();
		if (image == disabledImage) return;

		disabledImage = image;
		disposeGrayImage();
		updateImage();
	}

	private Image getGrayImage() {
		if (grayImage == null) {
			// SWT.IMAGE_GRAY makes a new image resource, which this button must dispose.
			grayImage = new Image(getDisplay(), image, SWT.IMAGE_GRAY);
		}
		return grayImage;
	}

	public void setHoverImage(Image image) {
		checkWidget();
		if (image == hoverImage) return;

		hoverImage = image;
		updateImage();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		updateImage();
	}

	private void disposeGrayImage() {
		if (grayImage != null) {
			grayImage.dispose();
			grayImage = null;
		}
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) { return new Point(23, 20); }
}
