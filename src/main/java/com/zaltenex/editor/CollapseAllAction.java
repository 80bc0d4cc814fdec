/*
 * Collapses every node of the given filtered tree when the action runs.
 */
package com.zaltenex.editor;

import com.zaltenex.ImageRegistry;
import com.zaltenex.jface.PartAction;

/**
 * Collapses the whole tree of a viewer.
 */
public class CollapseAllAction extends PartAction {

	public CollapseAllAction(PropEditorPart part, FilteredCommonViewer viewer) {
		super(part, "&Collapse All", ImageRegistry.getInstance().idCollapseAll);
		// The viewer is captured, so the action always acts on this one tree.
		with(() -> viewer.collapseAll());
	}
}
