package com.zaltenex.prop.editor.color.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;

/**
 * The swatches tab of the color chooser: the 31 x 9 palette matrix on the
 * left-hand side and the recent-colors grid on the right-hand side.
 *
 * @see RecentColors
 * @see SwatchPalette
 */
public class SwatchesTab extends Composite
{
	/**
	 * Recent-colors grid layout: 7 rows x 5 columns = 35 colors.
	 */
	public static final int RECENT_COLUMNS = 5;

	public static final int RECENT_ROWS = 7;

	/**
	 * 5 x 7 = 35 cells.
	 */
	public static final int RECENT_CAPACITY = RECENT_COLUMNS * RECENT_ROWS;

	private final SwatchGridCanvas paletteGrid, recentGrid;

	private final Label recentLabel;

	private int cellSize;

	public SwatchesTab(Composite a_parent, ColorChooserComposite a_chooser,
		RecentColors a_recent, Font a_labelFont, int a_cellSize, ChooserColors a_colors)
	{
		super(a_parent, SWT.NONE);
		setBackground(a_colors.panelBackground());
		setBackgroundMode(SWT.INHERIT_DEFAULT);
		setLayout(new SwatchesLayout());
		cellSize = ChooserMetrics.cellSize(a_cellSize);

		paletteGrid = new SwatchGridCanvas(this, SwatchPalette.COLUMNS, SwatchPalette.ROWS,
			SwatchPalette::colorAt, a_colors);
		paletteGrid.setCellSize(cellSize);
		paletteGrid.setToolTipText(null);

		recentLabel = new Label(this, SWT.NONE);
		recentLabel.setText("Recent:");
		if (a_labelFont != null)
		{
			recentLabel.setFont(a_labelFont);
		}

		recentGrid = new SwatchGridCanvas(this, RECENT_COLUMNS, RECENT_ROWS,
			a_recent::cellColor, a_colors);
		recentGrid.setCellSize(cellSize);

		// a color picked in either grid is handed to the chooser
		SwatchGridCanvas.IPickListener l_pickListener = (a_grid, a_rgb) -> a_chooser.addRecentColor(a_rgb);
		paletteGrid.addPickListener(l_pickListener);
		recentGrid.addPickListener(l_pickListener);
	}

	/**
	 * @return the 31 x 9 palette grid.
	 */
	public SwatchGridCanvas getPaletteGrid()
	{
		return paletteGrid;
	}

	/**
	 * @return the 5 x 7 recent-colors grid.
	 */
	public SwatchGridCanvas getRecentGrid()
	{
		return recentGrid;
	}

	/**
	 * @return the "Recent:" label above the recent grid.
	 */
	public Label getRecentLabel()
	{
		return recentLabel;
	}

	/**
	 * Updates the recent-colors grid on recent list changes.
	 */
	public void recentChanged()
	{
		recentGrid.redraw();
	}

	/**
	 * Rescales palette and recent grid.
	 *
	 * @param a_cellSize
	 *        the new color square size in pixels
	 */
	public void setCellSize(int a_cellSize)
	{
		// Stores only the configured size; layout() runs SwatchesLayout, which fits the size and
		// applies it to both grids.
		cellSize = Math.max(4, a_cellSize);
		layout(true, true);
	}

	/**
	 * Preferred size of the two-grid tab layout.
	 *
	 * @param a_cellSize
	 *        hypothetical cell size
	 * @param a_labelSize
	 *        the "Recent:" label size
	 * @return the pixel extent of both grids side by side with a 12 pixel gap
	 *         and the label above the recent grid, without the bounding inset.
	 */
	private Point preferredSize(int a_cellSize, Point a_labelSize)
	{
		Point l_palette = paletteGrid.sizeFor(a_cellSize);
		Point l_recent = recentGrid.sizeFor(a_cellSize);
		// A 12-pixel gap separates the grids; the right column is at least as wide as the label.
		int l_width = l_palette.x + 12
			+ Math.max(l_recent.x, a_labelSize.x);
		// The label sits 2 pixels above the recent grid.
		int l_height = Math.max(l_palette.y,
			a_labelSize.y + 2 + l_recent.y);
		return new Point(l_width, l_height);
	}

	/**
	 * Largest cell size, up to three times the configured one, that keeps the
	 * preferred size inside the bounding area.
	 */
	private int fitCellSize(Rectangle a_bounds, Point a_labelSize)
	{
		// Tries from three times the configured size downward, e.g. 30, 29, … for 10, and stops at
		// 4 even if that still does not fit.
		int l_cellSize = Math.max(4, cellSize * 3);
		while (l_cellSize > 4)
		{
			Point l_size = preferredSize(l_cellSize, a_labelSize);
			// 16 is the 8-pixel inset on each side, the same inset computeSize adds.
			if (l_size.x + 16 <= a_bounds.width
				&& l_size.y + 16 <= a_bounds.height)
			{
				break;
			}
			l_cellSize--;
		}
		return l_cellSize;
	}

	/**
	 * Places palette and recent grid side by side with the label above the
	 * recent grid, both grids bottom-aligned, centered in the bounds.
	 */
	private class SwatchesLayout extends Layout
	{
		@Override
		protected Point computeSize(Composite a_composite, int a_wHint, int a_hHint,
			boolean a_flushCache)
		{
			// Uses the configured cell size, not the fitted one, so the preferred size never
			// includes enlarged cells.
			Point l_size = preferredSize(cellSize,
				recentLabel.computeSize(-1, -1, a_flushCache));
			return new Point(l_size.x + 16,
				l_size.y + 16);
		}

		@Override
		protected void layout(Composite a_composite, boolean a_flushCache)
		{
			Rectangle l_bounds = a_composite.getClientArea();
			Point l_labelSize = recentLabel.computeSize(-1, -1, a_flushCache);

			// fit the grids into the bounding area and center them
			int l_cellSize = fitCellSize(l_bounds, l_labelSize);
			// The grids must paint with the same size their bounds are computed from.
			paletteGrid.setCellSize(l_cellSize);
			recentGrid.setCellSize(l_cellSize);
			Point l_size = preferredSize(l_cellSize, l_labelSize);
			Point l_palette = paletteGrid.sizeFor(l_cellSize);
			Point l_recent = recentGrid.sizeFor(l_cellSize);

			// Max with 0 pins the grids to the left and top edges when the area is too small,
			// rather than giving negative offsets.
			int l_x = l_bounds.x
				+ Math.max(0, (l_bounds.width - l_size.x) / 2);
			// Common bottom edge of both grids.
			int l_bottom = l_bounds.y
				+ Math.max(0, (l_bounds.height - l_size.y) / 2) + l_size.y;
			int l_recentX = l_x + l_palette.x + 12;

			// both grids are bottom-aligned
			paletteGrid.setBounds(l_x, l_bottom - l_palette.y,
				l_palette.x, l_palette.y);
			recentGrid.setBounds(l_recentX, l_bottom - l_recent.y,
				l_recent.x, l_recent.y);
			recentLabel.setBounds(l_recentX,
				l_bottom - l_recent.y - 2 - l_labelSize.y,
				l_labelSize.x, l_labelSize.y);
		}
	}
}
