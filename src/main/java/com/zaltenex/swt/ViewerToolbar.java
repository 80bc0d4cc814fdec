/*
 * Builds an SWT tool bar whose push buttons each run one viewer command when pressed. Each create
 * method adds one button through the shared add helper, so the buttons appear in the order those
 * methods are called.
 */
package com.zaltenex.swt;

import com.zaltenex.ApplicationUI;
import com.zaltenex.ImageRegistry;
import com.zaltenex.editor.FilteredCommonViewer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * A tool bar for a tree viewer, with the expand-all and collapse-all buttons.
 */
public class ViewerToolbar {
	public final ToolBar toolBar;

	public ViewerToolbar(Composite parent, int style) {
		toolBar = new ToolBar(parent, style);
	}

	public void createExpandAll(FilteredCommonViewer viewer) {
		add("Expand All", ImageRegistry.getInstance().idExpandAll, () -> viewer.expandAll());
	}

	public void createCollapseAll(FilteredCommonViewer viewer) {
		add("Collapse All", ImageRegistry.getInstance().idCollapseAll, () -> viewer.collapseAll());
	}

	private void add(String toolTip, org.eclipse.jface.resource.ImageDescriptor image, Runnable run) {
		ToolItem item = new ToolItem(toolBar, SWT.PUSH);
		item.setToolTipText(toolTip);
		item.setImage(ApplicationUI.getInstance().getImage(image));
		// When no image is found for the descriptor, the tooltip text becomes the button label so
		// the button still shows something to click.
		if (item.getImage() == null)
			item.setText(toolTip);
		item.addListener(SWT.Selection, e -> run.run());
	}
}
