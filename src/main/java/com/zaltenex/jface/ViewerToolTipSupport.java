package com.zaltenex.jface;

import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.swt.IzToolTipImpl;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Shows the designer tooltip of the element under the mouse in the tree of a viewer.
 */
public class ViewerToolTipSupport extends IzToolTipImpl {
	private final Tree tree;

	private ViewerToolTipSupport(Tree tree) {
		super(tree, true);
		this.tree = tree;
	}

	/** Show the tooltips of the elements of the viewer. */
	public static void enableFor(FilteredCommonViewer viewer) {
		new ViewerToolTipSupport(viewer.getTree());
	}

	private TreeItem itemAt(Event event) {
		return tree.getItem(new Point(event.x, event.y));
	}

	@Override
	protected Object getToolTipArea(Event event) {
		TreeItem item = itemAt(event);
		return item != null ? item : super.getToolTipArea(event);
	}

	@Override
	protected boolean shouldCreateToolTip(Event event) {
		TreeItem item = itemAt(event);
		if (item == null || !(item.getData() instanceof DesignerProp designer) || !designer.hasCNToolTip(null))
			return false;
		setProperty(designer);
		return super.shouldCreateToolTip(event);
	}
}
