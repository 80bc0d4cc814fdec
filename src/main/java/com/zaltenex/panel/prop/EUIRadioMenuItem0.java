/*
 * Supplies the editor property list for a radio menu item and picks one of two lists for each
 * item. getEditProperties walks up the parent chain and returns menuItemEditProps when the nearest
 * stopping ancestor is a UIContextMenu, and editProps otherwise. Both are static
 * PropCnrEditorProperties built once with Activator.setupPanel, so all items share them.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.IUIPanelOwner;
import com.galvedor.prop.ui.UIContextMenu;

public class EUIRadioMenuItem0 implements IPropCnrEditorProperties {
	static final Object[] props = new Object[] { "$", "%extends", "%extendsPrivate", "%extendsFinal",
			"$text=$ksText", "$icon=menuImage", Atom.TITLE,
			Atom.TOOLTIP, Atom.MESSAGE, "$OnUICreate", "$OnUIDestroy", "$OnUISelection",
			Atom.VSFIELD, "selValue", "selNoMatch", "rgrp", Atom.ENABLED, Atom.VISIBLE,
			"selected=menuItemSelected", Atom.CSS_CLASSNAME };
	/**
	 * Differs from props by adding the lead, default, bg and fg entries and by leaving out
	 * Atom.CSS_CLASSNAME.
	 */
	private static final Object[] swipeProps = new Object[] { "$", "%extends", "%extendsPrivate",
			"%extendsFinal", "$text=$ksText",
			"$icon=menuImage", Atom.TITLE, Atom.TOOLTIP, Atom.MESSAGE,
			"lead=swipeLead", "default=swipeDefault", "bg=cmBgColor", "fg=cmFgColor", "$OnUICreate",
			"$OnUIDestroy", "$OnUISelection", Atom.VSFIELD, "selValue", "selNoMatch", "rgrp",
			Atom.ENABLED, Atom.VISIBLE, "selected=menuItemSelected" };
	private static final PropCnrEditorProperties editProps = new PropCnrEditorProperties(
			Activator.setupPanel, props);
	private static final PropCnrEditorProperties menuItemEditProps = new PropCnrEditorProperties(
			Activator.setupPanel, swipeProps);

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr cnr) {
		PropCnr parent = cnr.getParent();
		boolean contextMenu = false;
		// The walk stops at the first context menu, EUIMenu, panel owner, prop file or prop
		// folder. If the chain runs out, contextMenu ends false, because a true value always
		// breaks out first, and a null first parent also yields editProps.
		while (parent != null) {
			contextMenu = parent instanceof UIContextMenu;
			if (contextMenu || parent instanceof EUIMenu || parent instanceof IUIPanelOwner || parent.isPropFile() ||
					parent.isPropFolder())
				break;
			parent = parent.getParent();
		}
		return contextMenu ? menuItemEditProps : editProps;
	}
}
