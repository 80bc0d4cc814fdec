package com.galvedor.swt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.graphics.Image;

/**
 * A sub-menu of actions that {@link IzMenu#addItems(Object...)} shows as a cascade item. Its entries
 * are read each time the sub-menu opens, so they may be added after it was put into a menu.
 */
public class IzSubMenu {
	final String text;
	final Image image;
	/** The actions, null standing for a separator. */
	final List<IAction> actions = new ArrayList<>();
	boolean enabled = true;

	/**
	 * @param text
	 *            text of the cascade item
	 * @param image
	 *            image of the cascade item, or null
	 */
	public IzSubMenu(final String text, final Image image) {
		this.text = text;
		this.image = image;
	}

	/**
	 * Adds the actions in order; a null action adds a separator.
	 */
	public void add(final IAction... actions) {
		this.actions.addAll(Arrays.asList(actions));
	}

	public void addSeparator() {
		actions.add(null);
	}

	/**
	 * @param enabled
	 *            false disables the cascade item in every menu showing this sub-menu
	 */
	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}
}
