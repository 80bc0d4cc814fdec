/*
 * Checks SWTBorderLayout's preferred size and placement using five children with fixed preferred
 * sizes, one per region, plus one without layout data.
 */
package com.galvedor.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class SWTBorderLayoutTest {
	private static Composite child(final Composite parent, final int region, final int width, final int height) {
		final var child = new Composite(parent, SWT.NONE) {
			@Override
			public Point computeSize(final int wHint, final int hHint, final boolean changed) {
				return new Point(width, height);
			}
		};
		// As the expected bounds show, region 0 is north, 1 south, 2 center, 3 east and 4 west; a
		// negative region leaves the layout data null.
		child.setLayoutData(region < 0 ? null : new SWTBorderLayout.Layout(region));
		return child;
	}

	@Test
	void placesTheFiveRegions() {
		final var shell = new Shell(Display.getDefault());
		try {
			final var parent = new Composite(shell, SWT.NONE);
			parent.setLayout(new SWTBorderLayout());
			final var north = child(parent, 0, 50, 10);
			final var south = child(parent, 1, 60, 20);
			final var center = child(parent, 2, 20, 30);
			final var east = child(parent, 3, 40, 5);
			final var west = child(parent, 4, 30, 5);
			final var noData = child(parent, -1, 1, 1);

			// Width is the largest of north 50, south 60 and west+center+east 30+20+40=90, so 90.
			// Height is 10+20 plus the tallest middle child, 30, so 60.
			assertEquals(new Point(90, 60), parent.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			parent.setSize(200, 100);
			parent.layout();
			// At 200x100, north and south span the width and the middle band is 100-10-20=70 high.
			// East starts at 200-40=160, and the center fills 200-30-40=130 from x 30.
			assertEquals(new Rectangle(0, 0, 200, 10), north.getBounds());
			assertEquals(new Rectangle(0, 80, 200, 20), south.getBounds());
			assertEquals(new Rectangle(160, 10, 40, 70), east.getBounds());
			assertEquals(new Rectangle(0, 10, 30, 70), west.getBounds());
			assertEquals(new Rectangle(30, 10, 130, 70), center.getBounds());
			// A child without layout data is laid out in the center.
			assertEquals(center.getBounds(), noData.getBounds());
		} finally {
			shell.dispose();
		}
	}
}
