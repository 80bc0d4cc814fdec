package com.galvedor.swt;

import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.Locale;
import java.util.function.Consumer;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.osgi.framework.Version;

/**
 * An aggregation of various useful helpers for creating UIs based on SWT.
 */
public class SWTHelper {
	//
	// TABLE HELPERS
	//

	public static void resizeColumns(final Table table) {
		// Needs at least one column. The last column takes the client width left over by the
		// others, but never shrinks below its packed width. Example: width 500 with other columns
		// of 100 and 150 gives the last column 250, unless pack() makes it wider.
		final var tableSize = table.getClientArea();
		int lastColumnsWidth = tableSize.width;
		final int lastIndex = table.getColumnCount() - 1;
		// Visits indexes lastIndex-1 down to 0, so the last column itself is excluded.
		for (int i = lastIndex; --i >= 0;) {
			lastColumnsWidth -= table.getColumn(i).getWidth();
		}
		final var column = table.getColumn(lastIndex);
		column.pack();
		if (lastColumnsWidth > column.getWidth()) {
			column.setWidth(lastColumnsWidth);
		}
	}

	/**
	 * Same rule as the Table variant: at least one column is needed.
	 */
	public static void resizeColumns(final Tree tree) {
		final var treeSize = tree.getClientArea();
		int lastColumnsWidth = treeSize.width;
		final int lastIndex = tree.getColumnCount() - 1;
		for (int i = lastIndex; --i >= 0;) {
			lastColumnsWidth -= tree.getColumn(i).getWidth();
		}
		final var column = tree.getColumn(lastIndex);
		column.pack();
		if (lastColumnsWidth > column.getWidth()) {
			column.setWidth(lastColumnsWidth);
		}
	}

	/**
	 * Registers a listener to the parent of the given Table, that resizes the
	 * Table columns so, so that they completely fill the parent horizontally.
	 * The last Table column is enlarged to use the remaining space.
	 *
	 * @param table
	 *            Table which columns are to be resized
	 */
	public static void addTableColumnResizer(final Table table) {
		table.getParent().addControlListener(new ControlAdapter() {
			private boolean resizeScheduled;

			@Override
			public void controlResized(final ControlEvent e) {
				// The flag merges a burst of resize events into one deferred resize. It is cleared
				// before resizing, so a resize during the run schedules another.
				if (!resizeScheduled) {
					resizeScheduled = true;

					Display.getDefault().asyncExec(() -> {
						resizeScheduled = false;
						// The Table may be disposed before the deferred run.
						if (!table.isDisposed()) {
							resizeColumns(table);
						}
					});
				}
			}
		});
	}

	public static void addTreeColumnResizer(final Tree tree) {
		tree.getParent().addControlListener(new ControlAdapter() {
			private boolean resizeScheduled;

			@Override
			public void controlResized(final ControlEvent e) {
				if (!resizeScheduled) {
					resizeScheduled = true;

					Display.getDefault().asyncExec(() -> {
						resizeScheduled = false;
						if (!tree.isDisposed()) {
							resizeColumns(tree);
						}
					});
				}
			}
		});
	}

	/**
	 * Adds a column sorter to the Table.
	 *
	 * @param table
	 *            to be sorted
	 * @param naturalSort
	 *            sorting options of the columns, passed to the TableSorter
	 */
	public static void addTableSorter(final Table table, final String... naturalSort) {
		new TableSorter(table, naturalSort);
	}

	/**
	 * Shared by all Tables using addEditableTableColumn: they hold the last edited line and Text
	 * of any of them.
	 */
	private static int editedTableLine;
	private static Text editedTableText;

	/**
	 * Adds a cell editor to the Table, so that the user is able to edit the
	 * texts in the given column.
	 *
	 * @param table
	 *            Table which column is to be made editable
	 * @param to
	 *            index of the Table column to be made editable
	 * @param minimumWidth
	 *            minimum width of the editor
	 * @param listener
	 *            Listener, that is called each time the value has been changed
	 * @return the TableEditor that is the editor handler.
	 */
	public static TableEditor addEditableTableColumn(final Table table, final int to, final int minimumWidth,
			final ModifyListener listener) {
		final var editor = new TableEditor(table);
		editor.horizontalAlignment = SWT.LEFT;
		editor.verticalAlignment = SWT.CENTER;
		editor.grabHorizontal = true;
		editor.minimumWidth = minimumWidth;

		table.addListener(SWT.Selection, event -> {
			// Only one editor Text exists per TableEditor. The previous one is disposed on each
			// selection, also when no item is selected.
			final var oldEditor = editor.getEditor();
			if (oldEditor != null) {
				oldEditor.dispose();
			}

			// Identify the selected row
			final var item = (TableItem) event.item;
			if (item == null) {
				return;
			}

			// The control that will be the editor must be a child of the Table
			final var foreground = item.getForeground(to);
			final var background = item.getBackground(to);
			final var newEditor = new Text(table, SWT.NONE);
			editedTableText = newEditor;
			newEditor.addDisposeListener(e -> {
				// The identity check makes only the disposal of the current Text clear the field.
				if (e.widget == editedTableText) {
					// Forget the edited Text once it is disposed
					editedTableText = null;
				}
			});
			newEditor.setForeground(foreground);
			newEditor.setBackground(background);
			newEditor.setText(item.getText(to));
			// Added before the caller's listener, so that listener sees the item cell already
			// updated.
			newEditor.addModifyListener(e -> {
				final var text = (Text) editor.getEditor();
				editor.getItem().setText(to, text.getText());
			});
			if (listener != null) {
				newEditor.addModifyListener(listener);
			}
			// Selecting all lets typing replace the whole value.
			newEditor.selectAll();
			newEditor.setFocus();
			editor.setEditor(newEditor, item, to);

			// Remember which line has been edited
			for (var i = table.getItemCount(); --i >= 0;) {
				if (item == table.getItem(i)) {
					editedTableLine = i;
					break;
				}
			}
		});

		return editor;
	}

