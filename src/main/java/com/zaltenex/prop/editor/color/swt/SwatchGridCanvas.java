package com.zaltenex.prop.editor.color.swt;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * Generic grid of small color cells - the palette screen (31 x 9, see
 * {@link SwatchPalette}) and the recent-colors grid are both instances of
 * this widget, with a free cell size.
 * <p>
 * Row-major: {@code cellIndex = row * columns + column}. Mouse and keyboard
 * navigation is built in; Enter/Space fires {@link IPickListener}s with the
 * cell's color. Hover reports the color through {@code setToolTipText}.
 * <p>
 * The widget caches nothing: colors are fetched from the supplier passed at
 * construction and painted on demand.
 */
public class SwatchGridCanvas extends Canvas
{
	/**
	 * Notified when a cell is picked; a_rgb is the cell's color.
	 */
	public interface IPickListener
	{
		void picked(SwatchGridCanvas a_grid, int a_rgb);
	}

	/**
	 * Both are at least 1, so the cell index math (% columns, / columns) never divides by zero.
	 */
	private final int columns, rows;

	/**
	 * Called only with indices 0 to columns * rows - 1; a result of 0 marks an unfilled cell,
	 * which is neither painted nor picked.
	 */
	private final IntUnaryOperator colorSource;

	private final ChooserColors colors;

	private final List<IPickListener> pickListeners;

	private int cellSize = 10;

	/**
	 * Kept inside 0 to columns * rows - 1 by setFocusCell.
	 */
	private int focusCell = 0;

	/**
	 * -1 means the pointer is over no cell.
	 */
	private int hoverCell = -1;

	public SwatchGridCanvas(Composite a_parent, int a_columns, int a_rows,
		IntUnaryOperator a_colorSource, ChooserColors a_colors)
	{
		// Paint clears the whole client area before drawing the cells, so double buffering keeps
		// that from flickering.
		super(a_parent, SWT.DOUBLE_BUFFERED);
		pickListeners = new ArrayList<>(2);
		colorSource = a_colorSource;
		colors = a_colors;
		columns = Math.max(1, a_columns);
		rows = Math.max(1, a_rows);
		setBackground(colors.fieldBackground());
		addListener(SWT.Paint, a_event -> paint(a_event.gc));
		addListener(SWT.MouseDown, this::onMouseDown);
		addListener(SWT.MouseMove, this::onMouseMove);
		// Leaving the widget clears the hover cell, which also removes the tooltip.
		addListener(SWT.MouseExit, a_event -> setHoverCell(-1));
		addListener(SWT.KeyDown, this::onKeyDown);
		addListener(SWT.Traverse, this::onTraverse);
		// The focus marker is painted only while the grid has focus, so gaining or losing focus
		// needs a repaint.
		addListener(SWT.FocusIn, a_event -> redraw());
		addListener(SWT.FocusOut, a_event -> redraw());
	}

	/**
	 * @return number of cell columns
	 */
	public int getColumns()
	{
		return columns;
	}

	/**
	 * @return number of cell rows
	 */
	public int getRows()
	{
		return rows;
	}

	/**
	 * @return the size in pixels of one color square
	 */
	public int getCellSize()
	{
		return cellSize;
	}

	/**
	 * @param a_cellSize
	 *        size in pixels of one color square; the extents the widget reports
	 *        to layouts change accordingly
	 */
	public void setCellSize(int a_cellSize)
	{
		int l_size = Math.max(4, a_cellSize);

		if (l_size != cellSize)
		{
			cellSize = l_size;
			// Only repaints; the widget's bounds change only when the parent lays out again and
			// reads computeSize.
			redraw();
		}
	}

	/**
	 * @return the distance in pixels between the top-left corners of
	 *         neighboring cells.
	 */
	private int cellPitch()
	{
		return ChooserMetrics.pitch(cellSize);
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed)
	{
		// Width and height hints are ignored: the grid always asks for its full extent at the
		// current cell size.
		return sizeFor(cellSize);
	}

	/**
	 * @param a_cellSize
	 *        hypothetical cell size
	 * @return the pixel extent the grid would need for the given cell size,
	 *         without actually resizing the widget.
	 */
	public Point sizeFor(int a_cellSize)
	{
		// The extra 2 pixels are a 1-pixel margin on each side, matching the offset of 1 in
		// cellAt, cellBounds and paint, and leaving room for the focus rectangle drawn one pixel
		// outside a cell.
		return new Point(ChooserMetrics.gridExtent(columns, a_cellSize) + 2,
			ChooserMetrics.gridExtent(rows, a_cellSize) + 2);
	}

