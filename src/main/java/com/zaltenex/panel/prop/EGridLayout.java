package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.panel.DropInfo;
import com.zaltenex.panel.PanelEditor.GridInfo;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropValidateException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.UnitProp;
import com.galvedor.prop.ui.LayoutMgr;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIComps;
import com.galvedor.prop.ui.UIContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * Grid layout of the panel designer: {@code columns} columns, every component in the cell of its grid data
 * ({@code row}, {@code col}, 0-based) spanning {@code spanX} columns and {@code spanY} rows; a component without a
 * cell flows into the first free cells, row by row. Cells may stay empty. Drop data: the cell dropped on, unsigned
 * row and column; the dropped components go there one after another as the editor's insert style says.
 */
@SuppressWarnings("serial")
public class EGridLayout extends LayoutMgr<EGridData> implements IELayoutMgrDND<EGridData>, IReplaceLayoutData, IScrollbarsValidation
{
	private static final String COLUMNS = "columns", ROW = "row", COL = "col", SPAN_X = "spanX", SPAN_Y = "spanY";
	private static final Object[] LAYOUT_DATA_SETUP;

	static
	{
		ArrayList<Object> setup = new ArrayList<>(List.of(ROW, COL));
		setup.addAll(List.of(EGridData.gridTransferPropNames));
		LAYOUT_DATA_SETUP = setup.toArray();
	}

	private UILayoutDesignerProp designer = new UILayoutDesignerProp(this);

	public EGridLayout()
	{
	}

	public EGridLayout(Atom atom)
	{
		super(atom);
	}

	/** Set the number of columns. */
	public void setColumnCount(int columns)
	{
		setInt(COLUMNS, columns);
	}

	/** @return the cells of the components as they are now */
	public Grid getGrid()
	{
		return new Grid(null);
	}

	/** @return the cells of the components, overlapping cells reported to verification */
	public Grid getGrid(PropVerification verification)
	{
		return new Grid(verification);
	}

	@Override
	public EGridData createDefaultLayoutProp(UIComp child)
	{
		return new EGridData(child);
	}

	@Override
	public Class<EGridData> getLayoutDataClass()
	{
		return EGridData.class;
	}

	@Override
	public UILayoutDesignerProp getDesigner()
	{
		return designer;
	}

	@Override
	public EGridLayout clone()
	{
		EGridLayout clone = (EGridLayout) super.clone();
		clone.designer = new UILayoutDesignerProp(clone);
		return clone;
	}

	@Override
	public Object[] getPropertyEditorLayoutDataSetup()
	{
		return LAYOUT_DATA_SETUP;
	}

	@Override
	public Image getCNImage(boolean larger)
	{
		return ApplicationUI.getInstance().getImage("ui_gridlayout.png");
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Grid layout";
	}

	@Override
	public boolean isReplaceable()
	{
		return true;
	}

	@Override
	public boolean isCNVisible()
	{
		return true;
	}

	@Override
	public Object[] getTransferProps()
	{
		return EGridLayout0.setup;
	}

	@Override
	public List<TooltipItem> getTooltipPropertyList()
	{
		return null;
	}

	@Override
	public boolean verify(PropVerification verification)
	{
		if (!super.verify(verification))
			return false;
		verifyScrollbars(verification);
		getGrid(verification);
		return true;
	}

	/** Other layout data becomes grid data keeping the size and a positive alignment; the cell is found later. */
	@Override
	public void checkReplaceLayoutData(ComplexOperation op, UIComp comp)
	{
		LayoutProp layout = comp.getLayout();
		if (layout instanceof EGridData)
			return;
		EGridData data = new EGridData(Atom.LAYOUT);
		if (layout != null)
		{
			if (layout.getLayoutWidth() != null)
				data.addProp2(new UnitProp(Atom.get("cx"), layout.getLayoutWidth()));
			if (layout.getLayoutHeight() != null)
				data.addProp2(new UnitProp(Atom.get("cy"), layout.getLayoutHeight()));
			for (String align : new String[] { "alignX", "alignY" })
				if (layout.getInt(align, 0) > 0)
					data.setInt(align, layout.getInt(align, 0));
		}
		if (op == null)
		{
			if (layout != null)
				comp.removeProp2(layout);
			comp.addProp2(data);
		}
		else
		{
			if (layout != null)
				op.removeProp(layout);
			op.addProp(comp, data);
		}
	}

	@Override
	public void convertLayout(ComplexOperation op, UIContainer cnr, LayoutMgr<?> origin)
	{
		for (UIComp comp : cnr.getCompsCnr().getUIComps())
			checkReplaceLayoutData(op, comp);
		getGrid().consolidateGrid(op);
	}