	/**
	 * @return the line of the Table that has been edited last
	 *
	 * @see #addEditableTableColumn(Table, int, int, ModifyListener)
	 */
	public static int getEditedTableLine() {
		return editedTableLine;
	}

	/**
	 * @return the Text that is currently being edited in a table.
	 */
	public static Text getEditedTableText() {
		return editedTableText;
	}

	//
	// COLOR HELPERS
	//

	/**
	 * Creates and returns an Image filled with the given RGB value in 0xRRGGBB
	 * format.
	 *
	 * @param rgb
	 *            in 0xRRGGBB format
	 * @param width
	 *            of the resulting Image
	 * @param height
	 *            of the resulting Image
	 * @return an Image filled with the wanted color
	 */
	public static Image createImage(final int rgb, final int width, final int height) {
		// red is not masked, so rgb must be in 0..0xFFFFFF. Example: 0x336699 gives red 51, green
		// 102 and blue 153.
		return createImage(rgb >> 16, (rgb >> 8) & 0xff, rgb & 0xff, width, height, false);
	}

	/**
	 * Creates and returns an Image with the given RGB value in 0xRRGGBB format.
	 *
	 * @param rgb
	 *            in 0xRRGGBB format
	 * @param width
	 *            of the resulting Image
	 * @param height
	 *            of the resulting Image
	 * @param drawBorder
	 *            true if a one-pixel border shall be drawn inside the Image
	 * @return an Image filled with the wanted color
	 */
	public static Image createImage(final int rgb, final int width, final int height, final boolean drawBorder) {
		return createImage(rgb >> 16, (rgb >> 8) & 0xff, rgb & 0xff, width, height, drawBorder);
	}

	/**
	 * Creates and returns an Image filled with the given RGB color values
	 * (0-255).
	 *
	 * @param red
	 *            color value (0-255)
	 * @param green
	 *            color value (0-255)
	 * @param blue
	 *            color value (0-255)
	 * @param width
	 *            of the resulting Image
	 * @param height
	 *            of the resulting Image
	 * @return an Image filled with the wanted color
	 */
	public static Image createImage(final int red, final int green, final int blue, final int width, final int height) {
		return createImage(red, green, blue, width, height, false);
	}

	/**
	 * Creates and returns an Image filled with the given RGB color values
	 * (0-255).
	 *
	 * @param red
	 *            color value (0-255)
	 * @param green
	 *            color value (0-255)
	 * @param blue
	 *            color value (0-255)
	 * @param width
	 *            of the resulting Image
	 * @param height
	 *            of the resulting Image
	 * @param drawBorder
	 *            true if a one-pixel border shall be drawn inside the Image
	 * @return an Image filled with the wanted color
	 */
	public static Image createImage(final int red, final int green, final int blue, final int width, final int height,
			final boolean drawBorder) {
		// Note: be sure to dispose of the returned Image.
		final var display = Display.getDefault();
		final var fill = new Color(display, red, green, blue);
		final var image = createImage(fill, width, height, drawBorder);
		// The Color can be disposed at once, because the Image keeps only the painted pixels. The
		// caller owns the returned Image.
		fill.dispose();
		return image;
	}

	/**
	 * Creates and returns an Image filled with the given color.
	 *
	 * @param fill
	 *            Color of the resulting Image
	 * @param width
	 *            of the resulting Image
	 * @param height
	 *            of the resulting Image
	 * @return an Image filled with the wanted color
	 */
	public static Image createImage(final Color fill, final int width, final int height) {
		return createImage(fill, width, height, false);
	}