	/**
	 * @param a_x
	 *        x coordinate in this widget
	 * @param a_y
	 *        y coordinate in this widget
	 * @return the cell index at the given widget coordinate; -1 if the
	 *         coordinate lies between cells or outside of the grid.
	 */
	public int cellAt(int a_x, int a_y)
	{
		// Removes the 1-pixel margin before mapping to cells.
		a_x -= 1;
		a_y -= 1;
		if (a_x < 0 || a_y < 0)
		{
			return -1;
		}

		int l_pitch = cellPitch();
		// Offsets of cellSize or more within one pitch fall in the gap between two cells.
		if (a_x % l_pitch >= cellSize || a_y % l_pitch >= cellSize)
		{
			return -1; // coordinate is on a grid line
		}

		int l_col = a_x / l_pitch;
		int l_row = a_y / l_pitch;
		// The widget may be larger than the grid, so points past the last column or row are
		// rejected.
		if (l_col >= columns || l_row >= rows)
		{
			return -1;
		}

		return l_row * columns + l_col;
	}

	/**
	 * @param a_cell
	 *        cell index
	 * @return the cell's display bounds in this widget's coordinates.
	 */
	public Rectangle cellBounds(int a_cell)
	{
		int l_pitch = cellPitch();
		// Inverse of cellAt. With 31 columns, cell 33 is column 2, row 1, at (1 + 2 * pitch, 1 +
		// pitch).
		return new Rectangle(1 + a_cell % columns * l_pitch, 1 + a_cell / columns * l_pitch, cellSize, cellSize);
	}

	/**
	 * @param a_cell
	 *        cell index
	 * @return the cell color; 0 for unfilled cells.
	 */
	public int cellColor(int a_cell)
	{
		// Out-of-range indices, including -1 from cellAt, give 0 without calling the color source.
		return a_cell >= 0 && a_cell < columns * rows ?
			colorSource.applyAsInt(a_cell) : 0;
	}

	/**
	 * @return the cell index with keyboard focus marker.
	 */
	public int getFocusCell()
	{
		return focusCell;
	}

	/**
	 * @param a_cell
	 *        cell index to place the focus marker on (clamped to the grid)
	 */
	public void setFocusCell(int a_cell)
	{
		// Clamps to the grid, e.g. with 31 x 9 cells, 300 becomes 278 and -5 becomes 0.
		int l_cell = Math.max(0, Math.min(columns * rows - 1, a_cell));

		if (l_cell != focusCell)
		{
			focusCell = l_cell;
			redraw();
		}
	}

	/**
	 * Moves the focus marker by the given offset, clamped to the grid borders.
	 */
	private void moveFocus(int a_dColumn, int a_dRow)
	{
		int l_col = focusCell % columns + a_dColumn;
		int l_row = focusCell / columns + a_dRow;
		// Clamping each axis separately makes Left in column 0 stay in place instead of wrapping
		// to the end of the previous row.
		l_col = Math.max(0, Math.min(columns - 1, l_col));
		l_row = Math.max(0, Math.min(rows - 1, l_row));
		setFocusCell(l_row * columns + l_col);
	}

	public void addPickListener(IPickListener a_listener)
	{
		// Duplicates are not filtered; a listener added twice is notified twice.
		pickListeners.add(a_listener);
	}

	public void removePickListener(IPickListener a_listener)
	{
		pickListeners.remove(a_listener);
	}

	/**
	 * Picks the given cell, notifying the pick listeners; empty cells and
	 * disabled grids are ignored.
	 *
	 * @param a_cell
	 *        cell index
	 * @return true if a color was picked.
	 */
	public boolean pick(int a_cell)
	{
		if (!isEnabled())
		{
			return false;
		}

		int l_rgb = cellColor(a_cell);
		// Because 0 is the empty marker, a cell whose packed color is 0 can never be picked.
		if (l_rgb == 0)
		{
			return false;
		}

		// Notifies from a copy, so listeners may add or remove listeners while being called.
		for (IPickListener l_listener : pickListeners
			.toArray(new IPickListener[pickListeners.size()]))
		{
			l_listener.picked(this, l_rgb);
		}
		return true;
	}

	/**
	 * Picks the cell currently holding the focus marker (Enter/Space).
	 *
	 * @return true if a color was picked.
	 */
	public boolean pickFocusCell()
	{
		return pick(focusCell);
	}