	@Override
	public UIComp[] onDrop(DropInfo info)
	{
		int row = info.trans.readUnsigned(), col = info.trans.readUnsigned();
		ComplexOperation op = new ComplexOperation((info.isCopy ? "Copy" : "Move") + (info.comps.length > 1 ? " components" : " component"),
				info.panelEditor, info.panelEditor);
		UIComp[] drop = info.insert(op, getCompsCnr(), -1, this);
		if (drop == null)
			return null;
		getGrid().dropAt(op, drop, row, col, info.panelEditor.getDropMode());
		PropHelper.executeOperation(info.panelEditor.getShell(), op);
		return drop;
	}

	private static void setInt(ComplexOperation op, PropCnr cnr, String name, int value, int absent)
	{
		GProp<?> p = cnr.getProp(name);
		if (p instanceof IntProp i)
		{
			if (i.getInt() != value)
				op.setPropValue(i, value);
		}
		else if (value != absent)
			try
			{
				if (p != null)
					op.removeProp(p);
				op.addProp(cnr, new IntProp(Atom.get(name), value));
			}
			catch (PropValidateException e)
			{
				throw new IllegalStateException(e);
			}
	}

	/**
	 * The cells of the components of the container. Its changes are made through an operation and kept in the grid,
	 * so that several changes can be made one after another on one grid.
	 */
	public class Grid
	{
		/** The cells by row and column: the index of the component among the components plus 1, 0 when empty. */
		public int[][] grid;
		public int columnCount;
		private final UIComp[] comps;
		private final int[] row, col, spanX, spanY;

		Grid(PropVerification verification)
		{
			UIComps cnr = getCompsCnr();
			GProp<?>[] children = cnr != null ? cnr.getProps() : new GProp<?>[0];
			int n = children.length;
			comps = new UIComp[n];
			row = new int[n];
			col = new int[n];
			spanX = new int[n];
			spanY = new int[n];
			columnCount = Math.max(1, getInt(COLUMNS, 1));
			for (int i = 0; i < n; i++)
			{
				row[i] = col[i] = -1;
				if (!(children[i] instanceof UIComp c))
					continue;
				comps[i] = c;
				LayoutProp l = c.getLayout();
				spanX[i] = l != null ? Math.max(1, l.getInt(SPAN_X, 1)) : 1;
				spanY[i] = l != null ? Math.max(1, l.getInt(SPAN_Y, 1)) : 1;
				if (l != null && l.getProp(ROW) instanceof IntProp && l.getProp(COL) instanceof IntProp && l.getInt(ROW, -1) >= 0
						&& l.getInt(COL, -1) >= 0)
				{
					row[i] = l.getInt(ROW, -1);
					col[i] = l.getInt(COL, -1);
					columnCount = Math.max(columnCount, col[i] + spanX[i]);
				}
			}
			layout(verification);
		}

		/** Fill the cells: the components with a free cell first, then the others flow into free cells. */
		private void layout(PropVerification verification)
		{
			ArrayList<int[]> cells = new ArrayList<>();
			for (int i = 0; i < comps.length; i++)
				if (comps[i] != null && row[i] >= 0)
				{
					int other = occupant(cells, row[i], col[i], spanX[i], spanY[i]);
					if (other == 0)
						occupy(cells, i);
					else
					{
						if (verification != null)
							verification.add(new PropVerificationError("grid.overlap", PropVerificationError.Severity.WARNING, "Grid cell",
									comps[i].getLayout().getProp(ROW), "The cell of " + comps[i].getPropName() + " overlaps the one of "
											+ comps[other - 1].getPropName() + "; it is placed in a free cell"));
						row[i] = col[i] = -1;
					}
				}
			for (int i = 0; i < comps.length; i++)
				if (comps[i] != null && row[i] < 0)
				{
					int width = Math.min(spanX[i], columnCount);
					search:
					for (int r = 0;; r++)
						for (int c = 0; c + width <= columnCount; c++)
							if (occupant(cells, r, c, width, spanY[i]) == 0)
							{
								row[i] = r;
								col[i] = c;
								break search;
							}
					occupy(cells, i);
				}
			grid = cells.toArray(new int[0][]);
		}

		private int occupant(ArrayList<int[]> cells, int r, int c, int sx, int sy)
		{
			for (int y = r; y < r + sy && y < cells.size(); y++)
				for (int x = c; x < c + sx && x < columnCount; x++)
					if (cells.get(y)[x] != 0)
						return cells.get(y)[x];
			return 0;
		}