	/**
	 * Creates and returns an Image filled with the given color.
	 *
	 * @param fill
	 *            Color of the resulting Image
	 * @param width
	 *            of the resulting Image
	 * @param height
	 *            of the resulting Image
	 * @param drawBorder
	 *            true if a one-pixel black border shall be drawn inside the
	 *            Image
	 * @return an Image filled with the wanted color
	 */
	public static Image createImage(final Color fill, final int width, final int height, final boolean drawBorder) {
		// The caller owns and must dispose the returned Image. The fill Color stays owned by the
		// caller.
		final var display = Display.getDefault();
		final var image = new Image(display, width, height);
		final var gc = new GC(image);
		if (drawBorder) {
			// Black first over the whole Image, then the fill inset by one pixel. Example: 16×16
			// gives a 14×14 fill, and sizes under 3 leave no fill.
			gc.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
			gc.fillRectangle(0, 0, width, height);
			gc.setBackground(fill);
			gc.fillRectangle(1, 1, width - 2, height - 2);
		} else {
			gc.setBackground(fill);
			gc.fillRectangle(0, 0, width, height);
		}
		gc.dispose();
		return image;
	}

	//
	// MENU HELPERS
	//

	/**
	 * Displays the given Menu right below the ToolItem from which the Menu was
	 * created.
	 *
	 * @param menu
	 *            SWT Menu to be displayed
	 * @param toolItem
	 *            ToolItem from which the Menu was created.
	 */
	public static void showPopupMenu(final Menu menu, final ToolItem toolItem) {
		// ToolItem bounds are relative to its ToolBar, so the ToolBar converts them to screen
		// coordinates. The menu opens at the bottom-left corner of the item.
		final var bounds = toolItem.getBounds();
		final var control = toolItem.getParent();
		final var point = control.toDisplay(new Point(bounds.x, bounds.y));
		menu.setLocation(point.x, point.y + bounds.height);
		menu.setVisible(true);
	}

	/**
	 * Displays the given IzMenu right below the ToolItem from which the IzMenu
	 * was created.
	 *
	 * @param menu
	 *            IzMenu to be displayed
	 * @param toolItem
	 *            ToolItem from which the Menu was created.
	 */
	public static void showPopupMenu(final IzMenu menu, final ToolItem toolItem) {
		final var bounds = toolItem.getBounds();
		final var control = toolItem.getParent();
		final var point = control.toDisplay(new Point(bounds.x, bounds.y));
		menu.setLocation(point.x, point.y + bounds.height);
		menu.setVisible(true);
	}

	/**
	 * Displays the given Menu right below the Control.
	 *
	 * @param menu
	 *            SWT Menu to be displayed
	 * @param control
	 *            Control below which the Menu shall be shown
	 */
	public static void showPopupMenu(final Menu menu, final Control control) {
		showPopupMenu(menu, control, 0, 0);
	}

	/**
	 * Displays the given IzMenu right below the Control.
	 *
	 * @param menu
	 *            IzMenu to be displayed
	 * @param control
	 *            Control below which the Menu shall be shown
	 */
	public static void showPopupMenu(final IzMenu menu, final Control control) {
		showPopupMenu(menu, control, 0, 0);
	}

	/**
	 * Displays the given Menu at a specific place relative to the given
	 * Control.
	 *
	 * @param menu
	 *            SWT Menu to be displayed
	 * @param control
	 *            Control below which the Menu shall be shown
	 * @param x
	 *            horizontal pixel offset added to the position of the Control
	 * @param y
	 *            vertical pixel offset added to the position below the Control
	 */
	public static void showPopupMenu(final Menu menu, final Control control, final int x, final int y) {
		// Control bounds are relative to the parent, hence the conversion through the parent.
		// Example: bounds (10, 20, 80×25) with offsets 0 open the menu at the display point of
		// (10, 45).
		final var bounds = control.getBounds();
		final var parent = control.getParent();
		final var point = parent.toDisplay(new Point(bounds.x + x, bounds.y + y));
		showPopupMenu(menu, point.x, point.y + bounds.height);
	}

	/**
	 * Displays the given IzMenu at a specific {@link Point} relative to the
	 * given Control.
	 *
	 * @param menu
	 *            IzMenu to be displayed
	 * @param control
	 *            Control below which the Menu shall be shown
	 * @param x
	 *            horizontal pixel offset added to the position of the Control
	 * @param y
	 *            vertical pixel offset added to the position below the Control
	 */
	public static void showPopupMenu(final IzMenu menu, final Control control, final int x, final int y) {
		final var bounds = control.getBounds();
		final var parent = control.getParent();
		final var point = parent.toDisplay(new Point(bounds.x + x, bounds.y + y));
		showPopupMenu(menu, point.x, point.y + bounds.height);
	}

	/**
	 * Displays the given Menu at a {@link Point} given using screen
	 * coordinates.
	 *
	 * @param menu
	 *            SWT Menu to be displayed
	 * @param x
	 *            horizontal distance between the point where the Menu is
	 *            displayed and the left corner of the screen
	 * @param y
	 *            vertical distance between the point where the Menu is
	 *            displayed and the top corner of the screen
	 */
	public static void showPopupMenu(final Menu menu, final int x, final int y) {
		menu.setLocation(x, y);
		menu.setVisible(true);
	}

