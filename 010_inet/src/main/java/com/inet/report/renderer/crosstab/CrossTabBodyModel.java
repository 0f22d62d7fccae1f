/*
 * Lays out the data area of a cross tab. Each input entry is a CrossTabCellArray holding
 * repeatCount cells, and the model expands these into a flat grid: it multiplies the column count
 * by the repeat count when column oriented and the row count otherwise. The constructor then runs
 * initCells, applyCellFormats and calculateSizes in that order, so every cell has its position and
 * lines before it feeds the row and column measures. getCell maps a flat position back to the
 * source array by division and remainder by the repeat count.
 */
package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTabGridLineFormat;

public class CrossTabBodyModel extends CrossTabAxisBase
{

	/**
	 * Source grid indexed [row][column]. It stays null when the input is null or empty or the
	 * repeat count is not positive.
	 */
	private CrossTabCellArray[][] cells;

	CrossTabBodyModel(CrossTabCellArray[][] cells, CrossTabGridConfig gridConfig, CrossTabModel crossTabModel)
	{
		super(gridConfig, crossTabModel);

		int cc = 0;
		int rc = 0;
		if (cells != null && cells.length > 0 && gridConfig.getRepeatCount() > 0)
		{
			this.cells = cells;
			// we assume that all rows have the same number of columns
			cc = cells[0].length;
			rc = cells.length;
			if (gridConfig.isColumnOriented())
			{
				// Example: 2 rows of 3 arrays with repeat 2 give 6 columns and 2 rows when column
				// oriented, and 3 columns and 4 rows otherwise.
				cc *= gridConfig.getRepeatCount();
			}
			else
			{
				rc *= gridConfig.getRepeatCount();
			}
		}
		// Empty input or a non-positive repeat returns before any count is set, so no cells are
		// initialized and no sizes are calculated.
		if (cc <= 0 || rc <= 0)
		{
			return;
		}

		setColumnCount(cc);
		setRowCount(rc);
		// Order matters: formats and sizes read cells through getCell, which needs the counts set
		// just above.
		initCells();
		applyCellFormats();
		calculateSizes();
	}

	@Override
	void initCells()
	{
		int cc = getColumnCount();
		int rc = getRowCount();
		CrossTabGridConfig config = getGridConfig();
		int repeat = config.getRepeatCount();
		if (cc == 0 || rc == 0 || repeat <= 0)
		{
			return;
		}

		// init cell
		boolean columnOriented = config.isColumnOriented();
		for (int r = 0; r < rc; r++)
		{
			for (int c = 0; c < cc; c++)
			{
				CrossTabCellArray cellArray;
				CrossTabCell2 cell;
				boolean firstCell = false;
				boolean lastCell = false;
				Object value = null;
				// Column c reads array c / repeat and its cell c % repeat. With repeat 3, column 4
				// is cell 1 of array 1, so it is neither first nor last of its range.
				if (columnOriented)
				{
					cellArray = cells[r][c / repeat];
					cell = cellArray.getCells()[c % repeat];
					if (c % repeat == 0)
					{
						firstCell = true;
					}
					if (c % repeat == repeat - 1)
					{
						lastCell = true;
					}
				}
				else
				{
					// Same mapping along rows. With repeat 2, row 3 is cell 1 of array row 1, so
					// it is the last cell of its range.
					cellArray = cells[r / repeat][c];
					cell = cellArray.getCells()[r % repeat];
					if (r % repeat == 0)
					{
						firstCell = true;
					}
					if (r % repeat == repeat - 1)
					{
						lastCell = true;
					}
				}
				// Each cell gets its model and its flat position before its border lines are set.
				cell.setModel(this);
				cell.setColumn(c);
				cell.setRow(r);

				setCellLines(cell, c, r, cc, rc, columnOriented, firstCell, lastCell);
			}
		}
	}

