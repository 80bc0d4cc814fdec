package com.zaltenex.swt;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.editor.color.swt.ColorChooserComposite;
import com.galvedor.ILog;
import com.galvedor.prop.GColor;
import com.galvedor.prop.GProp;

import java.awt.Graphics;
import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

/**
 * UI helper class that displays a color image on SWT widgets, and allows the user to pick a color from a dropdown dialog.
 */
public class ColorSelectionWidget {
	/** Watch-dog that can prevent the dialog to disappear (e.g. Gtk bug). */
	private DropDownDeactivateGuard deactivateGuard = new DropDownDeactivateGuard(this::isPointerInside);
	/** Width of the underlying widget. */
	private int width;
	/** Height of the underlying widget. */
	private int height;
	/** Currently selected color value. */
	private int color;
	/** Whether alpha/transparency is enabled or not. */
	private final boolean alphaEnabled;
	/** Optional background for image in case of transparent colors, or -1 for default. */
	private final int backgroundColor;
	/** Color depth to use for the image painted. */
	private final int depth;
	/** The shell where the color drop down dialog will be placed. */
	private Shell shell;
	/** The currently displayed drop down dialog, otherwise {@code null}. */
	private DropDownDialog dropDown;
	/** The last drawn image, or {@code null} if none drawn. */
	private Image previewImage;
	/**
	 * Set to {@code true} while the dialog is being opened and positioned, then set to {@code false}.
	 * If set, deactivation of the shell does not hide the dialog.
	 */
	private boolean ignoreDeactivate;
	private IColorSelectionWidget selectionListener;
	private Widget widget;
	private int margin, itemIndex;
	private Object attachment;
	private Runnable redrawCallback;
	
	/** Parent context for resolving color references. */
	private GProp<?> context;
	/** Current color reference name, or {@code null} if none selected. */
	private String reference;