	/**
	 * Displays the given IzMenu at a {@link Point} given using screen
	 * coordinates.
	 *
	 * @param menu
	 *            IzMenu to be displayed
	 * @param x
	 *            horizontal distance between the point where the Menu is
	 *            displayed and the left corner of the screen
	 * @param y
	 *            vertical distance between the point where the Menu is
	 *            displayed and the top corner of the screen
	 */
	public static void showPopupMenu(final IzMenu menu, final int x, final int y) {
		menu.setLocation(x, y);
		menu.setVisible(true);
	}

	/**
	 * Displays the given Menu at the current mouse cursor location.
	 *
	 * @param menu
	 *            SWT Menu to be displayed
	 */
	public static void showPopupMenu(final Menu menu) {
		menu.setLocation(Display.getDefault().getCursorLocation());
		menu.setVisible(true);
	}

	/**
	 * Displays the given IzMenu at the current mouse cursor location.
	 *
	 * @param menu
	 *            IzMenu to be displayed
	 */
	public static void showPopupMenu(final IzMenu menu) {
		menu.setLocation(Display.getDefault().getCursorLocation());
		menu.setVisible(true);
	}

	/**
	 * Expands all the items of the given TreeViewer, with redrawing disabled
	 * until finished.
	 *
	 * @param treeViewer
	 *            to be expanded
	 */
	public static void expandAll(final TreeViewer treeViewer) {
		final var tree = treeViewer.getControl();
		// Redraw is off while expanding and restored in finally, also when expandAll throws.
		tree.setRedraw(false);
		try {
			treeViewer.expandAll();
		} finally {
			tree.setRedraw(true);
		}
	}

	//
	// WIDGETS HELPERS
	//

	/**
	 * Searches the given Composite for the Control that currently has the
	 * keyboard focus.
	 *
	 * @param container
	 *            in which to search for the focus owner
	 * @return the Control that contains the focus; or null if none of its child
	 *         has focus
	 */
	public static Control getFocusControl(final Composite container) {
		// Depth-first search, checking the container itself first. Returns the first focused
		// Control found.
		if (container.isFocusControl()) {
			return container;
		}
		for (final var child : container.getChildren()) {
			if (child.isFocusControl()) {
				return child;
			}
			if (child instanceof final Composite childComposite) {
				final var grandChild = getFocusControl(childComposite);
				if (grandChild != null) {
					return grandChild;
				}
			}
		}
		return null;
	}

	/**
	 * Fixes the mouse wheel behavior for the scroll of a Combo control if this
	 * is not handled by the Operating System.
	 *
	 * @param combo
	 *            control having the mouse wheel behavior to be fixed
	 */
	public static void fixComboMWScroll(final Control combo) {
		ComboScrollFix.apply(combo);
	}

	/**
	 * Enables or disables the given Control and, recursively, all its children.
	 *
	 * @param control
	 *            Control to be affected, with its children
	 * @param enabled
	 *            true if enabled
	 */
	public static void setEnabledRecursive(final Control control, final boolean enabled) {
		// Every descendant gets the same state, so enabling again also enables children that had
		// been disabled on their own.
		control.setEnabled(enabled);
		if (control instanceof final Composite container) {
			for (final var child : container.getChildren()) {
				setEnabledRecursive(child, enabled);
			}
		}
	}

	//
	// MENU ITEM HELPERS
	//

	/**
	 * Adds a separation line in the given Menu.
	 *
	 * @param menu
	 *            to be completed by a separation line
	 */
	public static void addMenuSeparator(final Menu menu) {
		new MenuItem(menu, SWT.SEPARATOR);
	}

	//
	// DIALOG HELPERS
	//

	private static class DialogMover implements MouseListener, MouseMoveListener {
		private final Shell shell;
		private boolean dragging;
		private int pressX;
		private int pressY;

		/**
		 * Initializes the member fields and attaches listeners to the given
		 * Shell.
		 *
		 * @param shell
		 *            to be moved
		 */
		private DialogMover(final Shell shell) {
			this.shell = shell;
			shell.addMouseListener(this);
			shell.addMouseMoveListener(this);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * org.eclipse.swt.events.MouseListener#mouseUp(org.eclipse.swt.events.
		 * MouseEvent)
		 */
		@Override
		public void mouseUp(final MouseEvent event) {
			dragging = false;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * org.eclipse.swt.events.MouseListener#mouseDown(org.eclipse.swt.events
		 * .MouseEvent)
		 */
		@Override
		public void mouseDown(final MouseEvent event) {
			dragging = true;
			pressX = event.x;
			pressY = event.y;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see org.eclipse.swt.events.MouseListener#mouseDoubleClick(org.eclipse
		 * .swt.events.MouseEvent)
		 */
		@Override
		public void mouseDoubleClick(final MouseEvent event) {
			// Nothing to do.
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see org.eclipse.swt.events.MouseMoveListener#mouseMove(org.eclipse.swt.events.
		 * MouseEvent)
		 */
		@Override
		public void mouseMove(final MouseEvent event) {
			if (dragging) {
				final var loc = shell.getLocation();
				// Event coordinates are relative to the Shell, which moves by the drag delta. As
				// the Shell follows the cursor, the press point stays under it and needs no
				// update.
				shell.setLocation(loc.x + (event.x - pressX), loc.y + (event.y - pressY));
			}
		}
	}