		private void occupy(ArrayList<int[]> cells, int i)
		{
			while (cells.size() < row[i] + spanY[i])
				cells.add(new int[columnCount]);
			for (int y = row[i]; y < row[i] + spanY[i]; y++)
				for (int x = col[i]; x < col[i] + spanX[i] && x < columnCount; x++)
					cells.get(y)[x] = i + 1;
		}

		private void relayout()
		{
			grow();
			layout(null);
		}

		/** Widen the grid to the cells of the components. */
		private void grow()
		{
			for (int i = 0; i < comps.length; i++)
				if (comps[i] != null)
					columnCount = Math.max(columnCount, col[i] + spanX[i]);
		}

		private int indexOf(UIComp comp)
		{
			for (int i = 0; i < comps.length; i++)
				if (comps[i] == comp)
					return i;
			return -1;
		}

		/** @return the row of the component's cell, -1 when it is not in the grid */
		public int getRow(UIComp comp)
		{
			int i = indexOf(comp);
			return i >= 0 ? row[i] : -1;
		}

		/** @return the column of the component's cell, -1 when it is not in the grid */
		public int getColumn(UIComp comp)
		{
			int i = indexOf(comp);
			return i >= 0 ? col[i] : -1;
		}

		private void remove(ComplexOperation op, int i)
		{
			op.removeProp(comps[i]);
			comps[i] = null;
		}

		/** Insert an empty row before a row: the cells from it move down, spans across it grow. */
		public void insertRow(ComplexOperation op, int r)
		{
			for (int i = 0; i < comps.length; i++)
				if (comps[i] != null && row[i] >= r)
					row[i]++;
				else if (comps[i] != null && row[i] + spanY[i] > r)
					spanY[i]++;
			write(op);
		}

		/** Insert an empty column before a column: the cells from it move right, spans across it grow. */
		public void insertColumn(ComplexOperation op, int c)
		{
			for (int i = 0; i < comps.length; i++)
				if (comps[i] != null && col[i] >= c)
					col[i]++;
				else if (comps[i] != null && col[i] + spanX[i] > c)
					spanX[i]++;
			columnCount++;
			write(op);
		}

		/** Delete a row: its components are removed, spans across it shrink, the rows below move up. */
		public void deleteRow(ComplexOperation op, int r)
		{
			for (int i = 0; i < comps.length; i++)
				if (comps[i] == null || row[i] + spanY[i] <= r)
					continue;
				else if (row[i] > r)
					row[i]--;
				else if (spanY[i] > 1)
					spanY[i]--;
				else
					remove(op, i);
			write(op);
		}

		/** Delete a column: its components are removed, spans across it shrink, the columns after it move left. */
		public void deleteColumn(ComplexOperation op, int c)
		{
			for (int i = 0; i < comps.length; i++)
				if (comps[i] == null || col[i] + spanX[i] <= c)
					continue;
				else if (col[i] > c)
					col[i]--;
				else if (spanX[i] > 1)
					spanX[i]--;
				else
					remove(op, i);
			columnCount = Math.max(1, columnCount - 1);
			write(op);
		}

		/** Empty the cells of the components of info: they are removed. */
		public void clearCells(ComplexOperation op, GridInfo info)
		{
			for (UIComp comp : info.comps)
			{
				int i = indexOf(comp);
				if (i >= 0)
					remove(op, i);
			}
			write(op);
		}

		private int[] targets(GridInfo info)
		{
			return info.comps.stream().mapToInt(this::indexOf).filter(i -> i >= 0).toArray();
		}

		/**
		 * Change the span of the components of info by xPlus columns and yPlus rows; components in the cells they
		 * grow into are removed.
		 *
		 * @param doIt false only to check whether the change can be made
		 * @return false when a span would drop below 1 or reach beyond the last column
		 */
		public boolean shrinkExtendOverwrite(boolean doIt, ComplexOperation op, GridInfo info, int xPlus, int yPlus)
		{
			int[] targets = targets(info);
			for (int i : targets)
				if (spanX[i] + xPlus < 1 || spanY[i] + yPlus < 1 || col[i] + spanX[i] + xPlus > columnCount)
					return false;
			if (!doIt)
				return true;
			for (int i : targets)
			{
				spanX[i] += xPlus;
				spanY[i] += yPlus;
			}
			for (int j = 0; j < comps.length; j++)
				if (comps[j] != null && !contains(targets, j))
					for (int t : targets)
						if (comps[j] != null && overlaps(t, j))
							remove(op, j);
			write(op);
			return true;
		}

		private static boolean contains(int[] a, int v)
		{
			for (int x : a)
				if (x == v)
					return true;
			return false;
		}