	/**
	 * Clicking the arrow of the drop-down item opens the inline chooser. Clicking the item body
	 * opens a modal dialog: the alpha-capable dialog when alpha is on, otherwise the native SWT
	 * dialog.
	 */
	private final SelectionListener selectionHandler = new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent event) {
			// SWT sets detail to ARROW only when the arrow part of a DROP_DOWN tool item is
			// pressed.
			if (event.detail == SWT.ARROW) {
				showDropDown();
			}
			else {
				// The popup is closed first so that it and the modal dialog are never shown
				// together.
				hideDropDown();
				int color = ColorSelectionWidget.this.color;
				int newColor;
				if (alphaEnabled) {
					GColor c = new com.zaltenex.prop.editor.dialog.ColorDialog(shell, color, alphaEnabled).open();
					// A null result means the dialog was cancelled, so the color stays as it was
					// and no listener is told.
					if (c == null) return;
					newColor = c.getColor();
				}
				else {
					org.eclipse.swt.widgets.ColorDialog cd = new org.eclipse.swt.widgets.ColorDialog(shell, SWT.NONE);
					// The value is split into channels, e.g. 0x3366CC becomes RGB(0x33, 0x66,
					// 0xCC).
					cd.setRGB(new org.eclipse.swt.graphics.RGB((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF));
					RGB d = cd.open();
					if (d == null) return;
					// This packs the channels back to 0xRRGGBB with no alpha byte, the same form
					// setColor keeps when alpha is off.
					newColor = (d.red << 16) | (d.green << 8) | d.blue;
				}
				onNewColor(newColor);
			}
		}
	};

	private final ShellListener shellHandler = new ShellListener() {
		@Override public void shellActivated(ShellEvent e){}
		@Override public void shellDeiconified(ShellEvent e){}

		@Override
		public void shellClosed(ShellEvent e) {
			hideDropDown();
		}
		@Override
		public void shellDeactivated(ShellEvent e) {
			// ignoreDeactivate covers the time the popup is being opened and placed. The guard
			// covers the short Gtk grace period after that.
			if (!ignoreDeactivate && !deactivateGuard.isIgnored())
				hideDropDown();
		}

		@Override
		public void shellIconified(ShellEvent e) {
			hideDropDown();
		}
	};

	/**
	 * This frees the preview image and detaches from the shell, which outlives the widget. A
	 * removal failure on a shell that is already disposed is ignored.
	 */
	private final Listener disposeHandler = (Event e) -> {
		if (previewImage != null) {
			previewImage.dispose();
			previewImage = null;
		}
		try { shell.removeShellListener(shellHandler); }catch(Exception x) {}
		hideDropDown();
	};

	/**
	 * Creates a new color selection helper.
	 * @param color 0xRRGGBB color value (or ARGB color value if {@code alphaEnabled} is {@code true})
	 * @param alpha specifies if alpha (transparency) is enabled or not
	 * @param backgroundColor background color used to fill image for transparent colors, or -1 for default.
	 */
	public ColorSelectionWidget(int color, boolean alpha, int backgroundColor, int depth) {
		this.alphaEnabled = alpha;
		this.backgroundColor = backgroundColor;
		this.depth = depth;
		setColor(color);
	}

	/** Sets the color value shown by the widget. */
	public void setColor(int color) {
		// Without alpha the top byte is dropped, e.g. 0xFF112233 becomes 0x112233, so later
		// comparisons see RGB only. This neither repaints nor notifies.
		if (!alphaEnabled) color &= 0xFFFFFF;
		this.color = color;
	}

	/** Sets the context used to resolve color references. */
	public void setContext(GProp<?> context) {
		this.context = context;
	}

	/** Returns the currently selected color reference, or {@code null} if none. */
	public String getSelectedReference() {
		return reference;
	}

	/** Sets the listener to notify when the user selects a new color. */
	public void setSelectionListener(IColorSelectionWidget listener) {
		this.selectionListener = listener;
	}

	/** Associates a custom object with this widget. */
	public void setAttachment(Object value) {
		attachment = value;
	}

	/** Returns the attached object, see {@code setAttachment()}. */
	public Object getAttachment() {
		return attachment;
	}

	/**
	 * Inserts a {@code ToolItem} control to the specified toolbar with color preview.
	 * The {@code ColorSelectionWidget} instance must be stored for as long as its visible.
	 * @param parent the toolbar where to create the item
	 * @param width the width
	 * @param height the height
	 * @return the tool item
	 */
	public ToolItem createToolItem(ToolBar parent, int width, int height) {
		ToolItem tb = new ToolItem(parent, SWT.DROP_DOWN);
		tb.addSelectionListener(selectionHandler);
		// The toolbar preview gets a 2 pixel margin around the swatch.
		setWidget(parent.getShell(), tb, width, height, 2);
		return tb;
	}

	/**
	 * Creates a tool bar containing a {@code ToolItem} control with a color preview.
	 * The {@code ColorSelectionWidget} instance must be stored for as long as its visible.
	 * @param parent the parent of the toolbar
	 * @param width the width
	 * @param height the height
	 * @return the tool bar
	 */
	public ToolBar createWidget(Composite parent, int width, int height) {
		ToolBar bar = new ToolBar(parent, SWT.FLAT);
		createToolItem(bar, width, height);
		return bar;
	}

	/**
	 * Sets the specified widget.
	 * Must support {@code setImage()}, {@code getBounds()} and {@code getParent()} methods.
	 * @param shell the shell that will contain the dialog window
	 * @param widget the widget to set
	 * @param margin pixel size of border
	 */
	public void setWidget(Shell shell, Widget widget, int width, int height, int margin) {
		// A second call would register the shell and dispose listeners twice, so it is rejected.
		if (this.widget != null)
			throw new InternalError("Multiple calls to setWidget() is not allowed");
		this.width = width;
		this.height = height;
		this.shell = shell;
		this.widget = widget;
		this.margin = margin;

		shell.addShellListener(shellHandler);
		widget.addListener(SWT.Dispose, disposeHandler);
		paintImage();
	}

	/**
	 * Associates the widget with a custom {@code Runnable}-backed redraw callback.
	 * @param shell the shell that will contain the drop-down dialog window
	 * @param widget the widget to which the dispose listener will be attached
	 * @param redrawCallback the redraw callback
	 */
	public void setWidget(Shell shell, Widget widget, Runnable redrawCallback) {
		if (this.widget != null)
			throw new InternalError("Multiple calls to setWidget() is not allowed");
		this.shell = shell;
		this.widget = widget;

		shell.addShellListener(shellHandler);
		widget.addListener(SWT.Dispose, disposeHandler);
		// On this path width, height and margin stay 0 and nothing is painted yet. paintImage only
		// runs the callback.
		this.redrawCallback = redrawCallback;
	}

	/**
	 * Sets the specified widget.
	 * Must support {@code setImage()}, {@code getBounds()} and {@code getParent()} methods.
	 * @param shell the shell that will contain the dialog window
	 * @param item the table item to set
	 * @param itemIndex the item index
	 * @param margin pixel size of border
	 */
	public void setWidget(Shell shell, TableItem item, int itemIndex, int width, int height, int margin) {
		// itemIndex must be set before delegating, because paintImage inside setWidget uses it to
		// pick the table column.
		this.itemIndex = itemIndex;
		setWidget(shell, (Widget)item, width, height, margin);
	}

	/**
	 * The image is (width + 2*margin) by (height + 2*margin), e.g. 16x16 with margin 2 gives
	 * 20x20. A 1 pixel black frame sits just inside the margin.
	 */
	private void paintImage() {
		if (widget.isDisposed()) return;
		if (redrawCallback != null) {
			redrawCallback.run();
			return;
		}
		GraphicsGC gc = new GraphicsGC(width + margin * 2, height + margin * 2, depth);
		Graphics g = gc.getGraphics();
		if (alphaEnabled) {
			if (backgroundColor == -1) {
				Color c = ApplicationUI.getInstance().widgetBackground;
				g.setColor(new java.awt.Color(c.getRed(), c.getGreen(), c.getBlue()));
			}
			else g.setColor(new java.awt.Color(backgroundColor));
			// The backing is filled first so that a translucent color blends against it. The inset
			// of 1 leaves room for the frame.
			g.fillRect(1 + margin, 1 + margin, width - 2, height - 2);
		}

		// The top byte is read as alpha only when alpha is enabled.
		g.setColor(new java.awt.Color(color, alphaEnabled));
		g.fillRect(1 + margin, 1 + margin, width - 2, height - 2);

		g.setColor(java.awt.Color.black);
		g.drawRect(margin, margin, width - 1, height - 1);

		// Each repaint allocates a new image, so the previous one is freed here.
		if (previewImage != null) previewImage.dispose();
		previewImage = gc.getImage();
		// Make sure we set the image if the widget supports it.
		if ((widget instanceof TableItem) && itemIndex >= 0) {
			((TableItem)widget).setImage(itemIndex, previewImage);
		}
		else {
			// Widgets other than table items get the image through reflection. A widget without
			// setImage only prints the failure.
			try {
				widget.getClass().getMethod("setImage", Image.class).invoke(widget, new Object[]{ previewImage });
			}
			catch(Exception x) { x.printStackTrace(); }
		}
		g.dispose();
		gc.dispose();
	}

	/**
	 * Notifies a new color has been selected.
	 * @param color the new color
	 */
	public void onNewColor(int color) {
		// An unchanged color sends no notification and no repaint. Changes to the reference alone
		// go through applyReference.
		if (color != this.color) {
			this.color = color;
			if (selectionListener != null) selectionListener.onNewColor(this, color);
			paintImage();
		}
	}

	/** Returns the current color value. */
	public int getColor() {
		return color;
	}

	/**
	 * Hides the dropdown dialog. This function does nothing if the dialog is not visible.
	 */
	public void hideDropDown() {
		if (dropDown != null) {
			// Dispose failures are swallowed, and the field is cleared anyway so that later calls
			// do nothing.
			try { dropDown.dialogShell.dispose(); }catch(Exception x) {}
			dropDown = null;
		}
	}

	/**
	 * Shows the dropdown dialog.
	 */
	public void showDropDown() {
		// The popup captures the current color and reference so that cancelling can restore them.
		hideDropDown();
		dropDown = new DropDownDialog(shell, color);
		dropDown.showDialog();
	}

	/**
	 * The guard uses this check. It is true when the pointer or focus is in the popup, or in the
	 * parent of the host widget. A host without getParent counts as outside.
	 */
	private boolean isPointerInside() {
		if (shell == null || shell.isDisposed()) return false;
		Display display = shell.getDisplay();
		Point pointer = display.getCursorLocation();
		Control focus = display.getFocusControl();

		// (1) The drop-down dialog itself, or a control inside it.
		org.eclipse.swt.widgets.Shell dlg = dropDown != null ? dropDown.dialogShell : null;
		if (dlg != null && !dlg.isDisposed() && (dlg.getBounds().contains(pointer) || isDescendant(focus, dlg)))
			return true;

		// (2) The parent of the hosting widget.
		org.eclipse.swt.widgets.Control host;
		try {
			host = (org.eclipse.swt.widgets.Control) widget.getClass().getMethod("getParent").invoke(widget);
		}
		catch(Exception x) {
			return false;
		}
		if (host == null || host.isDisposed()) return false;
		// getCursorLocation is in display coordinates, so the host origin is converted to match.
		org.eclipse.swt.graphics.Point loc = host.toDisplay(0, 0);
		org.eclipse.swt.graphics.Point size = host.getSize();
		return new org.eclipse.swt.graphics.Rectangle(loc.x, loc.y, size.x, size.y).contains(pointer)
				|| isDescendant(focus, host);
	}

	/** Returns {@code true} if {@code c} is {@code ancestor} or nested inside it. */
	private static boolean isDescendant(org.eclipse.swt.widgets.Control c, org.eclipse.swt.widgets.Control ancestor) {
		while (c != null) {
			if (c == ancestor) return true;
			c = c.getParent();
		}
		return false;
	}

	/** Drop-down dialog containing the color chooser. */
	private class DropDownDialog extends Dialog {
		private Shell dialogShell;
		private ColorChooserComposite chooser;
		private int initialColor;
		private final String initialReference;

		private DropDownDialog(Shell parent, int color) {
			super(parent, 0);
			initialColor = color;
			initialReference = reference;
		}

		private void showDialog() {
			createDialogContents();

			// Opening the popup deactivates the host shell, so hiding is suppressed before open().
			// The grace period of the guard also starts here.
			ignoreDeactivate = true;
			deactivateGuard.opened();
			dialogShell.open();

			// Position after the shell is opened.
			Rectangle r;
			Control parent;
			try {
				Class<?> c = widget.getClass();
				r = (Rectangle)c.getMethod("getBounds").invoke(widget);
				parent = (Control)c.getMethod("getParent").invoke(widget);
			}
			catch(Exception x) {
				ILog.SEVERE(this.getClass(), "Failed getting widget info", x);
				ignoreDeactivate = false;
				return;
			}

			// Widget bounds are relative to the parent. The popup is placed directly below the
			// widget at y + height.
			Point loc = parent.toDisplay(new Point(r.x, r.y));
			Point pref = chooser.getPreferredSizeInPoints();
			int MARGIN = 10;	// Visual margin inside the dialog.
			// For example, a preferred size of 200x150 gives a 220x170 popup.
			int w = pref.x + MARGIN * 2;
			int h = pref.y + MARGIN * 2;

			dialogShell.setBounds(loc.x, loc.y + r.height, w, h);
			// The popup's own deactivation listener is added only after it is opened and placed.
			dialogShell.addShellListener(shellListener);
			ignoreDeactivate = false;
		}
		private void acceptColor() {
			hideDropDown();
		}

		private void cancelColor() {
			// Cancel restores both the color and the reference from open time. This notifies the
			// listener when live edits had changed them.
			applyReference(initialColor, initialReference);
			hideDropDown();
		}

		private final ShellListener shellListener = new ShellListener() {
			@Override public void shellClosed(ShellEvent e){ hideDropDown(); }
			@Override public void shellActivated(ShellEvent e){}
			@Override public void shellIconified(ShellEvent e){ hideDropDown(); }
			@Override public void shellDeiconified(ShellEvent e){}
			@Override
			public void shellDeactivated(ShellEvent e) {
				if (!deactivateGuard.isIgnored()) {
					hideDropDown();
				}
			}
		};

		private void createDialogContents() {
			dialogShell = new Shell(this.getParent(), SWT.BORDER);
			dialogShell.setLayout(new GridLayout());
			dialogShell.addListener(SWT.Traverse, (Event e) -> {
				if (e.detail == SWT.TRAVERSE_ESCAPE) {
					// doit=false keeps the default traversal from acting on the key, so Escape
					// only cancels and Return only accepts.
					e.doit = false;
					cancelColor();
				}
				else if (e.detail == SWT.TRAVERSE_RETURN) {
					e.doit = false;
					acceptColor();
				}
			});

			chooser = ColorChooserComposite.create(dialogShell, initialColor, alphaEnabled, context, null);
			chooser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			chooser.setAcceptHandler(() -> acceptColor());
			chooser.setCancelHandler(() -> cancelColor());
			// Chooser changes are applied live. The reference is stored before the listener is told,
			// so it can read it through getSelectedReference.
			chooser.addColorListener((comp, color, ref) -> {
				if (widget.isDisposed()) return; // cell/widget removed while the dialog was open
				// The mask matches setColor when alpha is off.
				applyReference(alphaEnabled ? color : color & 0xFFFFFF, ref);
			});
		}
	}

	/**
	 * Applies {@code color} and {@code reference} together. When the color value changed this delegates to
	 * {@code onNewColor()}; otherwise, if only the reference changed, it notifies the listener and repaints the image
	 * so the change is not missed.
	 */
	private void applyReference(int color, String reference) {
		boolean referenceChanged = !Objects.equals(reference, this.reference);
		// The reference is assigned before any notification so that listeners see the new one.
		this.reference = reference;
		if (color != this.color)
			onNewColor(color);
		else if (referenceChanged && !widget.isDisposed()) {
			if (selectionListener != null) selectionListener.onNewColor(this, color);
			paintImage();
		}
	}

}