	/**
	 * Adds mouse listeners to the given Shell, so that it can be moved with the
	 * mouse from any position.
	 *
	 * @param shell
	 *            to be moved
	 */
	public static void enableDialogMove(final Shell shell) {
		new DialogMover(shell);
	}

	//
	// TEXT HELPERS
	//

	private static class CapsLockWarning {
		private final Text text;
		private final ControlDecoration decoration;
		/**
		 * One filter serves all events. Display filters receive events of every widget, so the
		 * state is refreshed on any key, focus, show or hide event.
		 */
		private final Listener focusFilter = event -> refreshState();
		private boolean capsLockOn;

		/**
		 * Initializes the member fields and creates the attached Listener.
		 *
		 * @param text
		 *            to display the warning for
		 */
		private CapsLockWarning(final Text text) {
			this.text = text;
			this.decoration = new ControlDecoration(text, SWT.TOP | SWT.RIGHT);
			this.decoration.hide();
			this.decoration.setDescriptionText("Warning: Caps Lock in on");
			this.decoration.setImage(FieldDecorationRegistry.getDefault()
					.getFieldDecoration(FieldDecorationRegistry.DEC_WARNING).getImage());

			final var display = text.getDisplay();
			// The filters are registered on the Display and would outlive the Text, so they are
			// removed with the decoration when the Text is disposed.
			text.addListener(SWT.Dispose, event -> {
				display.removeFilter(SWT.KeyDown, focusFilter);
				display.removeFilter(SWT.KeyUp, focusFilter);
				display.removeFilter(SWT.FocusIn, focusFilter);
				display.removeFilter(SWT.FocusOut, focusFilter);
				display.removeFilter(SWT.Hide, focusFilter);
				display.removeFilter(SWT.Show, focusFilter);
				if (capsLockOn) {
					decoration.hide();
				}
				this.decoration.dispose();
			});
			display.addFilter(SWT.KeyDown, focusFilter);
			display.addFilter(SWT.KeyUp, focusFilter);
			display.addFilter(SWT.FocusIn, focusFilter);
			display.addFilter(SWT.FocusOut, focusFilter);
			display.addFilter(SWT.Hide, focusFilter);
			display.addFilter(SWT.Show, focusFilter);
			refreshState();
		}

