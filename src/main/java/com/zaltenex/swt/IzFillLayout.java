package com.zaltenex.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Lays the children on top of each other: the children given by {@link #setFillLayoutData(Control)}
 * fill the client area, the others take their preferred size. The preferred size is the largest
 * preferred size of the children, limited to {@link #maxWidth} and {@link #maxHeight} (0: no limit).
 */
public class IzFillLayout extends Layout {
	private static final Object FILL = new Object();

	public int maxWidth;
	public int maxHeight;

	/** Make the control fill the client area of its parent. */
	public void setFillLayoutData(Control control) {
		control.setLayoutData(FILL);
	}

	@Override
	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
		int w = 0, h = 0;
		for (Control c : composite.getChildren()) {
			Point p = c.computeSize(wHint, hHint, flushCache);
			w = Math.max(w, p.x);
			h = Math.max(h, p.y);
		}
		if (maxWidth > 0)
			w = Math.min(w, maxWidth);
		if (maxHeight > 0)
			h = Math.min(h, maxHeight);
		return new Point(wHint != SWT.DEFAULT ? wHint : w, hHint != SWT.DEFAULT ? hHint : h);
	}

	@Override
	protected void layout(Composite composite, boolean flushCache) {
		Rectangle area = composite.getClientArea();
		for (Control c : composite.getChildren()) {
			if (c.getLayoutData() == FILL)
				c.setBounds(area);
			else {
				Point p = c.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
				c.setBounds(area.x, area.y, Math.min(p.x, area.width), Math.min(p.y, area.height));
			}
		}
	}
}
