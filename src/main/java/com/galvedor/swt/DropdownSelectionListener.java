package com.galvedor.swt;

import java.util.function.Consumer;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.LegacyActionTools;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolItem;

/**
 * The drop-down menu of an SWT.DROP_DOWN ToolItem. The arrow opens the menu below the tool item. In
 * split mode a click on the tool item itself chooses the default item (when it is enabled, else it
 * opens the menu too), and every item chosen in the menu becomes the default. The default item lends
 * its image to the tool item.
 */
public class DropdownSelectionListener implements Listener {
	private final ToolItem toolItem;
	private final boolean split;
	private final IzMenu menu;
	private IzMenuItem defaultItem;

	/**
	 * @param toolItem
	 *            SWT.DROP_DOWN tool item showing the menu
	 * @param split
	 *            true if a click on the tool item chooses the default item, and choosing an item
	 *            makes it the default
	 */
	public DropdownSelectionListener(final ToolItem toolItem, final boolean split) {
		this.toolItem = toolItem;
		this.split = split;
		menu = new IzMenu(toolItem.getParent());
		if (split) {
			menu.selectionObserver = item -> setDefaultSelected(item);
		}
		toolItem.addListener(SWT.Selection, this);
	}

	/**
	 * Handles the Selection events of the tool item.
	 */
	@Override
	public void handleEvent(final Event event) {
		if (split && event.detail != SWT.ARROW && defaultItem != null && !defaultItem.isDisposed()
				&& defaultItem.isEnabled()) {
			defaultItem.select(event);
		} else {
			SWTHelper.showPopupMenu(menu, toolItem);
		}
	}

	public IzMenu getMenu() {
		return menu;
	}

	/**
	 * @return the item running the action
	 */
	public IzMenuItem add(final IAction action) {
		return new IzMenuItem(menu, action);
	}

	/**
	 * @return a push item calling the listener, which may be null
	 */
	public IzMenuItem add(final String text, final Listener listener) {
		return add(text, null, SWT.PUSH, listener);
	}

	/**
	 * @return an item of the style (SWT.PUSH, CHECK or RADIO) calling the listener
	 */
	public IzMenuItem add(final String text, final int style, final Listener listener) {
		return add(text, null, style, listener);
	}

	/**
	 * @return a push item with the image calling the listener
	 */
	public IzMenuItem add(final String text, final Image image, final Listener listener) {
		return add(text, image, SWT.PUSH, listener);
	}

	/**
	 * @return an item of the style (SWT.PUSH, CHECK or RADIO) with the image calling the listener
	 */
	public IzMenuItem add(final String text, final Image image, final int style, final Listener listener) {
		final var item = new IzMenuItem(menu, style, text, image);
		if (listener != null) {
			item.addListener(SWT.Selection, listener);
		}
		return item;
	}

	public void addSeparator() {
		menu.addSeparator();
	}

	/**
	 * Runs the initializer each time the menu opens, after removing the items it added the last time.
	 *
	 * @param initializer
	 *            adds the varying items, or updates the state of the actions shown
	 * @param keep
	 *            number of leading items that stay; a negative value (0xFFFFFFFF) keeps all items
	 */
	public void addInitializer(final Consumer<DropdownSelectionListener> initializer, final int keep) {
		menu.addMenuListener(() -> {
			if (keep >= 0) {
				menu.removeFrom(keep);
			}
			initializer.accept(this);
		});
	}

	/**
	 * @param listener
	 *            run each time the menu opens
	 */
	public void addMenuListener(final Runnable listener) {
		menu.addMenuListener(listener);
	}

	/**
	 * Makes the item the default item: the tool item shows its image and, in split mode, chooses it.
	 */
	public void setDefaultSelected(final IzMenuItem item) {
		setDefaultSelected(item, false);
	}

	/**
	 * Makes the item the default item.
	 *
	 * @param toolTip
	 *            true to show the item's text as the tool item's tooltip too
	 */
	public void setDefaultSelected(final IzMenuItem item, final boolean toolTip) {
		defaultItem = item;
		final var image = item.getImage();
		if (image != null) {
			toolItem.setImage(image);
		}
		final var text = item.getText();
		if (toolTip && text != null) {
			final var tab = text.indexOf('\t');
			toolItem.setToolTipText(LegacyActionTools.removeMnemonics(tab < 0 ? text : text.substring(0, tab)));
		}
	}
}