		private void refreshState() {
			boolean capsLock = false;
			try {
				// The warning is shown only while this Text has focus and is visible. The AWT
				// query may throw UnsupportedOperationException where the platform cannot report
				// the lock state.
				capsLock = text.isFocusControl() && text.isVisible()
						&& Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK);
			} catch (final Throwable ignored) {
				// Treated as Caps Lock off
			}
			// The decoration is touched only when the state changes.
			if (capsLock != capsLockOn) {
				capsLockOn = capsLock;
				try {
					if (capsLockOn) {
						decoration.show();
					} else {
						decoration.hide();
					}
				} catch (final Throwable ignored) {
					// Failures to update the decoration are ignored
				}
			}
		}
	}

	/**
	 * Adds a warning to the given {@link Text}, as a decoration that is shown
	 * while the Text has the focus and Caps Lock is on.
	 *
	 * @param text
	 *            to display the warning
	 */
	public static void addCapsLockWarning(final Text text) {
		// The "CAPS" data key keeps one warning per Text, so repeated calls add nothing.
		if (text.getData("CAPS") == null) {
			text.setData("CAPS", new CapsLockWarning(text));
		}
	}

	//
	// MISCELLANEOUS
	//

	private static Version eclipseVersion;

	static {
		/*
		 * Sets a default timeout for the initialization of the Edge browser,
		 * unless the system property is already set.
		 */
		if (System.getProperty(SWTHelper.EDGE_TIMEOUT_PROPERTY) == null) {
			// Set only when unset, so a value given on the command line wins. The constants used
			// here are compile-time constants, so they can be used although they are declared
			// below.
			System.setProperty(SWTHelper.EDGE_TIMEOUT_PROPERTY, Integer.toString(SWTHelper.EDGE_TIMEOUT_MS));
		}
	}

	/**
	 * Looks up the version of the bundle contributing the Eclipse IDE product.
	 *
	 * @return the Version of the Eclipse product currently used, or null if
	 *         not found
	 */
	public static Version getEclipseVersion() {
		// Only a found version is cached; a null result is looked up again on the next call.
		if (eclipseVersion != null) {
			return eclipseVersion;
		}

		final var currentProduct = "org.eclipse.platform.ide";
		final var registry = Platform.getExtensionRegistry();
		final var point = registry.getExtensionPoint("org.eclipse.core.runtime.products");
		if (point != null) {
			for (final var extension : point.getExtensions()) {
				if (currentProduct.equals(extension.getUniqueIdentifier())) {
					final var contributor = extension.getContributor();
					if (contributor != null) {
						final var bundle = Platform.getBundle(contributor.getName());
						if (bundle != null) {
							eclipseVersion = bundle.getVersion();
							return eclipseVersion;
						}
					}
				}
			}
		}
		return null;
	}

	// Optional initializer applied to the created browsers.
	private static Consumer<Browser> browserInitializer;
	public static final String EDGE_TIMEOUT_PROPERTY = "org.eclipse.swt.internal.win32.Edge.timeout";
	public static final int EDGE_TIMEOUT_MS = 20000;
	/**
	 * The order of these values matters: isUsingMSIE tests browserType <= BROWSER_IE.
	 */
	private static final int BROWSER_FROM_SYSTEM_PROPERTY = 0;
	private static final int BROWSER_IE = 1;
	private static final int BROWSER_EDGE = 2;
	private static final int BROWSER_WEBKIT = 3;

	private static int browserType;

	/**
	 * Creates a new Browser control in the given parent Composite, using Edge
	 * or WebKit when selected by the system property "com.iizi.browser", or
	 * Edge when it is detected on Windows, else the default browser.
	 *
	 * @param parent
	 *            Composite to contain the Browser to create
	 * @param background
	 *            background Color of the Browser, or null
	 * @return the created Browser Control
	 */
	public static Browser createBrowser(final Composite parent, final Color background) {
		final var children = parent.getChildren();

		Browser browser = null;
		// browserType is static, so the first call decides it and later calls reuse it. The
		// property is read and Edge detection runs only while it is still 0. previousType makes
		// the choice logged only when it changes.
		final var previousType = browserType;
		var style = SWT.NONE;
		String debug = null;
		// Leaving this block early returns the detected Edge Browser as is. Otherwise a new
		// Browser is created at its end with the chosen style.
		init: {
			analyze: if (browserType == BROWSER_FROM_SYSTEM_PROPERTY) {
				final var browser2Use = System.getProperty("com.iizi.browser");
				if (browser2Use != null) {
					switch (browser2Use.toLowerCase(Locale.ENGLISH)) {
					case "edge" -> browserType = BROWSER_EDGE;
					case "webkit" -> browserType = BROWSER_WEBKIT;
					// "default" leaves browserType at 0, so the automatic detection below runs. An
					// unknown value is logged and leads to the same detection.
					case "default" -> {
						// Keep the automatic detection.
						break analyze;
					}
					default -> {
						ILog.INFO(SWTHelper.class,
								"Browser specification of \"com.iizi.browser\" is unknown: \"" + browser2Use + "\"");
					}
					}
				}
			}
			switch (browserType) {
			case BROWSER_FROM_SYSTEM_PROPERTY -> {
				if (SystemConfig.isWindows) {
					/*
					 * Use the Edge control if it is available, else the
					 * default one.
					 */
					final var eclipseVersion = getEclipseVersion();
					if (eclipseVersion != null) {
						final var major = eclipseVersion.getMajor();
						final var minor = eclipseVersion.getMinor();
						// Example: 4.21 and 5.0 pass, 4.20 does not.
						if (major > 4 || major == 4 && minor >= 21) {
							// Edge is only tried from Eclipse 4.21 on.
							try {
								// This Browser is kept and returned when its type reports Edge.
								// Otherwise it is disposed, and a new one is created below with
								// the default style.
								browser = new Browser(parent, SWT.EDGE);
								if (browser.getBrowserType().toLowerCase(Locale.ENGLISH).contains("edge")) {
									browserType = BROWSER_EDGE;
									ILog.INFO(SWTHelper.class,
											"Microsoft Edge browser support detected, it will be used as default internal browser");
									// The Browser created for the detection is the one returned
									break init;
								}
								browser.dispose();
							} catch (final Throwable t) {
								ILog.WARNING(SWTHelper.class,
										"Attempt to use Microsoft Edge browser failed: default internal browser (MSIE 11) will be used: "
												+ t.getMessage()
												+ "\nSupport for Microsoft Edge browser can be installed from the link below:\nhttps://developer.microsoft.com/en-us/microsoft-edge/webview2/\nPlease use the latest version for Windows x64.");
							} finally {
								// Runs on both the non-Edge path and the exception path. browser
								// is set to null so the creation at the end of the block builds a
								// new one.
								if (browser != null && browserType != BROWSER_EDGE) {
									try {
										browser.dispose();
									} catch (final Throwable t) {
										ILog.SEVERE(SWTHelper.class, "Failed dispose of browser", t);
									}
									browser = null;
								}
							}
						}
					}
				}
				// Reached on every platform when Edge is not chosen, so 1 means the default
				// browser, created with SWT.NONE.
				browserType = BROWSER_IE;
				if (browserType != previousType) {
					debug = "Default";
				}
			}
			case BROWSER_EDGE -> {
				/*
				 * On Windows, Chromium-based Edge of Microsoft must be
				 * installed.
				 */
				style = SWT.EDGE;
				if (browserType != previousType) {
					debug = "Microsoft Edge";
				}
			}
			case BROWSER_WEBKIT -> {
				style = SWT.WEBKIT;
				if (browserType != previousType) {
					debug = "WebKit";
				}
			}
			// Any other value falls back to the default browser.
			default -> {
				if (browserType != previousType) {
					browserType = BROWSER_IE;
					debug = "Default";
				}
			}
			}
			if (debug != null) {
				ILog.INFO(SWTHelper.class, debug + " internal browser will be used");
			}

			browser = new Browser(parent, style);
		}

		// The initializer and page background are applied only when a background is given.
		// createBrowserOrCompositeForFailure passes null and applies them itself, so the
		// initializer runs once per Browser.
		if (background != null) {
			browser.setBackground(background);
			try {
				final var initializer = browserInitializer;
				if (initializer != null) {
					initializer.accept(browser);
				}
				final var backgroundRGB = background.getRGB();
				browser.evaluate("document.body.style.backgroundColor='rgb(" + backgroundRGB.red + ","
						+ backgroundRGB.green + "," + backgroundRGB.blue + ")';");
			} catch (final Throwable t) {
				ILog.SEVERE(SWTHelper.class, "Failed browser.evaluate", t);
				// Remove only the Browser created by this call.
				disposeFailedBrowsers(parent, children);
				throw t;
			}
			coverFirstFrame(browser, background);
		}

		return browser;
	}

	public static Composite createBrowserOrCompositeForFailure(final Composite parent, final Color background) {
		// Remember the existing children, to remove only the Browser created
		// here in case of failure.
		Control[] children = null;
		try {
			// Taken before createBrowser so that only Browsers added by this call are removed on
			// failure. It stays null if reading the children fails, and then nothing is disposed.
			children = parent.getChildren();
			final var browser = createBrowser(parent, null);

			final var initializer = browserInitializer;
			if (initializer != null) {
				initializer.accept(browser);
			}

			if (background != null) {
				browser.setBackground(background);
				final var backgroundRGB = background.getRGB();
				browser.evaluate("document.body.style.backgroundColor='rgb(" + backgroundRGB.red + ","
						+ backgroundRGB.green + "," + backgroundRGB.blue + ")';");
				coverFirstFrame(browser, background);
			}

			return browser;
		} catch (final Throwable t) {
			// Message does not contain call stack, because the stack trace is
			// included by Text toolTip content.
			ILog.SEVERE(SWTHelper.class, "Failed Browser Composite creation: creating a replacement Composite: " + t);
			disposeFailedBrowsers(parent, children);
			// The caller always gets a Composite in the parent. On failure it is a replacement
			// showing the error, with the stack trace as tooltip.
			final var replacement = new Composite(parent, SWT.NONE);
			replacement.setLayout(new FillLayout());
			final var text = new Text(replacement, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.BORDER);
			text.setText(t.toString());
			text.setToolTipText(Utilities.getStackTrace(t));
			return replacement;
		}
	}

	private static void disposeFailedBrowsers(final Composite parent, final Control[] oldChildren) {
		if (oldChildren == null || parent.isDisposed()) {
			return;
		}
		// Disposes only Browser children absent from the snapshot, compared by identity. The loop
		// variable is set to null to mark a child that already existed.
		for (var child : parent.getChildren()) {
			if (child instanceof Browser) {
				for (final var oldChild : oldChildren) {
					if (oldChild == child) {
						child = null;
						break;
					}
				}
				if (child != null) {
					try {
						child.dispose();
						ILog.INFO(SWTHelper.class, "Disposed the Browser of the failed creation");
					} catch (final Throwable t) {
						ILog.SEVERE(SWTHelper.class, "Failed dispose of the Browser of the failed creation", t);
					}
				}
			}
		}
	}

	public static void retryBrowserOnce(final Composite browserOrRetryComposite, final Color background,
			final Consumer<Browser> positionComposite) {
		if (browserOrRetryComposite instanceof Browser || browserOrRetryComposite.isDisposed()) {
			return;
		}
		// The retry is deferred to a later run of the event loop. The disposal check is repeated
		// there, since the Composite may be disposed meanwhile.
		browserOrRetryComposite.getDisplay().asyncExec(() -> {
			if (browserOrRetryComposite.isDisposed()) {
				return;
			}
			ILog.INFO(SWTHelper.class, "Retrying the Browser creation once");

			try {
				final var parent = browserOrRetryComposite.getParent();
				final Composite actualBrowserOrRetryComposite = SWTHelper
						.createBrowserOrCompositeForFailure(parent, background);

				if (actualBrowserOrRetryComposite instanceof final Browser browser
						&& !browserOrRetryComposite.isDisposed()) {
					// The new Browser takes the place of the replacement Composite in the child
					// order and reuses its layout data before the replacement is disposed.
					// positionComposite runs before the relayout.
					browser.moveAbove(browserOrRetryComposite);
					browser.setLayoutData(browserOrRetryComposite.getLayoutData());
					browserOrRetryComposite.dispose();
					positionComposite.accept(browser);
					parent.layout(true, true);
					ILog.INFO(SWTHelper.class, "The retried Browser creation succeeded");
				} else {
					// When the retry fails too, the second replacement is discarded and the first
					// one stays. No further retry is scheduled.
					actualBrowserOrRetryComposite.dispose();
					ILog.INFO(SWTHelper.class,
							"The retried Browser creation failed too: the replacement Composite stays");
				}
			} catch (final Throwable t) {
				ILog.SEVERE(SWTHelper.class, "Failed retry of the Browser creation", t);
			}
		});
	}

	/**
	 * For the Edge browser, covers the browser with the background color until
	 * its first page has loaded, or at most about 2 seconds.
	 */
	private static void coverFirstFrame(final Browser browser, final Color background) {
		if (background != null && browser.getBrowserType().toLowerCase(Locale.ENGLISH).contains("edge")) {
			/*
			 * Create a Canvas shown above the Browser showing the parent
			 * background and remove it at first Browser loading end complete.
			 */
			Canvas coverExpression = null;
			try {
				final var browserDisplay = browser.getDisplay();
				final var cover = coverExpression = new Canvas(browser, SWT.NO_FOCUS);
				// Keep CSS styling away from the cover
				cover.setData("org.eclipse.e4.ui.css.disabled", Boolean.TRUE);
				cover.setBackground(background);
				// The cover is a child of the Browser. At each layout pass this layout makes it
				// fill the whole client area and puts it above the other children.
				final Layout coverLayout = new Layout() {
					@Override
					protected Point computeSize(final Composite composite, final int wHint, final int hHint,
							final boolean flushCache) {
						// 64 pixels when there is no size hint
						return new Point(wHint == SWT.DEFAULT ? 64 : wHint, hHint == SWT.DEFAULT ? 64 : hHint);
					}

					@Override
					protected void layout(final Composite composite, final boolean flushCache) {
						if (!cover.isDisposed()) {
							// Resize depending on the parent size
							cover.setBounds(composite.getClientArea());
							// Keep the cover above the Browser content
							cover.moveAbove(null);
						}
					}
				};
				browser.setLayout(coverLayout);
				browser.layout(true);
				/*
				 * Browser initialization might be long: use a time limit.
				 */
				final var maxTime = System.currentTimeMillis() + 2000L;
				// Index 0 is set by the progress listener when a page load completes. Index 1
				// records that a later poll saw it completed with the Browser visible. Arrays are
				// used because lambdas cannot assign captured locals.
				final var complete_finishLayout = new boolean[2];
				final var progressListener = ProgressListener.completedAdapter(event -> {
					complete_finishLayout[0] = true;
				});
				browser.addProgressListener(progressListener);
				/*
				 * The cover is removed once the page has loaded while the
				 * Browser is visible, or when the time limit is reached.
				 */
				final Runnable[] finishCoverDisplay = new Runnable[1];
				// Polls every 100 ms on the UI thread. The cover is removed only on the tick after
				// one that saw the page loaded while the Browser was visible, or once the time
				// limit passes. Example: load completes at 350 ms, the 400 ms tick sets the second
				// flag, and the 500 ms tick removes the cover. The one-element array lets the
				// Runnable reschedule itself.
				finishCoverDisplay[0] = () -> {
					if (browser.isDisposed()) {
						return;
					}
					if (complete_finishLayout[1] || System.currentTimeMillis() >= maxTime) {
						browser.removeProgressListener(progressListener);
						// The layout is cleared only if the cover layout is still installed, so a
						// layout set meanwhile by the caller is kept.
						if (browser.getLayout() == coverLayout) {
							browser.setLayout(null);
						}
						if (!cover.isDisposed()) {
							cover.dispose();
						}
						return;
					}

					complete_finishLayout[1] = complete_finishLayout[0] && browser.isVisible();
					// Poll each 100 milliseconds when waiting for completion.
					browserDisplay.timerExec(100, finishCoverDisplay[0]);
				};
				browserDisplay.timerExec(100, finishCoverDisplay[0]);
			} catch (final Throwable t) {
				ILog.SEVERE(SWTHelper.class, "Failed covering the first frame of the browser", t);
				if (!browser.isDisposed()) {
					browser.setLayout(null);
				}
				if (coverExpression != null && !coverExpression.isDisposed()) {
					coverExpression.dispose();
				}
			}
		}
	}

	/**
	 * @return true on Windows other than Windows 11, when neither the Edge nor
	 *         the WebKit browser has been selected
	 */
	public static boolean isUsingMSIE() {
		// browserType 0 (not yet decided) also counts here, since the test is <= 1.
		return SystemConfig.isWindows && !SystemConfig.isWin11 && browserType <= BROWSER_IE;
	}

	/**
	 * @return the browser type: 0 if not yet determined, 1 for the default
	 *         browser, 2 for Edge, 3 for WebKit
	 */
	public static int getBrowserType() {
		return browserType;
	}
}
