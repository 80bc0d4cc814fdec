// Stand-in (stubs/): a small SWT flow layout in place of the outside swing2swt library, which no registry serves.
/*
 * Stand-in for swing2swt.layout.FlowLayout, the SWT flow layout of an outside swing2swt library that no
 * package registry serves: a small working layout with the members the designer uses.
 */
package swing2swt.layout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Lays the children out in rows at their preferred size, as the Swing FlowLayout does: left to right,
 * wrapping to a new row when the width is used up, with gaps of 5 pixels around and between them;
 * each row is aligned by the alignment and its children are centered vertically.
 */
public class FlowLayout extends Layout {
	private static final int GAP = 5;
	private final int alignment;

	/**
	 * @param alignment
	 *            0 left, 1 center, 2 right, 3 leading, 4 trailing (the Swing FlowLayout values)
	 */
	public FlowLayout(final int alignment) {
		this.alignment = alignment;
	}

	@Override
	protected Point computeSize(final Composite composite, final int wHint, final int hHint,
			final boolean flushCache) {
		final var size = flow(composite, wHint == SWT.DEFAULT ? Integer.MAX_VALUE : wHint, flushCache, false);
		return new Point(wHint == SWT.DEFAULT ? size.x : wHint, hHint == SWT.DEFAULT ? size.y : hHint);
	}

	@Override
	protected void layout(final Composite composite, final boolean flushCache) {
		flow(composite, composite.getClientArea().width, flushCache, true);
	}

	/**
	 * Places the children in rows of at most the width, moving them when move is true.
	 *
	 * @return the width of the widest row and the height of all rows, gaps included
	 */
	private Point flow(final Composite composite, final int width, final boolean flushCache, final boolean move) {
		final var area = composite.getClientArea();
		final var children = composite.getChildren();
		final var sizes = new Point[children.length];
		var widest = 0;
		var y = GAP;
		for (var first = 0; first < children.length;) {
			// The row takes children while they fit; it holds one child at least.
			var rowWidth = GAP;
			var rowHeight = 0;
			var end = first;
			for (; end < children.length; end++) {
				sizes[end] = children[end].computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
				if (end > first && rowWidth + sizes[end].x + GAP > width) {
					break;
				}
				rowWidth += sizes[end].x + GAP;
				rowHeight = Math.max(rowHeight, sizes[end].y);
			}
			if (move) {
				var x = area.x + switch (alignment) {
				case 1 -> (width - rowWidth) / 2;
				case 2, 4 -> width - rowWidth;
				default -> 0;
				} + GAP;
				for (var i = first; i < end; i++) {
					final Control child = children[i];
					child.setBounds(x, area.y + y + (rowHeight - sizes[i].y) / 2, sizes[i].x, sizes[i].y);
					x += sizes[i].x + GAP;
				}
			}
			widest = Math.max(widest, rowWidth);
			y += rowHeight + GAP;
			first = end;
		}
		return new Point(children.length == 0 ? 2 * GAP : widest, children.length == 0 ? 2 * GAP : y);
	}
}