	/**
	 * Sets the border lines of the given cell depending on its position.
	 * 
	 * @param cell
	 *            cell to set the format
	 * @param c
	 *            column index of the cell
	 * @param r
	 *            row index of the cell
	 * @param cc
	 *            column count
	 * @param rc
	 *            row count
	 * @param columnOriented
	 *            flag if the repeated values are placed in adjacent columns
	 * @param firstCell
	 *            flag if the cell is the first cell inside the repeat range
	 * @param lastCell
	 *            flag if the cell is the last cell inside the repeat range
	 * 
	 */
	private void setCellLines(CrossTabCell2 cell, int c, int r, int cc, int rc, boolean columnOriented, boolean firstCell, boolean lastCell)
	{
		// These flags mark cells on the outer edge of the whole grid, not of a repeat range.
		boolean hasTop = false;
		boolean hasLeft = false;
		boolean hasBottom = false;
		boolean hasRight = false;
		if (r == 0)
		{
			hasTop = true;
		}
		if (c == 0)
		{
			hasLeft = true;
		}
		if (r == rc - 1)
		{
			hasBottom = true;
		}
		if (c == cc - 1)
		{
			hasRight = true;
		}

		CrossTabGridConfig config = getGridConfig();
		// Every side defaults to the inner line. Only outer edges switch to the outer formats, and
		// sides inside a repeat range switch to null.
		CrossTabGridLineFormat topLine = config.getInnerHorizontalLine();
		CrossTabGridLineFormat leftLine = config.getInnerVerticalLine();
		CrossTabGridLineFormat bottomLine = config.getInnerHorizontalLine();
		CrossTabGridLineFormat rightLine = config.getInnerVerticalLine();
		// With repeat 1, every cell is both first and last, so only the grid edges differ from the
		// inner lines.
		if (firstCell && lastCell)
		{
			if (hasTop)
			{
				topLine = config.getTopLine();
			}
			if (hasLeft)
			{
				leftLine = config.getLeftLine();
			}
			if (hasBottom)
			{
				bottomLine = config.getBottomLine();
			}
			if (hasRight)
			{
				rightLine = config.getRightLine();
			}
		}
		else
		{
			// Column oriented: the vertical sides shared by cells of one repeat range get no line
			// and a hidden border, while top and bottom still take the outer lines on the grid
			// edge. For example, the middle cell of a range of 3 loses both its left and right
			// lines.
			if (columnOriented)
			{
				if (firstCell)
				{
					cell.setRightBorderVisible(false);
					if (hasTop)
					{
						topLine = config.getTopLine();
					}
					if (hasLeft)
					{
						leftLine = config.getLeftLine();
					}
					rightLine = null;
					if (hasBottom)
					{
						bottomLine = config.getBottomLine();
					}
				}
				else if (lastCell)
				{
					cell.setLeftBorderVisible(false);
					if (hasTop)
					{
						topLine = config.getTopLine();
					}
					leftLine = null;
					if (hasBottom)
					{
						bottomLine = config.getBottomLine();
					}
					if (hasRight)
					{
						rightLine = config.getRightLine();
					}
				}
				else
				{
					cell.setLeftBorderVisible(false);
					cell.setRightBorderVisible(false);
					if (hasTop)
					{
						topLine = config.getTopLine();
					}
					leftLine = null;
					if (hasBottom)
					{
						bottomLine = config.getBottomLine();
					}
					rightLine = null;
				}
			}
			else
			{
				// Row oriented: the horizontal sides shared by cells of one range are dropped
				// instead, while left and right keep their edge lines.
				if (firstCell)
				{
					cell.setBottomBorderVisible(false);
					if (hasTop)
					{
						topLine = config.getTopLine();
					}
					if (hasLeft)
					{
						leftLine = config.getLeftLine();
					}
					bottomLine = null;
					if (hasRight)
					{
						rightLine = config.getRightLine();
					}
				}
				else if (lastCell)
				{
					cell.setTopBorderVisible(false);
					topLine = null;
					if (hasLeft)
					{
						leftLine = config.getLeftLine();
					}
					if (hasBottom)
					{
						bottomLine = config.getBottomLine();
					}
					if (hasRight)
					{
						rightLine = config.getRightLine();
					}
				}
				else
				{
					cell.setTopBorderVisible(false);
					cell.setBottomBorderVisible(false);
					topLine = null;
					if (hasLeft)
					{
						leftLine = config.getLeftLine();
					}
					bottomLine = null;
					if (hasRight)
					{
						rightLine = config.getRightLine();
					}
				}
			}
		}

		cell.setLeftLine(leftLine);
		cell.setRightLine(rightLine);
		cell.setTopLine(topLine);
		cell.setBottomLine(bottomLine);
	}

