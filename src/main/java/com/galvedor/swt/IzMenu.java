package com.galvedor.swt;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;

/**
 * A menu that keeps its entries as {@link IzMenuItem}s and builds the SWT items each time it opens:
 * the menu listeners run first, items of actions then take the actions' current text, image,
 * enablement and check state, and with {@link #omitDisabled()} disabled items are left out.
 * Separators never lead, trail or follow each other.
 */
public class IzMenu {
	final Menu menu;
	final List<IzMenuItem> items = new ArrayList<>();
	private final List<Runnable> menuListeners = new ArrayList<>();
	private boolean omitDisabled;
	private LocalResourceManager resources;
	/** Told of every item chosen in this menu, after the item's own listeners. */
	Consumer<IzMenuItem> selectionObserver;

	/**
	 * Creates a pop-up menu for the Control, disposed with it.
	 *
	 * @param parent
	 *            Control the menu belongs to
	 */
	public IzMenu(final Control parent) {
		this(new Menu(parent), false);
		parent.addListener(SWT.Dispose, e -> menu.dispose());
	}

	/**
	 * Creates the drop-down menu of a cascade item. It omits disabled items when the item's menu does.
	 *
	 * @param parent
	 *            SWT.CASCADE item that will show this menu, see {@link IzMenuItem#setMenu(IzMenu)}
	 */
	public IzMenu(final IzMenuItem parent) {
		this(new Menu(parent.parent.menu), parent.parent.omitDisabled);
		parent.parent.menu.addListener(SWT.Dispose, e -> menu.dispose());
	}

	private IzMenu(final Menu menu, final boolean omitDisabled) {
		this.menu = menu;
		this.omitDisabled = omitDisabled;
		menu.addListener(SWT.Show, e -> rebuild());
		menu.addListener(SWT.Dispose, e -> {
			if (resources != null) {
				resources.dispose();
			}
		});
	}

	/**
	 * Makes this the context menu of the Control.
	 *
	 * @param control
	 *            Control that shows the menu
	 * @param below
	 *            true to open it below the Control instead of at the pointer
	 * @return this menu
	 */
	public IzMenu setMenu(final Control control, final boolean below) {
		control.setMenu(menu);
		if (below) {
			control.addListener(SWT.MenuDetect, e -> {
				final var point = control.toDisplay(0, control.getSize().y);
				e.x = point.x;
				e.y = point.y;
			});
		}
		return this;
	}

	/**
	 * Leaves disabled items out of the menu each time it opens.
	 *
	 * @return this menu
	 */
	public IzMenu omitDisabled() {
		omitDisabled = true;
		return this;
	}

	/**
	 * @param listener
	 *            run each time the menu opens, before its items are built
	 * @return this menu
	 */
	public IzMenu addMenuListener(final Runnable listener) {
		menuListeners.add(listener);
		return this;
	}

	/**
	 * Adds an item running the action.
	 *
	 * @return this menu
	 */
	public IzMenu add(final IAction action) {
		new IzMenuItem(this, action);
		return this;
	}

	/**
	 * Adds a push item.
	 *
	 * @param listener
	 *            called when the item is chosen
	 * @return this menu
	 */
	public IzMenu add(final String text, final Image image, final Listener listener) {
		new IzMenuItem(this, SWT.PUSH, text, image).addListener(SWT.Selection, listener);
		return this;
	}

	/**
	 * @return this menu
	 */
	public IzMenu addSeparator() {
		new IzMenuItem(this, SWT.SEPARATOR, null);
		return this;
	}

	/**
	 * Adds one item per element: an {@link IAction}, an {@link IzSubMenu} (a cascade item), null (a
	 * separator) or an Object[] whose elements are added the same way.
	 *
	 * @return this menu
	 */
	public IzMenu addItems(final Object... elements) {
		for (final Object element : elements) {
			if (element == null) {
				addSeparator();
			} else if (element instanceof final Object[] array) {
				addItems(array);
			} else if (element instanceof final IzSubMenu source) {
				final var item = new IzMenuItem(this, SWT.CASCADE, source.text, source.image);
				item.source = source;
				final var subMenu = new IzMenu(item);
				subMenu.addMenuListener(() -> {
					subMenu.removeFrom(0);
					subMenu.addItems(source.actions.toArray());
				});
				item.setMenu(subMenu);
			} else {
				add((IAction) element);
			}
		}
		return this;
	}

	/**
	 * Places the pop-up menu at the display coordinates.
	 */
	public void setLocation(final int x, final int y) {
		menu.setLocation(x, y);
	}

	/**
	 * Places the pop-up menu at the display point.
	 */
	public void setLocation(final Point location) {
		menu.setLocation(location);
	}

	/**
	 * Opens or closes the menu; opening builds its items.
	 */
	public void setVisible(final boolean visible) {
		menu.setVisible(visible);
	}

	/**
	 * Removes the items from the index on.
	 */
	void removeFrom(final int index) {
		while (items.size() > index) {
			items.remove(items.size() - 1).dispose();
		}
	}

	Image getImage(final ImageDescriptor descriptor) {
		if (descriptor == null) {
			return null;
		}
		if (resources == null) {
			resources = new LocalResourceManager(JFaceResources.getResources(menu.getDisplay()));
		}
		return resources.create(descriptor);
	}

	private void rebuild() {
		for (final var listener : List.copyOf(menuListeners)) {
			listener.run();
		}
		final List<IzMenuItem> shown = new ArrayList<>();
		for (final var item : items) {
			item.unrealize();
			if (item.style == SWT.SEPARATOR ? !shown.isEmpty() && shown.get(shown.size() - 1).style != SWT.SEPARATOR
					: !omitDisabled || item.isEnabled()) {
				shown.add(item);
			}
		}
		if (!shown.isEmpty() && shown.get(shown.size() - 1).style == SWT.SEPARATOR) {
			shown.remove(shown.size() - 1);
		}
		for (final var item : shown) {
			item.realize();
		}
	}
}
