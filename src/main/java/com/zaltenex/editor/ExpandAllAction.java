package com.zaltenex.editor;

import com.zaltenex.ImageRegistry;
import com.zaltenex.jface.PartAction;

/**
 * Expands the whole tree of a viewer.
 */
public class ExpandAllAction extends PartAction {

	public ExpandAllAction(PropEditorPart part, FilteredCommonViewer viewer) {
		super(part, "&Expand All", ImageRegistry.getInstance().idExpandAll);
		with(() -> viewer.expandAll());
	}
}
