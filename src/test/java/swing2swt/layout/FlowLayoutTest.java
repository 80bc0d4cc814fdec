/*
 * Lays out three fixed-size children with FlowLayout(2) in a real SWT shell. It checks the
 * preferred size with and without a width hint, and the child bounds after wrapping.
 */
package swing2swt.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class FlowLayoutTest {
	/**
	 * Each child reports the same size whatever the hints, so every layout number can be traced
	 * exactly.
	 */
	private static Composite child(final Composite parent, final int width, final int height) {
		return new Composite(parent, SWT.NONE) {
			@Override
			public Point computeSize(final int wHint, final int hHint, final boolean changed) {
				return new Point(width, height);
			}
		};
	}

	@Test
	void wrapsRowsThatDoNotFitAndAlignsThemRight() {
		final var shell = new Shell(Display.getDefault());
		try {
			final var parent = new Composite(shell, SWT.NONE);
			parent.setLayout(new FlowLayout(2));
			final var first = child(parent, 40, 20);
			final var second = child(parent, 40, 10);
			final var third = child(parent, 40, 20);

			// The numbers fit margins and gaps of 5: 120 of child widths plus 20 gives 140, and
			// the 20-high row plus 10 gives 30.
			assertEquals(new Point(140, 30), parent.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			// At width 100 only two children fit in a row (5+40+5+40+5 = 95), so a second row
			// gives 5+20+5+20+5 = 55.
			assertEquals(new Point(100, 55), parent.computeSize(100, SWT.DEFAULT));
			parent.setSize(100, 100);
			parent.layout();
			// The first row, 85 wide, ends 5 from the right edge and so starts at 10. The 10-high
			// child is centred at y 10, and the third child opens row two at 55, 30.
			assertEquals(new Rectangle(10, 5, 40, 20), first.getBounds());
			assertEquals(new Rectangle(55, 10, 40, 10), second.getBounds());
			assertEquals(new Rectangle(55, 30, 40, 20), third.getBounds());
		} finally {
			shell.dispose();
		}
	}
}
