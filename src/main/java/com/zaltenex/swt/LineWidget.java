package com.zaltenex.swt;

import com.zaltenex.ApplicationUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * A separator line between parts of an editor or dialog, drawn in the border colour.
 */
public class LineWidget extends Composite {
	private final boolean horizontal;
	private final int thickness;

	/**
	 * @param horizontal true for a horizontal line, false for a vertical one
	 * @param style      SWT style of the composite
	 * @param thickness  the thickness in pixels, SWT.DEFAULT (or less than 1) for 1
	 */
	public LineWidget(Composite parent, boolean horizontal, int style, int thickness) {
		super(parent, style | SWT.NO_FOCUS);
		this.horizontal = horizontal;
		this.thickness = Math.max(1, thickness);
		addPaintListener(e -> {
			Rectangle r = getClientArea();
			e.gc.setBackground(ApplicationUI.getInstance().border);
			e.gc.fillRectangle(r);
		});
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		int w = horizontal ? (wHint != SWT.DEFAULT ? wHint : 1) : thickness;
		int h = horizontal ? thickness : (hHint != SWT.DEFAULT ? hHint : 1);
		return new Point(w, h);
	}
}
