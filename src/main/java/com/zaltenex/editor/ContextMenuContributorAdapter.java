package com.zaltenex.editor;

import com.zaltenex.prop.DesignerProp;
import com.galvedor.swt.IzMenu;

import org.eclipse.jface.viewers.Viewer;

/**
 * Adds items to the context menu of a viewer registered with {@link PropEditorPart}, before and
 * after the standard edit items; both add nothing by default.
 */
public class ContextMenuContributorAdapter {

	/**
	 * @param selected the designer property the menu is opened on, or null
	 */
	public void prependMenuItems(Viewer viewer, IzMenu menu, DesignerProp selected) {
	}

	/**
	 * @param selected the designer property the menu is opened on, or null
	 */
	public void appendMenuItems(Viewer viewer, IzMenu menu, DesignerProp selected) {
	}
}
