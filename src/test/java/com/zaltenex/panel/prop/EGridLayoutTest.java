/*
 * Builds a two-column grid container with fresh components in each test and exercises
 * EGridLayout.Grid. It covers the cell table computed from layout data, row and column insertion
 * and deletion, extending a cell by overwriting or inserting, and dropping components into cells.
 * Every edit goes through a new ComplexOperation. The grid is read again from the layout whenever
 * a test needs the cells after an edit.
 */
package com.zaltenex.panel.prop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.panel.PanelEditor.GridInfo;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The cell rules of the grid layout: placement, rows and columns, spans. */
class EGridLayoutTest
{
	/**
	 * JUnit creates a new instance for each test, so the components added by one test never reach
	 * another.
	 */
	private final UIContainer cnr = new UIContainer(Atom.get("grid"));
	private final EGridLayout layout = new EGridLayout(Atom.LAYOUT_MANAGER);

	EGridLayoutTest()
	{
		cnr.addProp2(layout);
		layout.setColumnCount(2);
	}

	/** A component in a cell (row, col >= 0) or flowing (-1), with spans. */
	private UIComp comp(String name, int row, int col, int spanX, int spanY)
	{
		UIComp c = new UIComp(Atom.get(name));
		EGridData data = new EGridData(Atom.LAYOUT);
		// Without row and col, the data carries only spans, which leaves the component to flow
		// into a free cell.
		if (row >= 0)
		{
			data.setInt("row", row);
			data.setInt("col", col);
		}
		data.setInt("spanX", spanX);
		data.setInt("spanY", spanY);
		c.addProp2(data);
		cnr.getCompsCnr().addProp2(c);
		return c;
	}

	private static ComplexOperation op()
	{
		return new ComplexOperation("test", null, null);
	}

	private static GridInfo info(UIComp... comps)
	{
		GridInfo info = new GridInfo();
		info.comps = new HashSet<>(List.of(comps));
		return info;
	}

	@Test
	void placesCellsFirstThenFlowsTheOthersAndReportsOverlaps()
	{
		// a sits at column 1 in rows 0 and 1, and d claims the same cell as a.
		comp("a", 0, 1, 1, 2);
		comp("b", -1, -1, 1, 1);
		comp("c", -1, -1, 1, 1);
		comp("d", 0, 1, 1, 1);
		PropVerification verification = new PropVerification(null);
		EGridLayout.Grid grid = layout.getGrid(verification);
		// Read as component numbers in the order they were added, counting from 1, with 0 for
		// empty: a fills column 1 of rows 0 and 1 and b and c flow into column 0. d, whose cell a
		// holds, goes on to row 2, and the overlap yields one error.
		assertArrayEquals(new int[][] { { 2, 1 }, { 3, 1 }, { 4, 0 } }, grid.grid);
		assertEquals(2, grid.columnCount);
		assertEquals(1, verification.getErrors().size());
	}

	@Test
	void insertAndDeleteRowsAndColumnsMoveCellsAndChangeSpans()
	{
		UIComp a = comp("a", 0, 0, 1, 2), b = comp("b", 0, 1, 1, 1), c = comp("c", 1, 1, 1, 1);
		EGridLayout.Grid grid = layout.getGrid();
		// Inserting row 1 passes through a's span over rows 0 and 1, so the span grows to 3, while
		// c moves from row 1 down to row 2.
		grid.insertRow(op(), 1);
		assertEquals(3, a.getLayout().getInt("spanY", 1));
		assertEquals(2, grid.getRow(c));
		// Deleting column 1 disposes b and c and lowers the column count to 1; a fresh getGrid
		// then shows a in each of the 3 rows.
		grid.deleteColumn(op(), 1);
		assertTrue(b.isDisposed() && c.isDisposed());
		assertEquals(1, layout.getInt("columns", 0));
		assertArrayEquals(new int[][] { { 1 }, { 1 }, { 1 } }, layout.getGrid().grid);
		// Deleting row 0 shrinks a's span to 2, and a stays at row 0.
		grid.deleteRow(op(), 0);
		assertEquals(2, a.getLayout().getInt("spanY", 1));
		assertEquals(0, a.getLayout().getInt("row", -1));
	}

	@Test
	void extendOverwriteRemovesTheCellsCoveredAndStopsAtTheLastColumn()
	{
		UIComp a = comp("a", 0, 0, 1, 1), b = comp("b", 0, 1, 1, 1);
		EGridLayout.Grid grid = layout.getGrid();
		// For a single-cell a in a two-column grid, extending by 2 columns or by -1 is refused.
		assertFalse(grid.shrinkExtendOverwrite(false, op(), info(a), 2, 0));
		assertFalse(grid.shrinkExtendOverwrite(false, op(), info(a), -1, 0));
		// Extending by one column overwrites b, which is disposed, and a's spanX becomes 2.
		assertTrue(grid.shrinkExtendOverwrite(true, op(), info(a), 1, 0));
		assertTrue(b.isDisposed());
		assertEquals(2, a.getLayout().getInt("spanX", 1));
	}

	@Test
	void extendInsertMovesTheRestOfTheRowAndRefusesToTearASpanningCell()
	{
		UIComp a = comp("a", 0, 0, 1, 1), b = comp("b", 0, 1, 1, 1);
		EGridLayout.Grid grid = layout.getGrid();
		// Insert mode widens a and shifts b one column right, which adds a column to the layout.
		assertTrue(grid.shrinkExtendInsert(true, op(), info(a), 1, 0));
		assertEquals(2, a.getLayout().getInt("spanX", 1));
		assertEquals(2, grid.getColumn(b));
		assertEquals(3, layout.getInt("columns", 0));
		UIComp c = comp("c", 1, 0, 1, 1);
		comp("d", 1, 1, 1, 2);
		// c cannot widen by insertion, because the shift would split d, which spans rows 1 and 2
		// and would move only in row 1.
		assertFalse(layout.getGrid().shrinkExtendInsert(false, op(), info(c), 1, 0));
	}

	@Test
	void droppedComponentsMoveOrOverwriteWhatIsInTheirWay()
	{
		UIComp a = comp("a", 0, 0, 1, 1), b = comp("b", 0, 1, 1, 1);
		UIComp x = comp("x", 5, 0, 1, 1);
		// With these arguments, x takes column 0 of row 0, and a and b each move one column right.
		layout.getGrid().dropAt(op(), new UIComp[] { x }, 0, 0, 0);
		assertEquals(0, x.getLayout().getInt("col", -1));
		assertEquals(1, a.getLayout().getInt("col", -1));
		assertEquals(2, b.getLayout().getInt("col", -1));
		UIComp y = comp("y", 5, 0, 1, 1);
		// Here the drop moves a down a row instead.
		layout.getGrid().dropAt(op(), new UIComp[] { y }, 0, 1, 1);
		assertEquals(1, a.getLayout().getInt("row", -1));
		UIComp z = comp("z", 5, 0, 1, 1);
		// Here b, in the target cell, is disposed, and z takes column 2.
		layout.getGrid().dropAt(op(), new UIComp[] { z }, 0, 2, 2);
		assertTrue(b.isDisposed());
		assertEquals(2, z.getLayout().getInt("col", -1));
	}
}