	private void onMouseDown(Event a_event)
	{
		if (a_event.button != 1)
		{
			return;
		}

		int l_cell = cellAt(a_event.x, a_event.y);
		// Clicks on gaps or outside the grid leave focus and the marker unchanged.
		if (l_cell < 0)
		{
			return;
		}

		// Takes focus first so the marker is painted on the clicked cell.
		setFocus();
		setFocusCell(l_cell);
		pick(l_cell);
	}

	private void onMouseMove(Event a_event)
	{
		setHoverCell(cellAt(a_event.x, a_event.y));
	}

	/**
	 * Updates the tooltip with the color under the mouse. The tooltip is reset
	 * when the pointer leaves the cell and re-armed via MouseMove afterwards.
	 *
	 * @param a_cell
	 *        hovered cell index or -1
	 */
	private void setHoverCell(int a_cell)
	{
		// Returning early keeps the tooltip from being reset on every move inside the same cell.
		if (a_cell == hoverCell)
		{
			return;
		}

		hoverCell = a_cell;

		int l_rgb = cellColor(a_cell);
		// Empty cells and gaps have no tooltip.
		setToolTipText(l_rgb != 0 ? ColorModel.tooltipFor(l_rgb) : null);
	}

	private void onKeyDown(Event a_event)
	{
		switch (a_event.keyCode)
		{
		case SWT.ARROW_UP:
			moveFocus(0, -1);
			break;
		case SWT.ARROW_DOWN:
			moveFocus(0, 1);
			break;
		case SWT.ARROW_LEFT:
			moveFocus(-1, 0);
			break;
		case SWT.ARROW_RIGHT:
			moveFocus(1, 0);
			break;
		// SWT reports Space with its character code as keyCode.
		case 0x20: // Space
			pickFocusCell();
			break;
		case SWT.HOME:
			// First cell of the focused row.
			setFocusCell(focusCell - focusCell % columns);
			break;
		case SWT.END:
			// Last cell of the focused row.
			setFocusCell(focusCell - focusCell % columns + columns - 1);
			break;
		default:
			// Unhandled keys keep their default processing.
			return;
		}
		a_event.doit = false;
	}

	private void onTraverse(Event a_event)
	{
		switch (a_event.detail)
		{
		// Enter arrives as a traversal, not as a KeyDown; doit = false keeps it from moving on to
		// the default button.
		case SWT.TRAVERSE_RETURN:
			pickFocusCell();
			a_event.doit = false;
			break;

		// TAB moves the focus out of the grid
		case SWT.TRAVERSE_TAB_NEXT:
		case SWT.TRAVERSE_TAB_PREVIOUS:
			a_event.doit = true;
			break;

		// the grid moves the focus marker itself with the arrow keys
		case SWT.TRAVERSE_ARROW_NEXT:
		case SWT.TRAVERSE_ARROW_PREVIOUS:
			// Suppressing arrow traversal lets the arrows reach onKeyDown and move the marker
			// instead of the focus.
			a_event.doit = false;
			break;
		}
	}

	private void paint(GC a_gc)
	{
		Rectangle l_area = getClientArea();
		a_gc.setBackground(getBackground());
		// Unfilled cells are skipped below, so they and the gaps show this background.
		a_gc.fillRectangle(l_area);

		int l_pitch = cellPitch();
		int l_size = cellSize;
		for (int l_row = 0; l_row < rows; l_row++)
		{
			int l_y = 1 + l_row * l_pitch;
			for (int l_col = 0; l_col < columns; l_col++)
			{
				int l_x = 1 + l_col * l_pitch;
				int l_rgb = colorSource.applyAsInt(l_row * columns + l_col);
				if (l_rgb == 0)
				{
					continue; // unfilled cell of a partially filled grid
				}

				// filled square with a single-pixel border line below/right
				a_gc.setBackground(new Color(ColorModel.toRGB(l_rgb)));
				a_gc.fillRectangle(l_x, l_y, l_size, l_size);
				a_gc.setForeground(colors.border());
				// The border lines lie inside the square, on its last pixel row and column.
				a_gc.drawLine(l_x, l_y + l_size - 1, l_x + l_size - 1, l_y + l_size - 1);
				a_gc.drawLine(l_x + l_size - 1, l_y, l_x + l_size - 1, l_y + l_size - 1);
			}
		}

		if (isFocusControl())
		{
			Rectangle l_focus = cellBounds(focusCell);
			// Drawn one pixel outside the cell, in the gap around it, so the cell color stays
			// fully visible.
			a_gc.drawFocus(l_focus.x - 1, l_focus.y - 1, l_focus.width + 2, l_focus.height + 2);
		}
	}
}
