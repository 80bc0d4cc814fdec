package com.zaltenex.jface;

import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.widgets.Composite;

/**
 * A table viewer that shows the tooltips of its cells (given by the column label providers).
 */
public class TooltipTableViewer extends TableViewer {

	public TooltipTableViewer(Composite parent, int style) {
		super(parent, style);
		ColumnViewerToolTipSupport.enableFor(this, ToolTip.NO_RECREATE);
	}
}
