package com.galvedor.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A border layout: NORTH and SOUTH children span the full width at their preferred height, WEST and
 * EAST children fill the height between them at their preferred width, and CENTER children take the
 * rest. A child's region comes from its {@link Layout} data; children without one are CENTER.
 */
public class SWTBorderLayout extends org.eclipse.swt.widgets.Layout {
	public static final int NORTH = 0;
	public static final int SOUTH = 1;
	public static final int CENTER = 2;
	public static final int EAST = 3;
	public static final int WEST = 4;

	/**
	 * Layout data: the region of a child.
	 */
	public static class Layout {
		final int region;

		/**
		 * @param region
		 *            NORTH (0), SOUTH (1), CENTER (2), EAST (3) or WEST (4)
		 */
		public Layout(final int region) {
			this.region = region;
		}
	}

	/**
	 * @return per region, the largest preferred size of its children
	 */
	private static Point[] sizes(final Composite composite, final boolean flushCache) {
		final var sizes = new Point[5];
		for (var i = 0; i < 5; i++) {
			sizes[i] = new Point(0, 0);
		}
		for (final Control child : composite.getChildren()) {
			final var size = child.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
			final var region = sizes[child.getLayoutData() instanceof final Layout data ? data.region : CENTER];
			region.x = Math.max(region.x, size.x);
			region.y = Math.max(region.y, size.y);
		}
		return sizes;
	}

	@Override
	protected Point computeSize(final Composite composite, final int wHint, final int hHint,
			final boolean flushCache) {
		final var s = sizes(composite, flushCache);
		final var width = Math.max(Math.max(s[NORTH].x, s[SOUTH].x), s[WEST].x + s[CENTER].x + s[EAST].x);
		final var height = s[NORTH].y + s[SOUTH].y + Math.max(Math.max(s[WEST].y, s[EAST].y), s[CENTER].y);
		return new Point(wHint == SWT.DEFAULT ? width : wHint, hHint == SWT.DEFAULT ? height : hHint);
	}

	@Override
	protected void layout(final Composite composite, final boolean flushCache) {
		final var s = sizes(composite, flushCache);
		final var area = composite.getClientArea();
		final var top = area.y + s[NORTH].y;
		final var bottom = Math.max(top, area.y + area.height - s[SOUTH].y);
		final var left = area.x + s[WEST].x;
		final var right = Math.max(left, area.x + area.width - s[EAST].x);
		for (final Control child : composite.getChildren()) {
			switch (child.getLayoutData() instanceof final Layout data ? data.region : CENTER) {
			case NORTH -> child.setBounds(area.x, area.y, area.width, s[NORTH].y);
			case SOUTH -> child.setBounds(area.x, bottom, area.width, s[SOUTH].y);
			case EAST -> child.setBounds(right, top, s[EAST].x, bottom - top);
			case WEST -> child.setBounds(area.x, top, s[WEST].x, bottom - top);
			default -> child.setBounds(left, top, right - left, bottom - top);
			}
		}
	}
}