	/**
	 * Each cell adds its size, content size and minimum size to its row and column through the
	 * base class helpers.
	 */
	@Override
	void applyCellFormats()
	{
		int cc = getColumnCount();
		int rc = getRowCount();
		int repeat = getGridConfig().getRepeatCount();
		if (cc == 0 || rc == 0 || repeat <= 0)
		{
			return;
		}
		for (int r = 0; r < rc; r++)
		{
			for (int c = 0; c < cc; c++)
			{
				CrossTabCell2 cell = (CrossTabCell2)getCell(c, r);
				addRowHeight(cell, r);
				addColumnWidth(cell, c);
				addRowContentHeight(cell, r);
				addColumnContentWidth(cell, c);
				addMinColumnWidth(cell, c);
				addMinRowHeight(cell, r);
			}
		}
	}

	/**
	 * Returns null while no row heights exist. Otherwise it slices the heights with the outer top
	 * and bottom widths and the inner horizontal width, all of which are 0 when the config has no
	 * line width.
	 */
	int[] getRowBounds(int r, int rowSpan)
	{
		int[] heights = getRowHeights();
		if (heights == null)
		{
			return null;
		}
		CrossTabGridConfig config = getGridConfig();
		int topWidth = config.getTopLineWidth();
		int bottomWidth = config.getBottomLineWidth();
		return CrossTabArrays.sliceWithOffsets(heights, r, rowSpan, topWidth, config.getInnerHorizontalLineWidth(), bottomWidth);
	}

	/**
	 * Same as getRowBounds, but for columns, using the left, right and inner vertical line widths.
	 */
	int[] getColumnBounds(int column, int columnSpan)
	{
		int[] widths = getColumnWidths();
		if (widths == null)
		{
			return null;
		}
		CrossTabGridConfig config = getGridConfig();
		int leftWidth = config.getLeftLineWidth();
		int rightWidth = config.getRightLineWidth();
		return CrossTabArrays.sliceWithOffsets(widths, column, columnSpan, leftWidth, config.getInnerVerticalLineWidth(), rightWidth);
	}

	/**
	 * @see com.inet.report.renderer.crosstab.CrossTabAxisBase#getCell(int,
	 *      int)
	 */
	@Override
	CrossTabCell getCell(int column, int row)
	{
		// Returns null outside the grid. Inside it, this uses the same division and remainder
		// mapping as initCells.
		int fCount = getColumnCount();
		int gCount = getRowCount();
		if (column < 0 || column >= fCount || row < 0 || row >= gCount)
		{
			return null;
		}
		CrossTabGridConfig config = getGridConfig();
		int repeat = config.getRepeatCount();
		if (config.isColumnOriented())
		{
			return cells[row][column / repeat].getCells()[column % repeat];
		}
		else
		{
			return cells[row / repeat][column].getCells()[row % repeat];
		}
	}

	/**
	 * @see com.inet.report.renderer.crosstab.CrossTabAxisBase#getCellForEdit(int,
	 *      int)
	 */
	@Override
	CrossTabCell getCellForEdit(int column, int row)
	{
		return getCell(column, row);
	}

	/**
	 * Returns null for every position, as does getEdgeCell below.
	 */
	@Override
	CrossTabCell getSpanCell(int column, int row)
	{
		return null;
	}

	@Override
	CrossTabCell getEdgeCell(int column, int row)
	{
		return null;
	}

	/**
	 * Returns the source array itself, not a copy. CrossTabModel sets back colors through it.
	 */
	public CrossTabCellArray[][] getCells()
	{
		return cells;
	}
}
