package com.galvedor.swt;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.LegacyActionTools;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MenuItem;

/**
 * An item of an {@link IzMenu}. It keeps its state while the menu is closed; the SWT MenuItem exists
 * only while the menu shows it. An item made for an action takes text, image, enablement and check
 * state from the action and runs it when chosen.
 */
public class IzMenuItem {
	final IzMenu parent;
	final int style;
	private final IAction action;
	/** The sub-menu whose entries and enablement this cascade item shows, or null. */
	IzSubMenu source;
	private String text;
	private String toolTipText;
	private Image image;
	private boolean enabled = true;
	private boolean selection;
	private boolean disposed;
	private IzMenu menu;
	private final List<Listener> selectionListeners = new ArrayList<>();
	private final List<Typed> otherListeners = new ArrayList<>();
	private MenuItem item;

	private record Typed(int type, Listener listener) {
	}

	/**
	 * Adds an item running the action to the menu.
	 */
	public IzMenuItem(final IzMenu parent, final IAction action) {
		this(parent, switch (action.getStyle()) {
		case IAction.AS_CHECK_BOX -> SWT.CHECK;
		case IAction.AS_RADIO_BUTTON -> SWT.RADIO;
		default -> SWT.PUSH;
		}, null, null, action);
	}

	/**
	 * Adds an item to the menu.
	 *
	 * @param style
	 *            SWT.PUSH, CHECK, RADIO, CASCADE or SEPARATOR
	 */
	public IzMenuItem(final IzMenu parent, final int style, final String text) {
		this(parent, style, text, null, null);
	}

	/**
	 * Adds an item with an image to the menu.
	 *
	 * @param style
	 *            SWT.PUSH, CHECK, RADIO, CASCADE or SEPARATOR
	 */
	public IzMenuItem(final IzMenu parent, final int style, final String text, final Image image) {
		this(parent, style, text, image, null);
	}

	private IzMenuItem(final IzMenu parent, final int style, final String text, final Image image,
			final IAction action) {
		this.parent = parent;
		this.style = style;
		this.text = text;
		this.image = image;
		this.action = action;
		parent.items.add(this);
	}

	/**
	 * @return the item of a Selection event sent to the listeners of an IzMenuItem
	 */
	public static IzMenuItem fromEvent(final Event event) {
		return (IzMenuItem) event.data;
	}

	/**
	 * Adds a listener; SWT.Selection listeners are also called when a drop-down's tool item runs this
	 * item, and find it with {@link #fromEvent(Event)}.
	 */
	public void addListener(final int type, final Listener listener) {
		if (type == SWT.Selection) {
			selectionListeners.add(listener);
		} else {
			otherListeners.add(new Typed(type, listener));
			if (item != null) {
				item.addListener(type, listener);
			}
		}
	}

	public boolean getSelection() {
		return action != null ? action.isChecked() : selection;
	}

	/**
	 * @return this item
	 */
	public IzMenuItem setSelection(final boolean selected) {
		if (action != null) {
			action.setChecked(selected);
		} else {
			selection = selected;
		}
		if (item != null) {
			item.setSelection(selected);
		}
		return this;
	}

	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
		if (item != null) {
			item.setEnabled(isEnabled());
		}
	}

	public String getText() {
		return text != null || action == null ? text : action.getText();
	}

	public void setText(final String text) {
		this.text = text;
		if (item != null) {
			var label = getLabel();
			item.setText(label != null ? label : "");
		}
	}

	/**
	 * @return the text shown by the SWT MenuItem: with an action's accelerator after a tab
	 */
	private String getLabel() {
		var label = getText();
		if (action != null && action.getAccelerator() != 0 && label != null && label.indexOf('\t') < 0) {
			label += '\t' + LegacyActionTools.convertAccelerator(action.getAccelerator());
		}
		return label;
	}

	public Image getImage() {
		return image != null || action == null ? image : parent.getImage(action.getImageDescriptor());
	}

	public void setImage(final Image image) {
		this.image = image;
		if (item != null) {
			item.setImage(getImage());
		}
	}

	public void setToolTipText(final String toolTipText) {
		this.toolTipText = toolTipText;
		if (item != null) {
			item.setToolTipText(toolTipText);
		}
	}

	/**
	 * @param menu
	 *            drop-down menu shown by this SWT.CASCADE item, created with {@link IzMenu#IzMenu(IzMenuItem)}
	 */
	public void setMenu(final IzMenu menu) {
		this.menu = menu;
		if (item != null) {
			item.setMenu(menu == null ? null : menu.menu);
		}
	}

	boolean isEnabled() {
		return enabled && (action == null || action.isEnabled()) && (source == null || source.enabled);
	}

	boolean isDisposed() {
		return disposed;
	}

	/**
	 * Chooses this item without its menu: a check item toggles, a radio item gets selected.
	 */
	void select(final Event event) {
		if (style == SWT.CHECK) {
			setSelection(!getSelection());
		} else if (style == SWT.RADIO) {
			setSelection(true);
		}
		onSelection(event);
	}

	private void onSelection(final Event event) {
		if (item != null && event.widget == item) {
			final var selected = item.getSelection();
			if (action != null) {
				action.setChecked(selected);
			} else {
				selection = selected;
			}
		}
		event.data = this;
		final var chosen = style != SWT.RADIO || getSelection();
		if (action != null && chosen) {
			action.runWithEvent(event);
		}
		for (final var listener : List.copyOf(selectionListeners)) {
			listener.handleEvent(event);
		}
		if (chosen && parent.selectionObserver != null) {
			parent.selectionObserver.accept(this);
		}
	}

	void realize() {
		item = new MenuItem(parent.menu, style);
		if (style == SWT.SEPARATOR) {
			return;
		}
		final var label = getLabel();
		if (label != null) {
			item.setText(label);
		}
		item.setImage(getImage());
		item.setEnabled(isEnabled());
		item.setSelection(getSelection());
		item.setToolTipText(toolTipText != null || action == null ? toolTipText : action.getToolTipText());
		if (menu != null) {
			item.setMenu(menu.menu);
		}
		item.addListener(SWT.Selection, this::onSelection);
		for (final var typed : otherListeners) {
			item.addListener(typed.type, typed.listener);
		}
	}

	void unrealize() {
		if (item != null) {
			if (!item.isDisposed()) {
				if (item.getMenu() != null) {
					item.setMenu(null);
				}
				item.dispose();
			}
			item = null;
		}
	}

	void dispose() {
		unrealize();
		if (menu != null) {
			menu.menu.dispose();
		}
		disposed = true;
	}
}