		private boolean overlaps(int a, int b)
		{
			return row[a] < row[b] + spanY[b] && row[b] < row[a] + spanY[a] && col[a] < col[b] + spanX[b] && col[b] < col[a] + spanX[a];
		}

		/**
		 * Change the span of the components of info by xPlus columns (or yPlus rows), moving the cells after them in
		 * their rows (columns) by as much; the grid grows as needed.
		 *
		 * @param doIt false only to check whether the change can be made
		 * @return false when a span would drop below 1, or a moved component also lies in other rows (columns)
		 */
		public boolean shrinkExtendInsert(boolean doIt, ComplexOperation op, GridInfo info, int xPlus, int yPlus)
		{
			boolean horizontal = xPlus != 0;
			int plus = horizontal ? xPlus : yPlus;
			int[] targets = targets(info);
			int[] pos = horizontal ? col : row, span = horizontal ? spanX : spanY, across = horizontal ? row : col,
					acrossSpan = horizontal ? spanY : spanX;
			ArrayList<Integer> moved = new ArrayList<>();
			for (int t : targets)
			{
				if (span[t] + plus < 1)
					return false;
				for (int j = 0; j < comps.length; j++)
					if (comps[j] != null && j != t && pos[j] >= pos[t] + span[t] && across[j] < across[t] + acrossSpan[t]
							&& across[t] < across[j] + acrossSpan[j])
					{
						if (across[j] < across[t] || across[j] + acrossSpan[j] > across[t] + acrossSpan[t])
							return false;
						if (!moved.contains(j))
							moved.add(j);
					}
			}
			if (!doIt)
				return true;
			for (int t : targets)
				span[t] += plus;
			for (int j : moved)
				pos[j] += plus;
			write(op);
			return true;
		}

		/**
		 * Give every component grid data with its cell, and the layout its column count, as the grid has them.
		 */
		public void consolidateGrid(ComplexOperation op)
		{
			write(op);
		}

		/**
		 * Place dropped components (already in the container) from a cell on: insert styles 0 and 1 move what is
		 * in the way right or down, 2 to 4 overwrite it; styles 1 and 4 go on downwards, 3 wraps to the next row.
		 */
		void dropAt(ComplexOperation op, UIComp[] drop, int r, int c, int style)
		{
			int[] dropped = Arrays.stream(drop).mapToInt(this::indexOf).filter(i -> i >= 0).toArray();
			for (int i : dropped)
				row[i] = col[i] = -1;
			for (int i : dropped)
			{
				row[i] = r;
				col[i] = c;
				columnCount = Math.max(columnCount, c + spanX[i]);
				boolean inTheWay = false;
				for (int j = 0; j < comps.length; j++)
					if (comps[j] != null && j != i && row[j] >= 0 && overlaps(i, j))
						if (style > 1)
							remove(op, j);
						else
							inTheWay = true;
				if (inTheWay)
					shift(i, style == 0);
				if (style == 1 || style == 4)
					r += spanY[i];
				else if ((c += spanX[i]) >= columnCount && style == 3)
				{
					c = 0;
					r++;
				}
			}
			relayout();
			consolidateGrid(op);
		}

		/** Move the components right of (below) component i in its rows (columns) by its span. */
		private void shift(int i, boolean horizontal)
		{
			for (int k = 0; k < comps.length; k++)
				if (comps[k] == null || k == i || row[k] < 0)
					continue;
				else if (horizontal && col[k] >= col[i] && row[k] < row[i] + spanY[i] && row[i] < row[k] + spanY[k])
					columnCount = Math.max(columnCount, (col[k] += spanX[i]) + spanX[k]);
				else if (!horizontal && row[k] >= row[i] && col[k] < col[i] + spanX[i] && col[i] < col[k] + spanX[k])
					row[k] += spanY[i];
		}

		/** Write the cells and spans of the components and the column count through op, then lay the grid out again. */
		private void write(ComplexOperation op)
		{
			grow();
			for (int i = 0; i < comps.length; i++)
			{
				if (comps[i] == null || comps[i].isDisposed() || row[i] < 0)
					continue;
				if (!(comps[i].getLayout() instanceof EGridData))
					checkReplaceLayoutData(op, comps[i]);
				LayoutProp l = comps[i].getLayout();
				setInt(op, l, ROW, row[i], -1);
				setInt(op, l, COL, col[i], -1);
				setInt(op, l, SPAN_X, spanX[i], 1);
				setInt(op, l, SPAN_Y, spanY[i], 1);
			}
			setInt(op, EGridLayout.this, COLUMNS, columnCount, -1);
			relayout();
		}
	}
}
