package com.inet.report;

import com.inet.report.list.IntList;
import com.inet.report.list.IntRowList;
import com.inet.report.list.ObjectList;
import com.inet.report.util.ByteWriter;

/**
 * Context base class that builds the grid of a cross tab, splits it into
 * blocks that fit on the pages and renders these blocks.
 */
abstract class DocumentContext extends ReportContext {

    /**
     * the number of row groups (the row values plus one)
     */
    private transient int rowLevelCount;

    /**
     * the number of column groups
     */
    private transient int columnLevelCount;

    /**
     * the number of detail rows.
     */
    transient int detailRowCount;

    /**
     * The row and column values of the crosstab.
     */
    transient Object[] rowValues, columnValues;

    /**
     * The cell elements of the crosstab; empty cells are stored as the
     * string "&lt;&gt;".
     */
    transient ObjectList cellList;

    /**
     * The grouping level of each column of the crosstab.
     */
    transient IntList columnLevels;

    /**
     * The grouping level of each row of the crosstab.
     */
    transient ObjectList rowLevels;

    /**
     * The crosstab that is currently built.
     */
    transient CrossTab crossTab;

    /**
     * how many lines in the grid
     */
    transient int gridRows = -1, gridCols = -1;

    /**
     * Total height occupied by the table.
     */
    transient int totalHeight;

    /**
     * The contents of the grid.
     */
    transient GridCell cells[][];

    /**
     * The blocks of the grid that are output one after the other.
     */
    private transient ObjectList cachedGrids;

    /**
     * the horizontal offsets for each column of the grid
     */
    transient int[] columnOffsets;

    /**
     * holds the columnOffsets for each block of the cross tab
     */
    private transient IntRowList columnOffsetHistory;

    /**
     * The row used when looking up the values for the computation of the
     * columnOffsets array.
     */
    private transient int dataRowIndex;

    /**
     * the vertical offsets for each row of the grid
     */
    transient int[] rowOffsets;

    /**
     * similar to columnOffsetHistory but stores the offsets for the rows
     */
    private transient IntRowList rowOffsetHistory;

    /**
     * The column used when looking up the values for the computation of the
     * rowOffsets array.
     */
    private transient int dataColumnIndex;

    /**
     * if the description section has been already shifted
     */
    boolean descriptionShifted = false;

    /**
     * the horizontal margins for each column
     */
    private int columnMargins[];

    /**
     * the vertical margins for each row
     */
    private int rowMargins[];

    /**
     * some amount of padding for each row
     */
    private int rowPadding = 0;

    /**
     * Create a context with a parent context.
     * 
     * @param parentContext the parent context
     */
    DocumentContext(ReportContext parentContext) {
        super(parentContext);
    }

    /**
     * Create a context without a parent context.
     */
    DocumentContext() {
        // nothing to do
    }

    /**
     * Fills the empty cells above each cell of the row label columns with
     * peer cells, moves the master cell to the top of its span and sets its
     * row span.
     */
    private final void writeSummaries() {
        // This runs after restoreMarker, on all row label columns except the last. The row fields
        // of moved cells are set by the reindexCells call that follows in buildGrid.
        GridCell[][] cells = this.cells;

        for (int col = 0; col < countColumns(crossTab) - 1; col++) {

            // The loop header has no decrement. The inner loop leaves row on the next non-null
            // cell above, and that cell is handled in the next pass. Row 0 never starts a span.
            for (int row = gridRows - 1; row > 0;) {
                int row2 = row;
                GridCell cell = cells[row][col];

                int rowspan = 1; // the row span is at least 1
                SpannedCell selPeer = null;

                // Every null slot above the cell becomes a SpannedCell pointing at it. rowspan
                // counts the cell plus these peers; e.g. a label with two empty slots above it
                // gets rowSpan 3.
                while (row > 0) { // count the span of this group
                    row--;
                    if (cells[row][col] != null) {
                        break;
                    }

                    selPeer = new SpannedCell(this);
                    selPeer.peer = cell;
                    selPeer.column = col;
                    selPeer.row = row;
                    cells[row][col] = selPeer;
                    rowspan++;
                }

                cell.rowSpan = rowspan;

                // move the master to the top of its span
                if (selPeer != null) {
                    // The master swaps with its topmost peer. The master moves to row + 1, the top
                    // of its span, and that peer takes the master's old slot at the bottom.
                    cells[row2][col] = selPeer;
                    cells[row + 1][col] = cell;
                }
            }
        }
    }

    /**
     * Appends one row and one column of line cells to the grid.
     */
    private final void computeRenderMode() {
        GridCell[][] cells = this.cells;
        // The row may be null after restoreMarker. It is then allocated with the width of row 0.
        if (cells[gridRows] == null) {
            cells[gridRows] = new GridCell[cells[0].length];
        }

        // This fills the spare row and column that getSubreportArea allocated, so it must run only
        // once per grid build.
        for (int col = 0; col <= gridCols; col++) {
            cells[gridRows][col] = new LineElement(this);
        }

        for (int row = 0; row < gridRows; row++) {
            cells[row][gridCols] = new LineElement(this);
        }

        // the grid has grown by 1 row and 1 column
        gridRows++;
        gridCols++;
    }

    /**
     * Update the row and column information for each cell in the grid
     * 
     * @param grid     the grid
     * @param rowCount the row count
     * @param colCount the column count
     */
    private static void reindexCells(GridCell[][] grid, int rowCount, int colCount) {
        // Rows stop at the first null row, and null cells are skipped.
        for (int col = 0; col < colCount; col++) {
            for (int row = 0; row < rowCount && grid[row] != null; row++) {
                GridCell elem2;
                if ((elem2 = grid[row][col]) != null) {
                    elem2.column = col;
                    elem2.row = row;
                }
            }
        }
    }

    /**
     * Set a row height.
     * 
     * @param cell   the cell to resize
     * @param height the new height
     */
    private static void setRowHeight(GridCell cell, int height) {
        // topBorder holds the vertical line, so its height follows the cell height.
        cell.height = height;
        if (cell.topBorder != null) {
            cell.topBorder.height = height;
        }
    }

    /**
     * Set a column width.
     * 
     * @param cell  the cell to resize
     * @param width the new width
     */
    private static void setColumnWidth(GridCell cell, int width) {
        cell.width = width;
        if (cell.bottomBorder != null) {
            cell.bottomBorder.width = width;
        }
    }

    /**
     * Reset the cache
     */
    final void linkSectionPairs() {
        // The next render builds the grid again.
        cachedGrids = null;
    }

    /**
     * Applies the sizes of each cell according to its row and column
     * boundaries.
     */
    private final void applyCellSizes(GridCell[][] grid, int rows, int cols, int[] columnOffsets, int[] rowOffsets) {
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows && grid[row] != null; row++) {
                GridCell cell = grid[row][col];

                setRowHeight(cell, rowOffsets[row + 1] - rowOffsets[row]);
                // a spanned cell in a later row also enlarges its master
                GridCell master = cell.getMaster();
                // A spanned piece in a lower row adds its row height to the master, so the master
                // ends up as tall as its whole span. This needs the master above its pieces, as
                // writeSummaries arranges. Example: rows of 200 and 300 give a two-row master a
                // height of 500.
                if (cell.type == 205 && cell.row != master.row) {
                    setRowHeight(master, master.height + rowOffsets[row + 1] - rowOffsets[row]);
                }
            }
        }

        // The lines of the closing corner cell come from formats 15 and 14, when the checked
        // formats have a style; a width of 0 is replaced by 10.
        if (crossTab.getCrossTabGridLineFormat()[14].style != 0 || crossTab.getCrossTabGridLineFormat()[3].style != 0) {
            setVerticalLine(grid[rows - 1][cols - 1], crossTab.getCrossTabGridLineFormat()[15]);

            if (crossTab.getCrossTabGridLineFormat()[15].style == 0) {
                grid[rows - 1][cols - 1].topBorder.setLeftLineStyle(1);
                if (crossTab.evaluateBackColor(this) > -1) {
                    grid[rows - 1][cols - 1].topBorder.setForeColor(crossTab.evaluateBackColor(this));
                } else {
                    grid[rows - 1][cols - 1].topBorder.setForeColor(0x00ffffff);
                }
            }

            grid[rows - 1][cols - 1].topBorder.height = crossTab.getCrossTabGridLineFormat()[14].width;
            if (grid[rows - 1][cols - 1].topBorder.height == 0) {
                grid[rows - 1][cols - 1].topBorder.height = 10;
            }
        }

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols && grid[row] != null; col++) {
                GridCell cell = grid[row][col];

                setColumnWidth(cell, columnOffsets[col + 1] - columnOffsets[col]);

                GridCell master = cell.getMaster();
                if (cell.type == 205 && cell.column != master.column) {
                    setColumnWidth(master, master.width + columnOffsets[col + 1] - columnOffsets[col]);
                }
            }
        }

        if (crossTab.getCrossTabGridLineFormat()[11].style != 0 || crossTab.getCrossTabGridLineFormat()[15].style != 0) {

            setHorizontalLine(grid[rows - 1][cols - 1], crossTab.getCrossTabGridLineFormat()[14]);

            if (crossTab.getCrossTabGridLineFormat()[14].style == 0) {
                grid[rows - 1][cols - 1].bottomBorder.setLeftLineStyle(1);
                if (crossTab.evaluateBackColor(this) > -1) {
                    grid[rows - 1][cols - 1].bottomBorder.setForeColor(crossTab.evaluateBackColor(this));
                } else {
                    grid[rows - 1][cols - 1].bottomBorder.setForeColor(0x00ffffff);
                }
            }

            grid[rows - 1][cols - 1].bottomBorder.width = crossTab.getCrossTabGridLineFormat()[15].width;
            if (grid[rows - 1][cols - 1].bottomBorder.width == 0) {
                grid[rows - 1][cols - 1].bottomBorder.width = 10;
            }
        }
    }

    /**
     * Set the Y position and the borders if any.
     * 
     * @param cell the cell to move
     * @param y    the new y position
     */
    private final void setCellY(GridCell cell, int y) {
        cell.yPosition = y;
        if (cell.topBorder != null) {
            cell.topBorder.yPosition = y;
        }
        if (cell.bottomBorder != null) {
            cell.bottomBorder.yPosition = y;
            // In an OutputSink, the lines move by half their shadow offset.
            if (this instanceof OutputSink) {
                cell.bottomBorder.yPosition += cell.bottomBorder.shadowOffset / 2;
            }
        }
    }

    /**
     * Set the X position and adjust the borders if any.
     * 
     * @param cell the cell to move
     * @param x    the new x position
     */
    private final void setCellX(GridCell cell, int x) {
        cell.xPosition = x;
        if (cell.topBorder != null) {
            cell.topBorder.xPosition = x;
            if (this instanceof OutputSink) {
                cell.topBorder.xPosition += cell.topBorder.shadowOffset / 2;
            }
        }
        if (cell.bottomBorder != null) {
            cell.bottomBorder.xPosition = x;
        }
    }

    /**
     * Position all the cells according to the row and column offsets.
     */
    private final void positionCells(GridCell[][] grid, int rows, int cols, int[] columnOffsets, int[] rowOffsets) {
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows && grid[row] != null; row++) {
                setCellY(grid[row][col], rowOffsets[row]);
            }
        }

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                if (grid[row] == null) {
                    break;
                }
                setCellX(grid[row][col], columnOffsets[col]);
            }
        }
    }

    /**
     * Return the index of the first row whose first cell is an empty marker
     * cell.
     * 
     * @return the row index, or the row count if there is no such row
     */
    private final int prepareAndFetchData2() {
        GridCell[][] cells = this.cells;
        int row = 0;
        // The scan also stops at a null row, so the result never exceeds gridRows.
        while (row < gridRows) {
            if (cells[row] == null) {
                break;
            }
            if (cells[row][0].type == 206) {
                break;
            }
            row++;
        }
        return row;
    }

    /**
     * Return the index after the last column whose top cell is neither a
     * label nor an empty marker cell.
     * 
     * @return the column index
     */
    final int linkSections() {
        GridCell[][] cells = this.cells;
        int col = gridCols - 1;
        // The scan runs from the right and skips label and marker columns, so the result is one
        // past the last other column.
        while (col >= 0 && (cells[0][col].type == 203 || cells[0][col].type == 206)) {
            col--;
        }
        return col + 1;
    }

    /**
     * Removes a column from the grid. Spans that cover the column are shrunk,
     * the other cells of the column are replaced by their right neighbour.
     * 
     * @param level the column to remove
     */
    private final void countSectionsBelowLevel(int level) {
        GridCell[][] cells = this.cells;
        for (int row = 0; row < cells.length && cells[row] != null; row++) {
            GridCell cell, master;
            // When the cell lies in the top row of a span wider than one column, only the span
            // shrinks by one; any other cell takes its right neighbour. The shift below then drops
            // column level + 1 in every row.
            if ((master = (cell = cells[row][level]).getMaster()).row == cell.row && master.columnSpan > 1) {
                cells[row][level].getMaster().columnSpan--; // shrink the span
            } else {
                // take the cell of the next column
                cells[row][level] = cells[row][level + 1];
                cells[row][level].column = level;
            }
        }

        // move everything to the left
        for (int row = 0; row < cells.length && cells[row] != null; row++) {
            for (int col = level + 1; col < cells[0].length - 1; col++) {
                cells[row][col] = cells[row][col + 1];
                if (cells[row][col] != null) {
                    cells[row][col].column = col;
                }
            }
        }

        // fill the last column with the upper left cell
        for (int row = 0; row < cells.length && cells[row] != null; row++) {
            // The freed last column is filled with the upper-left cell, so no slot in it is null.
            cells[row][cells[0].length - 1] = cells[0][0];
        }

        gridCols--;
    }

    /**
     * Removes a row from the grid. Spans that cover the row are shrunk, the
     * other cells of the row are replaced by the cells below.
     * 
     * @param row the row to remove
     */
    private final void writeGroupHeaders(int row) {
        GridCell[][] cells = this.cells;

        // stop at the column labels
        for (int col = 0; col < cells[0].length && !(col > 0 && cells[0][col].type == 203); col++) {
            GridCell cell, master;
            // This is the same rule as in countSectionsBelowLevel, applied to rows. Only the
            // columns before the first column label are changed; the columns from there on are not
            // shifted.
            if ((master = (cell = cells[row][col]).getMaster()).column == cell.column && master.rowSpan > 1) {
                cells[row][col].getMaster().rowSpan--; // shrink the span
            } else {
                // take the cell of the next row
                cells[row][col] = cells[row + 1][col];
                cells[row][col].row = row;
            }
        }

        // move the following rows up
        for (int row2 = row + 1; row2 < cells.length - 1; row2++) {
            if (cells[row2 + 1] == null) {
                cells[row2] = null;
            } else {
                for (int col = 0; col < cells[0].length && !(col > 0 && cells[0][col].type == 203); col++) {
                    cells[row2][col] = cells[row2 + 1][col];
                    cells[row2][col].row = row2;
                }
            }
        }

        // The last row becomes null; other loops treat the first null row as the end of the grid.
        cells[cells.length - 1] = null;
        gridRows--;
    }

    /**
     * Removes the columns and rows whose group label is suppressed.
     */
    private final void renderLoop() {
        GridCell[][] cells = this.cells;

        // This scans the last column label row. Each suppressed cell removes its column and sets
        // col to -1, so the scan restarts from the left after the shift.
        int row = countRows(crossTab) - 1;
        for (int col = 0; col < countColumns(crossTab) && cells[row][col] != null; col++) {

            if (cells[row][col].suppress) {
                countSectionsBelowLevel(col);
                col = -1;
            }
        }

        // Indices are fixed between the passes, because countSectionsBelowLevel and
        // writeGroupHeaders move cells.
        reindexCells(cells, gridRows, gridCols);

        // The column right of the row labels is then scanned from the top for suppressed row
        // labels, restarting the same way.
        int col = cells[0][0].columnSpan;
        for (int row2 = 0; row2 < countRows(crossTab) && cells[row2] != null; row2++) {
            if (cells[row2][col].suppress) {
                writeGroupHeaders(row2);
                row2 = -1;
            }
        }

        reindexCells(cells, gridRows, gridCols);
    }

    /**
     * Decides whether the row totals are to be moved to the top.
     */
    private final boolean renderBody() {
        // This needs more than two rows before the first marker row.
        if (prepareAndFetchData2() > 2 && crossTab.evalRowTotalOnTop(this)) {
            if (!crossTab.evalSuppressColumnGrandTotals(this)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether the column totals are to be moved to the left.
     */
    private final boolean translateTexts() {
        // This needs more than two columns before the trailing label and marker columns.
        if (linkSections() > 2 && crossTab.evalColumnTotalOnLeft(this)) {
            if (!crossTab.evalSuppressRowGrandTotals(this)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the grand total row to the top and the grand total column to the
     * left if the crosstab is set up so.
     */
    private final void calculateFooterHeight() {
        GridCell[][] cells = this.cells;
        // gridRows - 1 leaves out the line row, so the grand total row is the last row before it.
        int sectionLevelCount = gridRows - 1;
        int groupLevelCount = gridCols - 1;

        int moveLine = sectionLevelCount - 1; // the grand total row

        // Each column's grand total cell moves from the bottom to the first row below the column
        // labels, and the rows between shift down one. Example: with labels in rows 0 and 1 and
        // the total in row 6, rows 2 to 5 move to 3 to 6 and the total lands in row 2.
        if (renderBody()) {
            for (int col = 0; col < groupLevelCount; col++) {
                GridCell cell = cells[moveLine][col]; // get the grand total of this col

                for (int row = moveLine - 1; row >= canUseReserve() - 1; row--) {
                    cells[row + 1][col] = cells[row][col];
                    cells[row + 1][col].row = row + 1;
                }

                cells[canUseReserve() - 1][col] = cell;
                cell.row = canUseReserve() - 1;
            }

            // After the move, the bottom lines of the two affected rows are swapped. This relies
            // on removeLastLineElement having set the lines already.
            calculateAvailableHeight();
        }

        // The grand total column is moved the same way, next to the row labels, and its left lines
        // are swapped afterwards.
        if (translateTexts()) {
            moveLine = groupLevelCount - 1; // the grand total column
            for (int row = 0; row < sectionLevelCount; row++) {
                GridCell cell = cells[row][moveLine]; // get the grand total of this row
                for (int col = moveLine - 1; col >= restoreSavedState() - 1; col--) {
                    cells[row][col + 1] = cells[row][col];
                    cells[row][col + 1].column = col + 1; // update the column index
                }
                cells[row][restoreSavedState() - 1] = cell;
                cell.column = restoreSavedState() - 1;
            }

            findRestorePoint();
        }
    }

    /**
     * Swaps the bottom borders of the first row below the column labels and
     * the row after it.
     */
    private final void calculateAvailableHeight() {
        if (!crossTab.getShowGrid()) {
            return; // quick exit
        }

        for (int row = gridCols - 1; row >= 0; row--) {
            GridCell cell1 = cells[canUseReserve() - 1][row];
            GridCell cell2 = cells[canUseReserve()][row];

            if (cell1.type != 206) {
                Line t = (Line) cell1.getMaster().bottomBorder.clone();
                cell1.bottomBorder = (Line) cell2.getMaster().bottomBorder.clone();
                cell2.bottomBorder = t;
            }
        }
    }

    /**
     * Swaps the left borders of the first column right of the row labels and
     * the column after it.
     */
    private final void findRestorePoint() {
        if (!crossTab.getShowGrid()) {
            return;
        }

        for (int row = gridRows - 1; row >= 0; row--) {
            if (cells[row] != null) {
                GridCell cell1 = cells[row][restoreSavedState() - 1];
                GridCell cell2 = cells[row][restoreSavedState()];

                if (cell1.type != 206) {
                    Line t = (Line) cell1.getMaster().topBorder.clone();
                    cell1.topBorder = (Line) cell2.getMaster().topBorder.clone();
                    cell2.topBorder = t;
                }
            }
        }
    }

    /**
     * Removes the empty rows and columns by moving everything up and to the
     * left.
     */
    private final void restoreMarker() {
        // The scan also covers the spare line row and column that getSubreportArea allocated.
        int selRowCount = gridRows + 1;
        int selColCount = gridCols + 1;

        int rowDiff = 0; // number of removed rows

        // labelRow is the last column label row and labelCol the last row label column, both
        // clipped to the array size.
        int labelRow = Math.min(countRows(crossTab), cells.length) - 1;
        int labelCol = Math.min(countColumns(crossTab), cells[labelRow].length) - 1;

        int row = countRows(crossTab) - 1;
        // The scan starts at the first row below the column labels and stops at the first null
        // row; each removal leaves a null row at the end.
        while (row < selRowCount && cells[row] != null) {
            // A row with no cell in the last row label column and none in the last column is
            // removed. Its cells in the earlier label columns are first copied one row up,
            // overwriting the cells there, so labels that start in that row are kept.
            if (cells[row][labelCol] == null && cells[row][selColCount - 1] == null) {
                // move the label cells of this row up
                for (int col2 = 0; col2 < labelCol - 1; col2++) {
                    if (cells[row][col2] != null) {
                        cells[row - 1][col2] = cells[row][col2];
                        cells[row - 1][col2].row--;
                    }
                }

                rowDiff++;
                // move everything up
                for (int row2 = row; row2 < selRowCount - 1; row2++) {
                    // Every following row moves up one and the row index of its cells is lowered;
                    // the last row becomes null.
                    cells[row2] = cells[row2 + 1];

                    for (int col2 = 0; col2 < selColCount; col2++) {
                        if (cells[row2] != null && cells[row2][col2] != null) {
                            cells[row2][col2].row--;
                        }
                    }
                }

                cells[selRowCount - 1] = null;
                // There is no row++ here, so the row that moved into this index is tested next.
                continue;
            }
            row++;
        }

        // This is the row count after removals, and the column pass below only looks at these
        // rows.
        int rowCount = selRowCount - rowDiff;

        CrossTabBackCell markerCell = new CrossTabBackCell(this);
        int col = labelCol;

        // Each removed column puts this one marker object into the last slot of row 0. The scan
        // stops when it meets that object, so the shifted-in markers end the column pass.
        while (col < selColCount && cells[0][col] != markerCell) {
            // A column with no cell in the last column label row and none in the last remaining
            // row is removed. Spanned cells in it first lower their owner's column span by one,
            // then everything to the right moves left.
            if (cells[labelRow][col] == null && cells[rowCount - 1][col] == null) {
                for (int row2 = 0; row2 < rowCount; row2++) {
                    if (cells[row2][col] != null && cells[row2][col].type == 205) {
                        ((SpannedCell) cells[row2][col]).peer.columnSpan--;
                    }

                    // move everything to the left
                    for (int col2 = col; col2 < selColCount - 1; col2++) {
                        cells[row2][col2] = cells[row2][col2 + 1];

                        if (cells[row2][col2] != null) {
                            cells[row2][col2].column--;
                        }
                    }
                }

                // The freed last slot is marked and the column count shrinks. There is no col++,
                // so the column shifted into this index is tested next.
                cells[0][selColCount - 1] = markerCell;
                selColCount--;
                continue;
            }
            col++;
        }

        // gridRows and gridCols become the remaining counts, each measured from the old count plus
        // one.
        gridRows = rowCount;
        gridCols = selColCount;
    }

    /**
     * Return the index after the row label columns.
     * 
     * @return the column span of the upper left cell plus one
     */
    private final int restoreSavedState() {
        return cells[0][0].columnSpan + 1;
    }

    /**
     * Return the index after the column label rows.
     * 
     * @return the row span of the upper left cell plus one
     */
    private final int canUseReserve() {
        return cells[0][0].rowSpan + 1;
    }

    /**
     * Count the row label columns.
     * 
     * @param element the crosstab
     * @return the number of columns, at least 2
     */
    static int countColumns(Element element) {
        CrossTab t = (CrossTab) element;
        // indented row labels need 2 columns, otherwise one column per row group
        return Math.max(!t.indentRowLabel ? t.rows.length : 2, 2);
    }

    /**
     * Count the column label rows.
     * 
     * @param element the crosstab
     * @return the number of rows, at least 2
     */
    private static int countRows(Element element) {
        CrossTab t = (CrossTab) element;
        return Math.max(t.columns.length, 2);
    }

    /**
     * Splits the grid into blocks that fit on the pages and adds the blocks
     * with their row and column offsets to the caches.
     */
    private final void computeGroupOffset() {
        // Both counts are one past the index that prepareAndFetchData2 and linkSections return.
        // The cells at dataRowCount - 1 and dataColCount - 1 are what every block copies as its
        // closing row and column.
        int dataRowCount = prepareAndFetchData2() + 1;
        int dataColCount = linkSections() + 1;

        GridCell[][] cells = this.cells;

        // The caches are created fresh only for a single crosstab or for the first of several.
        // Later crosstabs append their blocks to the same lists, and layoutCrossTab keeps the
        // position in crossTabIndex.
        if (crossTabCount <= 1 || crossTabIndex <= 0) {
            columnOffsetHistory = new IntRowList();
            rowOffsetHistory = new IntRowList();
            cachedGrids = new ObjectList();
        }

        int maxColumnOffset = leftMargin - paperWidth - paperHeight;
        int maxLineHeight = rightMargin - pageWidth - pageHeight;
        maxLineHeight -= getDepth();

        // depth3 and depth2 are zeroed for subreports below and put back at the end. Every way out
        // of bigLoop reaches that restore, so no return may be added inside the loop.
        int tmpDepth3 = depth3;
        int tmpDepth2 = depth2;
        // in a subreport the positions are relative to the subreport
        if (subreportId != 0) {
            depth3 = 0;
            depth2 = 0;
        }

        // the number of row label columns that are repeated on each block
        int repeatStart = crossTab.getRepeatRowLabels() ? Math.min(restoreSavedState(), cells[0].length) - 1 : 0;

        // These are the width of the repeated row label columns and the height of the column label
        // rows. A later block starts its measurement after them, because they are drawn again at
        // its left or top.
        int repeatWidth = columnOffsets[repeatStart] - columnOffsets[0];
        int repeatHeight = rowOffsets[Math.min(canUseReserve(), cells.length) - 1] - rowOffsets[0];

        // currentY is changed during layout to try another position and is restored from this
        // value at the end.
        int savedCurrentY = this.currentY;

        CrossTabGridLineFormat[] crossTabGridLineFormat = crossTab.getCrossTabGridLineFormat();
        int up = 0;
        if (crossTab.getShowGrid()) {
            up = crossTabGridLineFormat[14].width;
        }
        up += 15;

        // This is the space kept free below the table: the format 14 line when the grid is shown,
        // 15 more, the bottom border width, and 60 for a drop shadow. layoutCrossTab adds the same
        // amounts to the height it returns, the first two only when modified is set, so both
        // places must change together.
        int tmp = up + crossTab.getBottomBorderWidth();

        // drop shadow support for cross tab
        if (crossTab.evalDropShadow(this)) {
            tmp += 60;
        }

        // The fit checks below may set this again when the table wraps; layoutCrossTab reads it
        // afterwards.
        crossTab.modified = false;

        int innerPageAttempt = 0;
        int attempt = 0; // the number of attempts to add the crossTab to the current page
        int rowIndex = 0;
        int rowEnd = 0;

        // Each pass of bigLoop lays out one row range, and the inner loop walks the column ranges
        // of that row range. Blocks are therefore added across first and then down, which is the
        // order layoutCrossTab renders them in by pendingSpan.
        bigLoop:
        while (rowIndex < dataRowCount) {
            int rowStart = rowIndex == 0 ? 0 : repeatHeight;
            int top = this.currentY + depth3 + (rowIndex != 0 ? 0 : crossTab.yPosition);
            int colIndex = 0;
            while (true) {
                if (colIndex < dataColCount) {
                    int firstX = cells[dataRowIndex][colIndex].xPosition;
                    int firstY = cells[rowIndex][dataColumnIndex].yPosition;
                    int left = columnOffset + depth2 + (colIndex != 0 ? 0 : crossTab.xPosition);
                    int colStart = colIndex == 0 ? 0 : repeatWidth;

                    // the columns that fit horizontally
                    int colEnd;
                    // The search starts at colIndex + 2 and steps back one on overflow. A block
                    // therefore takes at least one column even when that column overflows, and
                    // colIndex always advances.
                    for (colEnd = Math.min(colIndex + 2, dataColCount); colEnd < dataColCount; colEnd++) {
                        // The width is measured from the block's first column in row dataRowIndex,
                        // plus the repeated labels on later blocks. Example: left 500, colStart
                        // 1000 and first x 2000; a column at x 9000 gives 500 + 1000 + 7000 =
                        // 8500, which overflows a maxColumnOffset of 8000.
                        if (left + colStart + (cells[dataRowIndex][colEnd].xPosition - firstX) > maxColumnOffset) {
                            colEnd--;
                            break;
                        }
                    }

                    // the rows that fit vertically
                    for (rowEnd = Math.min(rowIndex + 2, dataRowCount); rowEnd < dataRowCount; rowEnd++) {
                        // This is the same test for rows, taken in column dataColumnIndex and
                        // including the reserve tmp below the table.
                        if (top + rowStart + (cells[rowEnd][dataColumnIndex].yPosition - firstY) + tmp > maxLineHeight) {
                            rowEnd--;
                            break;
                        }
                    }

                    fit: {
                        if (colIndex == 0 && rowIndex == 0) {
                            int topRowSpan = rowIndex == 0 ? canUseReserve() - 1 : 0;

                            int firstRowHeight = 0;
                            if (rowIndex + topRowSpan + 1 < dataRowCount) {
                                firstRowHeight = cells[rowIndex + topRowSpan + 1][dataColumnIndex].yPosition
                                        - cells[rowIndex + topRowSpan][dataColumnIndex].yPosition;
                            }

                            // Fewer than two rows fit. On the first failure the table is retried
                            // from the top with currentY 0. A second failure logs an error, and
                            // the plain break leaves both loops, so no further blocks are made.
                            if (rowEnd < rowIndex + 2) {
                                this.currentY = 0;
                                rowEnd = 0;
                                if (attempt == 0) {
                                    // first attempt, try again on the next page
                                    attempt++;
                                    break fit;
                                }
                                ReportUtils.logError("Could not draw CrossTab: not enought space available.");
                                break;
                            }

                            if (top + repeatHeight + firstRowHeight + tmp >= maxLineHeight) {
                                this.currentY = 0;
                                colIndex = colEnd;
                                continue;
                            }

                            if (colEnd >= dataColCount) {
                                dirty2 = false;
                            } else {
                                dirty2 = true;
                            }

                            // This check applies only to the first block, when all columns fit but
                            // not all rows and the section keeps together. It measures the rows
                            // from the top of the page (depth3) rather than from the current
                            // position.
                            if (!dirty2 && rowEnd < dataRowCount - 1 && currentSection.isKeepTogether()) {
                                // try fitting all the rows of the crossTab on one page
                                int selectedSpan;
                                for (selectedSpan = 2; selectedSpan < dataRowCount; selectedSpan++) {
                                    GridCell cell = cells[selectedSpan][dataColumnIndex];
                                    if (depth3 + rowStart + (cell.yPosition - firstY) + tmp > maxLineHeight) {
                                        selectedSpan--;
                                        break;
                                    }
                                }
                                // selectedSpan reaches dataRowCount only when the loop above found
                                // no overflow. Such tables with fewer than 10 rows restart with
                                // currentY 0 instead of splitting their rows.
                                if (selectedSpan == dataRowCount && dataRowCount < 10) {
                                    // all the rows fit on a page, move on the next page
                                    this.currentY = 0;
                                    rowEnd = 0;
                                    if (subreportId != 0) {
                                        maxLineHeight += getParent2().currentY;
                                    }
                                    break fit;
                                }
                            }

                            // The columns wrap into several blocks, and at most two tries are
                            // made. modified is set when all rows fit from the top of a page and
                            // wrapping is enabled. If the rows do not fit from the current
                            // position, the first try restarts at currentY = pageCount. The second
                            // try keeps the saved position and sets innerPageAttempt to 2, so this
                            // branch is not entered again.
                            if (dirty2 && !crossTab.modified && innerPageAttempt < 2) {
                                int selectedSpan;
                                for (selectedSpan = 2; selectedSpan < dataRowCount; selectedSpan++) {
                                    GridCell cell = cells[selectedSpan][dataColumnIndex];
                                    if (depth3 + rowStart + cell.yPosition + tmp > maxLineHeight) {
                                        selectedSpan--;
                                        break;
                                    }
                                }
                                if (selectedSpan == dataRowCount) {
                                    crossTab.modified = true;
                                }

                                if (!crossTab.getWrapEnabled()) {
                                    crossTab.modified = false;
                                }

                                if (crossTab.modified) {
                                    int fitSpan;
                                    for (fitSpan = 2; fitSpan < dataRowCount; fitSpan++) {
                                        GridCell cell = cells[fitSpan][dataColumnIndex];
                                        if (top + rowStart + (cell.yPosition - firstY) + tmp > maxLineHeight) {
                                            fitSpan--;
                                            break;
                                        }
                                    }

                                    if (fitSpan != dataRowCount) {
                                        if (innerPageAttempt == 0) {
                                            // try it on the next page
                                            this.currentY = pageCount;
                                            rowEnd = 0;
                                            crossTab.modified = false;
                                            innerPageAttempt++;
                                            break fit;
                                        }
                                        // render it on the current page
                                        this.currentY = savedCurrentY;
                                        rowEnd = 0;
                                        innerPageAttempt = 2;
                                        crossTab.modified = false;
                                        break fit;
                                    }
                                    // All rows fit at the current position, so modified stays set.
                                    // layoutCrossTab then adds the line width and 15 to the height
                                    // it returns.
                                    innerPageAttempt = 0;
                                }
                            }
                        }

                        // Later column blocks repeat repeatStart row label columns, and later row
                        // blocks repeat the column label rows. The first block has neither,
                        // because its body already starts at row and column 0.
                        int leadCols = colIndex != 0 ? repeatStart : 0;
                        int leadRows = rowIndex != 0 ? canUseReserve() - 1 : 0;

                        int blockRows = rowEnd - rowIndex + leadRows;
                        int blockCols = colEnd - colIndex + leadCols;

                        // A block whose last row or column is an empty marker gets no closing row
                        // or column. Otherwise the grid has one extra row or column, filled from
                        // cells[dataRowCount - 1] or from column dataColCount - 1.
                        boolean lastRowIsMarker = cells[rowEnd - 1][0].type == 206;
                        boolean lastColIsMarker = cells[0][colEnd - 1].type == 206;

                        // the block which is rendered
                        GridCell[][] grid = new GridCell[blockRows + (lastRowIsMarker ? 0 : 1)][blockCols + (lastColIsMarker ? 0 : 1)];
                        cachedGrids.add(grid);

                        // the repeated row labels beside the column labels
                        for (int col = 0; col < leadCols; col++) {
                            for (int row = 0; row < leadRows; row++) {
                                // The top-left label cells are cloned, so field changes made to
                                // them for this block do not reach the full grid.
                                grid[row][col] = (GridCell) cells[row][col].clone();
                            }
                        }

                        // the repeated row labels beside the body
                        for (int col = 0; col < leadCols; col++) {
                            for (int row = rowIndex; row < rowEnd; row++) {
                                // Only the first cell of the first row range is cloned. All other
                                // repeated label cells are the objects of the full grid and are
                                // shared between blocks.
                                if (row == rowIndex && rowIndex == 0) {
                                    grid[row - rowIndex + leadRows][col] = (GridCell) cells[row][col].clone();
                                } else {
                                    grid[row - rowIndex + leadRows][col] = cells[row][col];
                                }
                            }
                        }

                        // the line above the first body row of the row labels
                        for (int col = 0; col < leadCols; col++) {
                            // A row range that starts inside the table gets line format 2 above
                            // its first label row. If that cell belongs to a span, the owner is
                            // cloned with the new line and the following spanned cells of this
                            // block are pointed at the clone, so the owner keeps its own lines.
                            if (rowIndex > 0 && grid[leadRows][col] != null) {
                                setHorizontalLine(grid[leadRows][col], crossTabGridLineFormat[2]);

                                if (grid[leadRows][col] instanceof SpannedCell && grid[leadRows][col].getSpanOwner() != null) {
                                    GridCell tmpCell = grid[leadRows][col].getSpanOwner();
                                    GridCell newCell = (GridCell) tmpCell.clone();
                                    setHorizontalLine(newCell, crossTabGridLineFormat[2]);
                                    for (int j = leadRows; j < grid.length - 1 && grid[j][col] instanceof SpannedCell
                                            && tmpCell == grid[j][col].getSpanOwner(); j++) {
                                        ((SpannedCell) grid[j][col]).peer = newCell;
                                    }
                                }
                            }
                        }

                        if (!lastRowIsMarker) {
                            for (int col = 0; col < leadCols; col++) {
                                grid[blockRows][col] = (GridCell) cells[dataRowCount - 1][col].clone();
                            }
                        }

                        // row0 and col0 are the first data row and column of the full grid.
                        // Without repeated row labels, a later column block has no label columns,
                        // so col0 becomes 0.
                        int row0 = canUseReserve() - 1;
                        int col0 = restoreSavedState() - 1;
                        if (colIndex > 0 && !crossTab.getRepeatRowLabels()) {
                            col0 = 0;
                        }

                        // the column labels
                        for (int row = 0; row < leadRows; row++) {
                            for (int col = colIndex; col < colEnd; col++) {
                                grid[row][col - colIndex + leadCols] = cells[row][col];
                            }
                        }

                        // the line left of the first column of the column labels
                        for (int row = 0; row < leadRows; row++) {
                            if (colIndex > 0 && grid[row][leadCols] != null) {
                                setVerticalLine(grid[row][leadCols], crossTabGridLineFormat[10]);

                                if (grid[row][leadCols] instanceof SpannedCell && grid[row][leadCols].getSpanOwner() != null) {
                                    GridCell tmpCell = grid[row][leadCols].getSpanOwner();
                                    GridCell newCell = (GridCell) tmpCell.clone();
                                    setVerticalLine(newCell, crossTabGridLineFormat[10]);
                                    for (int c = leadCols; c < grid[row].length - 1 && grid[row][c] instanceof SpannedCell
                                            && tmpCell == grid[row][c].getSpanOwner(); c++) {
                                        ((SpannedCell) grid[row][c]).peer = newCell;
                                    }
                                }
                            }
                        }

                        if (!lastColIsMarker) {
                            for (int row = 0; row < leadRows; row++) {
                                grid[row][blockCols] = (GridCell) cells[row][dataColCount - 1].clone();
                            }
                        }

                        // the body
                        for (int row = leadRows; row < blockRows; row++) {
                            for (int col = leadCols; col < blockCols; col++) {
                                grid[row][col] = cells[row - leadRows + rowIndex][col - leadCols + colIndex];

                                // The first column range of a later row range gets the same format
                                // 2 line above its first body row, because there the labels are
                                // part of the body rather than repeated.
                                if (colIndex == 0 && leadCols == 0 && rowIndex > 0 && row == leadRows && col < col0 && crossTab.getShowGrid()) {
                                    if (grid[leadRows][col] == null) {
                                        continue;
                                    }
                                    setHorizontalLine(grid[leadRows][col], crossTabGridLineFormat[2]);
                                }

                                // The first column of a later column block gets line format 10 in
                                // the column label rows (text cells only) and format 5 in the data
                                // rows.
                                if (col == leadCols && colIndex > 0 && row < row0 && grid[row][col] instanceof TableCell) {
                                    setVerticalLine(grid[row][col], crossTabGridLineFormat[10]);
                                }

                                if (col == leadCols && colIndex > 0 && row >= row0 && crossTab.getShowGrid()) {
                                    setVerticalLine(grid[row][col], crossTabGridLineFormat[5]);

                                    // When the new vertical line has no style but format 10 has
                                    // one, a solid line is used instead. Its color is the crosstab
                                    // back color, or white (0x00ffffff) when there is none. The
                                    // same fallback appears in applyCellSizes and in the
                                    // apply*Lines methods.
                                    if (grid[row][col].topBorder.leftLineStyle == 0 && crossTab.getCrossTabGridLineFormat()[10].style != 0) {
                                        grid[row][col].topBorder.leftLineStyle = 1;
                                        if (crossTab.evaluateBackColor(this) > -1) {
                                            grid[row][col].topBorder.setForeColor(crossTab.evaluateBackColor(this));
                                        } else {
                                            grid[row][col].topBorder.setForeColor(0x00ffffff);
                                        }
                                    }
                                }

                                // The first data row of a later row block gets line format 9 above
                                // its data cells.
                                if (row == row0 && rowIndex > 0 && col >= col0 && crossTab.getShowGrid()) {
                                    setHorizontalLine(grid[row][col], crossTabGridLineFormat[9]);
                                }
                            }
                        }

                        // the last column
                        if (!lastColIsMarker) {
                            for (int row = leadRows; row < blockRows; row++) {
                                grid[row][blockCols] = (GridCell) cells[row - leadRows + rowIndex][dataColCount - 1].clone();
                            }
                        }

                        // the last row
                        if (!lastRowIsMarker) {
                            for (int col = leadCols; col < blockCols; col++) {
                                grid[blockRows][col] = (GridCell) cells[dataRowCount - 1][col - leadCols + colIndex].clone();
                            }
                        }

                        // the bottom right cell
                        if (!lastRowIsMarker && !lastColIsMarker) {
                            grid[blockRows][blockCols] = (GridCell) cells[dataRowCount - 1][dataColCount - 1].clone();
                        }

                        // the column offsets of the block
                        int[] blockColumnOffsets = new int[blockCols + 1];
                        int col;
                        for (col = 0; col < leadCols; col++) {
                            blockColumnOffsets[col] = this.columnOffsets[col];
                        }

                        // In a later column block, the columns after the first one move right by
                        // the width difference of formats 5 and 12. Example: a format 5 width of
                        // 30 and a format 12 width of 10 shift them by 20; a narrower format 5
                        // gives a negative shift.
                        int addRefPoint = 0;
                        if (colIndex > 0) {
                            addRefPoint = 0 + (crossTabGridLineFormat[5].width - crossTabGridLineFormat[12].width);
                        }

                        for (; col < blockColumnOffsets.length; col++) {
                            // This rebases the chosen columns so the block's first data column
                            // starts where the repeated labels end. Example: offsets {0, 100, 250,
                            // 400, 600}, leadCols 1 and colIndex 3 put block column 1 at 400 - 400
                            // + 100 = 100 and block column 2 at 600 - 400 + 100 = 300.
                            blockColumnOffsets[col] = this.columnOffsets[col - leadCols + colIndex] - this.columnOffsets[colIndex] + this.columnOffsets[leadCols];
                            if (col > leadCols) {
                                blockColumnOffsets[col] += addRefPoint;
                            }
                        }

                        // The horizontal line of the first data column in the last block row
                        // changes by the same shift, so it still reaches the moved columns.
                        if (grid[blockRows - 1][leadCols].bottomBorder != null && grid[blockRows - 1][leadCols].bottomBorder.getLineStyle() != 0) {
                            grid[blockRows - 1][leadCols].bottomBorder.width += addRefPoint;
                        }

                        columnOffsetHistory.add(blockColumnOffsets);

                        // the row offsets of the block
                        int[] blockRowOffsets = new int[blockRows + 1];
                        int row;
                        for (row = 0; row < leadRows; row++) {
                            blockRowOffsets[row] = this.rowOffsets[row];
                        }

                        // This is the same adjustment for the rows of a later row block, taken
                        // from formats 9 and 13.
                        int addRowPoint = 0;
                        if (rowIndex > 0) {
                            addRowPoint = 0 + (crossTabGridLineFormat[9].width - crossTabGridLineFormat[13].width);
                        }

                        for (; row < blockRowOffsets.length; row++) {
                            blockRowOffsets[row] = this.rowOffsets[row - leadRows + rowIndex] - this.rowOffsets[rowIndex] + this.rowOffsets[leadRows];
                            if (row > leadRows) {
                                blockRowOffsets[row] += addRowPoint;
                            }
                        }

                        if (grid[leadRows][blockCols - 1].topBorder != null && grid[leadRows][blockCols - 1].topBorder.getLineStyle() != 0) {
                            grid[leadRows][blockCols - 1].topBorder.height += addRowPoint;
                        }

                        rowOffsetHistory.add(blockRowOffsets);

                        // When the first block holds every column and starts at the top, currentY
                        // is set to pageCount. In a subreport, the page limit for the rest of the
                        // loop is taken from the parent context.
                        if (colEnd >= dataColCount && colIndex == 0 && rowIndex == 0) {
                            this.currentY = pageCount;

                            if (subreportId != 0) {
                                maxLineHeight = getParent2().rightMargin - getParent2().pageWidth - getParent2().pageHeight;
                                maxLineHeight -= getParent2().getDepth();
                                maxLineHeight -= getParent2().pageCount;
                            }
                        } else {
                            // rowStart is 0 for the first column range of a later row range and
                            // the crosstab x otherwise. columnStart is 0 for the first row range
                            // and the crosstab y otherwise. applyGroupOffsets reads them as the x
                            // and y start of the block.
                            if (colIndex == 0 && rowIndex > 0) {
                                grid[0][0].rowStart = 0;
                            } else {
                                grid[0][0].rowStart = crossTab.xPosition;
                            }

                            if (rowIndex == 0) {
                                grid[0][0].columnStart = 0;
                            } else {
                                grid[0][0].columnStart = crossTab.yPosition;
                            }
                        }
                        colIndex = colEnd;
                        continue;
                    }
                }
                // Every "break fit" path sets rowEnd to 0, so control lands here with rowIndex
                // reset to 0 and the whole layout starts over with the changed currentY. A normal
                // pass moves on to the next row range.
                rowIndex = rowEnd;
                continue bigLoop;
            }
            break;
        }

        depth3 = tmpDepth3;
        depth2 = tmpDepth2;

        // The changes to currentY only served the measurement; rendering continues from the saved
        // position.
        this.currentY = savedCurrentY;
    }

    /**
     * Moves the cells of a block so that the block starts at its start
     * offsets.
     * 
     * @param grid          the grid
     * @param columnOffsets the column offsets of the block
     * @param rowOffsets    the row offsets of the block
     */
    private final void applyGroupOffsets(GridCell[][] grid, int[] columnOffsets, int[] rowOffsets) {
        // rowStart holds the x start and columnStart the y start, as set in computeGroupOffset.
        int xStart = grid[0][0].rowStart;
        int yStart = grid[0][0].columnStart;

        // Without repeated labels, the block is moved so its first cell lands at x 0 (0 directly
        // for the back cell). y only moves when one of the blocks from the second up to this one
        // starts with the upper-left back cell.
        if (!crossTab.getRepeatRowLabels()) {
            xStart = grid[0][0].xPosition;

            if (grid[0][0] instanceof CrossTabBackCell) {
                xStart = 0;
            }

            yStart = 0;
            for (int i = 1; i <= crossTab.pendingSpan; i++) {
                GridCell[][] tmpGrid = (GridCell[][]) cachedGrids.get(i);
                if (tmpGrid[0][0] instanceof CrossTabBackCell) {
                    yStart = grid[0][0].yPosition;
                    break;
                }
            }
        }

        // first right
        int x = grid[0].length - 1;
        // The closing column and row are placed from the block offsets first, because the shift
        // below applies to every cell, including them.
        for (int i = 0; i < grid.length; i++) {
            setCellX(grid[i][x], columnOffsets[x]);
        }

        // then bottom
        x = grid.length - 1;
        for (int j = 0; j < grid[0].length; j++) {
            setCellY(grid[x][j], rowOffsets[x]);
        }

        // then move all cells
        for (x = 0; x < grid.length; x++) {
            // A null row ends the block, and the rows after it are not moved.
            if (grid[x] == null) {
                return;
            }

            for (int y = 0; y < grid[0].length; y++) {
                setCellY(grid[x][y], grid[x][y].yPosition - yStart);
                setCellX(grid[x][y], grid[x][y].xPosition - xStart);
            }
        }
    }

    /**
     * Renders the next cached block of the crosstab, building the grid first
     * if necessary.
     * 
     * @param table the crosstab
     * @param h1    the writer
     * @return the space occupied in the document
     */
    private final int layoutCrossTab(CrossTab table, ByteWriter h1) {
        // When pendingSpan is below 0 for the first crosstab, the cached blocks are dropped and
        // the grid is built again.
        if (cachedGrids != null && table.pendingSpan < 0 && crossTabIndex == 0) {
            cachedGrids = null;
        }

        // do we have a grid ?
        if (cachedGrids == null || (crossTabCount > 1 && crossTabIndex > 0)) {
            // The grid is also rebuilt for each crosstab after the first when several are
            // rendered, and crossTabIndex is reset to 0 afterwards.
            buildGrid(table);

            // shift the description section by the offset of the crosstab
            if (!descriptionShifted) {
                // The description elements are shifted in place to become relative to the
                // crosstab. descriptionShifted keeps this from happening twice.
                CrossTabDescriptionSection p = table.getDescriptionSection();
                Element[] oldDescElems = p.getElements();

                for (int i = 0; i < oldDescElems.length; i++) {
                    oldDescElems[i].xPosition -= table.xPosition;
                    oldDescElems[i].yPosition -= table.yPosition;
                    if (oldDescElems[i] instanceof AbstractLineElement) {
                        AbstractLineElement lineElement = (AbstractLineElement) oldDescElems[i];
                        lineElement.x2 -= table.xPosition;
                        lineElement.y2 -= table.yPosition;
                    }
                }

                descriptionShifted = true;
            }

            crossTabIndex = 0; // start fresh
        }

        int maximumYPosition = table.yPosition;

        // pendingSpan is the index of the next block to render; a negative value starts at the
        // first block.
        if (table.pendingSpan < 0) {
            table.pendingSpan = 0;
            table.initialized = true;
        }

        // A crosstab that produced no blocks occupies only its y position.
        if (cachedGrids.size() == 0) {
            return maximumYPosition;
        } else {
            GridCell[][] grid = (GridCell[][]) cachedGrids.get(table.pendingSpan);

            this.columnOffsets = columnOffsetHistory.get(table.pendingSpan);
            this.rowOffsets = rowOffsetHistory.get(table.pendingSpan);

            // This must run after this block's offsets are set, because it sizes the cells from
            // them.
            fixSpanLabels(grid);

            positionCells(grid, grid.length, grid[0].length, this.columnOffsets, this.rowOffsets);

            // Blocks after the first are moved to their own origin. Their height counts from 0
            // unless they belong to the first row range (columnStart 0).
            if (table.pendingSpan > 0) {
                applyGroupOffsets(grid, this.columnOffsets, this.rowOffsets);
                maximumYPosition = 0;

                if (grid[0][0].columnStart == 0) {
                    maximumYPosition = table.yPosition;
                }
            }

            renderGrid(grid, h1);

            // If more blocks remain, initialized stays true and the next call renders the next
            // block. After the last block, a single crosstab drops its cache, while with several
            // crosstabs crossTabIndex keeps the position.
            if (cachedGrids != null && ++table.pendingSpan < cachedGrids.size()) {
                table.initialized = true;
            } else {
                table.initialized = false;
                if (crossTabCount > 1) {
                    crossTabIndex = table.pendingSpan;
                    table.pendingSpan = 0;
                } else {
                    cachedGrids = null;
                    table.pendingSpan = 0;
                }

                // restore the widths of the row labels
                if (table.indentRowLabel) {
                    // This restores the widths that clearAllFlags saved before giving all indented
                    // labels a common width.
                    table.rows[0].textElement.width = table.rows[0].width;

                    for (int i = 1; i < table.rows.length; i++) {
                        table.rows[i].fieldElement.width = table.rows[i].width;
                    }
                }
            }

            // The block size runs from the first cell to the closing cell, plus the width of the
            // closing line.
            int height = grid[grid.length - 1][0].yPosition - grid[0][0].yPosition;

            if (grid[grid.length - 1][0].bottomBorder != null) {
                height += grid[grid.length - 1][0].bottomBorder.getLineWidth();
            }

            int width = grid[0][grid[0].length - 1].xPosition - grid[0][0].xPosition;

            if (grid[0][grid[0].length - 1].topBorder != null) {
                width += grid[0][grid[0].length - 1].topBorder.getLineWidth();
            }

            crossTab.xPosition = grid[0][0].xPosition;
            crossTab.yPosition = grid[0][0].yPosition;
            crossTab.width = width;
            crossTab.height = height;

            // draw the crosstab without its back color
            int backColor = crossTab.evaluateBackColor(this);
            FormulaField backColorFormula = crossTab.backColorFormula;

            // The back color and its formula are cleared while the frame is written and put back
            // afterwards, so the frame does not paint over the cells, which draw their own
            // backgrounds.
            crossTab.setBackColor(-1);
            crossTab.backColorFormula = null;

            beginElement(crossTab.xPosition, crossTab.yPosition, crossTab.width, crossTab.height, crossTab, h1);

            calcSummaryFields();

            endElement(crossTab.xPosition, crossTab.yPosition, crossTab.width, crossTab.height, crossTab, h1);

            crossTab.setBackColor(backColor);
            crossTab.backColorFormula = backColorFormula;
            // This is the same reserve as in computeGroupOffset: the line width and 15 only when
            // the table was marked modified there, then the bottom border and 60 for a shadow.
            if (table.modified) {
                if (crossTab.getShowGrid()) {
                    maximumYPosition += crossTab.getCrossTabGridLineFormat()[14].width;
                }
                maximumYPosition += 15;
            }

            int tmp = maximumYPosition + crossTab.getBottomBorderWidth();
            // drop shadow support for cross tab
            if (crossTab.evalDropShadow(this)) {
                tmp += 60;
            }
            return height + tmp;
        }
    }

    /**
     * Replaces spanned cells at the borders of a block by clones of their
     * master cells and clips the spans of all cells to the block.
     * 
     * @param grid the grid
     */
    private final void fixSpanLabels(GridCell[][] grid) {
        int x;
        GridCell elem, elem_next;

        // This runs only when the cell in column 0 of the last row covered by the upper-left cell,
        // or its span owner, is of type 203.
        if ((elem = grid[canUseReserve() - 2][0]).type == 205) {
            elem = elem.getSpanOwner();
        }

        if (elem.type == 203) {
            int r = Math.min(canUseReserve(), grid.length - 1) - 1;
            int c = Math.min(restoreSavedState(), grid[r].length - 1);

            // r is the first row below the column labels. Both indices are clipped so the closing
            // row and column are never touched.
            for (int i = 0; i < c; i++) {
                // a cell spanned downwards by its master
                if ((elem = grid[r][i]).type == 205 && (elem_next = elem.getSpanOwner()).columnSpan == 1 && elem_next.rowSpan > 1) {
                    // This counts the consecutive cells below r spanned from the same owner, so x
                    // holds the owner's rows visible in this block. Example: an owner with rowSpan
                    // 4 whose first two rows lie in an earlier block has peers at r and r + 1, so
                    // the clone gets rowSpan 2.
                    for (x = r + 1; x < grid.length - 1 && grid[x][i].type == 205 && elem_next == grid[x][i].getSpanOwner(); x++) {
                    }

                    x -= r; // this holds now the size of the group

                    GridCell elem_cloned = (GridCell) elem_next.clone();
                    if (elem.bottomBorder != null) {
                        elem_cloned.bottomBorder = elem.bottomBorder;
                    }

                    grid[r][i] = elem_cloned;
                    elem_cloned.rowSpan = x;
                }
            }
        }

        // The same is done for spans running right from the repeated row label columns, and only
        // when labels are repeated.
        if (crossTab.getRepeatRowLabels()) {
            if ((elem = grid[0][restoreSavedState() - 2]).type == 205) {
                elem = elem.getSpanOwner();
            }

            if (elem.type == 203) {
                int c = Math.min(canUseReserve(), grid.length - 1);
                int r = Math.min(restoreSavedState(), grid[c - 1].length - 1) - 1;

                for (int i = 0; i < c; i++) {
                    // a cell spanned to the right by its master
                    if ((elem = grid[i][r]).type == 205 && (elem_next = elem.getSpanOwner()).columnSpan > 1 && elem_next.rowSpan == 1) {
                        for (x = r + 1; x < grid[i].length - 1 && grid[i][x].type == 205 && elem_next == grid[i][x].getSpanOwner(); x++) {
                        }

                        x -= r; // this holds now the size of the group

                        GridCell elem_cloned = (GridCell) elem_next.clone();
                        grid[i][r] = elem_cloned;
                        elem_cloned.columnSpan = x;
                    }
                }
            }
        }

        // The last row and column are the closing line cells and are left out. Every other cell
        // gets its indices and size from the block's own offsets.
        for (int i = 0; i < grid.length - 1; i++) {
            GridCell[] row;
            if ((row = grid[i]) == null) {
                continue;
            }
            for (int j = 0; j < row.length - 1; j++) {
                elem = row[j];
                // a cell spanned to the right in the first column
                if (j == 0 && elem.type == 205 && (elem_next = elem.getSpanOwner()).columnSpan > 1 && elem_next.rowSpan == 1) {
                    // x counts the spanned cells of the same owner from column 1 on, so the clone
                    // spans x columns.
                    for (x = 1; x < row.length - 1 && row[x].type == 205 && elem_next == row[x].getSpanOwner(); x++) {
                    }

                    GridCell elem_cloned = (GridCell) elem_next.clone();
                    row[j] = elem = elem_cloned;
                    elem_cloned.columnSpan = x;
                }

                // a cell spanned downwards in the first row
                if (i == 0 && elem.type == 205 && (elem_next = elem.getSpanOwner()).columnSpan == 1 && elem_next.rowSpan > 1) {
                    for (x = i + 1; x < grid.length - 1 && grid[x][j].type == 205 && elem_next == grid[x][j].getSpanOwner(); x++) {
                    }
                    x -= i; // this holds now the size of the group

                    GridCell elem_cloned = (GridCell) elem_next.clone();
                    row[j] = elem = elem_cloned;
                    elem_cloned.rowSpan = x;
                }

                // clip the columnSpan to fit the used space
                if (elem.columnSpan + j > row.length - 1) {
                    // Spans are clipped to end before the closing column. Example: a row of 6
                    // cells with j 3 and columnSpan 4 gives 4 + 3 > 5, so the clone gets
                    // columnSpan 2.
                    x = row.length - 1 - j;
                    // Clipped cells are clones, so the span of the shared cell stays intact for
                    // the other blocks.
                    row[j] = elem = (GridCell) elem.clone();
                    elem.columnSpan = x;
                }

                // clip the rowSpan to fit the used space
                if (elem.rowSpan + i > grid.length - 1) {
                    x = grid.length - 1 - i;
                    row[j] = elem = (GridCell) elem.clone();
                    elem.rowSpan = x;
                }

                elem.column = j;
                elem.row = i;

                // Sizes come from this.columnOffsets and this.rowOffsets. These must hold the
                // current block's offsets before this method runs.
                setColumnWidth(elem, columnOffsets[j + elem.columnSpan] - columnOffsets[j]);
                setRowHeight(elem, rowOffsets[i + elem.rowSpan] - rowOffsets[i]);
            }
        }
    }

    /**
     * Enumerate the sections of a crosstab.
     * 
     * @param crossTab the crosstab the elements belong to
     * @param index    the current index
     */
    private static void assignLayoutIndexes(CrossTab crossTab, int[] index) {
        // index is passed as a one-element array so the caller sees the advanced counter. The
        // numbering order is columns, then rows, then cells.
        crossTab.columns[0].sectionIndex = index[0]++; // Top left text element
        for (int i = 1; i < crossTab.columns.length; i++) {
            crossTab.columns[i].sectionIndex = index[0]++;
            Element elem;
            if (!(elem = crossTab.columns[i].fieldElement).equals(null)) {
                elem.setSuppressIfDuplicated(false);
                elem.setSuppressIfDuplicatedFormula(null);
            }
            // A subtotal text gets its own index only when its height is not negative; for rows
            // the width is checked instead.
            if (!(elem = crossTab.columns[i].textElement).equals(null) && elem.height >= 0) { // subtotal text
                elem.sectionIndex = index[0]++;
            }
        }
        crossTab.rows[0].sectionIndex = index[0]++; // Top left text element
        for (int i = 1; i < crossTab.rows.length; i++) {
            crossTab.rows[i].sectionIndex = index[0]++;
            Element elem;
            if (!(elem = crossTab.rows[i].fieldElement).equals(null)) {
                elem.setSuppressIfDuplicated(false);
                elem.setSuppressIfDuplicatedFormula(null);
            }
            if (!(elem = crossTab.rows[i].textElement).equals(null) && elem.width >= 0) { // subtotal text
                elem.sectionIndex = index[0]++;
            }
        }
        for (int i = 0; i < crossTab.rows.length; i++) {
            for (int j = 0; j < crossTab.getCellCount(); j++) {
                crossTab.getCell(j).sectionIndex = index[0]++;
            }
        }
    }

    /**
     * For indented row labels, computes the indent of each row label and
     * gives all row labels the width of the widest one.
     */
    private final void clearAllFlags() {
        CrossTab crossTab = this.crossTab;

        if (!crossTab.indentRowLabel) {
            return; // quick exit
        }

        int suppressedRows = 0;

        for (int i = 0; i < crossTab.rows.length; i++) {
            CrossTabRow row = crossTab.rows[i];

            if (row.evaluateSuppressSubTotal(this)) {
                suppressedRows++;
                continue;
            }

            // Suppressed levels take no indent step. Example: with indent size 200 and level 1
            // suppressed, level 0 gets 0 and level 2 gets 200.
            row.padding = crossTab.indentRowLabelSize * (i - suppressedRows);
        }

        // width starts at the top label width; width0 keeps that value for its first paragraph.
        int width = crossTab.rows[0].textElement.width;
        int width0 = crossTab.rows[0].textElement.width;

        for (int i = 1; i < crossTab.rows.length; i++) {
            width = Math.max(width, crossTab.rows[i].fieldElement.width + crossTab.rows[i].padding);
        }

        // The common width is the widest label including its indent, plus the cell margin on both
        // sides.
        width += 2 * crossTab.getCell(0).marginX3;

        // The old widths are saved in rows[i].width, and layoutCrossTab writes them back after the
        // last block.
        crossTab.rows[0].width = crossTab.rows[0].textElement.width;
        crossTab.rows[0].textElement.paragraphs[0].width = width0;
        crossTab.rows[0].textElement.width = width;

        // store the old widths and set the common width
        for (int i = 1; i < crossTab.rows.length; i++) {
            crossTab.rows[i].width = crossTab.rows[i].fieldElement.width;
            crossTab.rows[i].fieldElement.width = width;
        }
    }

    /**
     * Builds the grid of the crosstab and splits it into blocks.
     * 
     * @param table the crosstab
     */
    private final void buildGrid(CrossTab table) {
        // Section indexes are numbered upward from subreportId.
        int[] index = new int[1];
        index[0] = subreportId;

        assignLayoutIndexes(table, index);

        crossTab = table;
        // With cells cleared, the next cell added allocates a new grid.
        cells = null;
        resetCrossTab();

        clearAllFlags();

        addLabels(table);
        fillCells(table);

        new CrossTabBackCell(this).addToGrid();

        // The order matters. Empty rows and columns are removed before spans are built and indices
        // fixed, then heights are equalized, suppressed labels removed, lines added and totals
        // moved. Offsets are computed only after all cell sizes are final.
        restoreMarker();

        writeSummaries();
        setColumnWidth(cells[0][0], table.rows[0].width);
        setRowHeight(cells[0][0], table.columns[0].height);

        reindexCells(cells, gridRows, gridCols);

        // Single-field cells align on the borders of their first field; other cells align on the
        // widest combined border in their row.
        if (table.cells[0].getFieldElementCount() == 1) {
            equalizeFieldHeights();
        } else {
            equalizeCellHeights();
        }

        renderLoop();

        removeLastLineElement();
        calculateFooterHeight();

        if (!table.indentRowLabel) {
            // widen the label cells by the cell margins and the line
            int colEnd = Math.min(restoreSavedState(), cells[0].length) - 1;
            int rowEnd = prepareAndFetchData2() + 1;

            for (int i = 0; i < rowEnd; i++) {
                for (int j = 0; j < colEnd; j++) {
                    if (cells[i][j].type != 205) {
                        cells[i][j].width += 2 * table.getCell(0).marginX3;
                        if (cells[i][j].topBorder != null) {
                            cells[i][j].width += cells[i][j].topBorder.getLineWidth();
                        }
                        cells[i][j].spanCells(cells[i][j]);
                    }
                }
            }
        }

        ensureDefaultFont();

        applyCellSizes(cells, gridRows, gridCols, columnOffsets, rowOffsets);

        positionCells(cells, gridRows, gridCols, columnOffsets, rowOffsets);

        // fill the empty cells with the upper left cell
        for (int col = 0; col < cells[0].length; col++) {
            // The remaining null slots get the upper-left cell only after sizing and positioning.
            // Otherwise that one shared filler would be resized and moved once per slot.
            for (int row = 0; row < cells.length; row++) {
                if (cells[row] != null && cells[row][col] == null) {
                    cells[row][col] = cells[0][0];
                }
            }
        }

        // When isVisible() is false, the whole grid is kept as a single block with the full
        // offsets and is not split into pages.
        if (!isVisible()) {
            cachedGrids = new ObjectList();
            columnOffsetHistory = new IntRowList();
            rowOffsetHistory = new IntRowList();

            columnOffsetHistory.add(columnOffsets);
            rowOffsetHistory.add(rowOffsets);

            int selRowCount = 0;
            for (; selRowCount < cells.length;) {
                if (cells[selRowCount] == null) {
                    break;
                }

                selRowCount++;
            }

            // This block ends at the first null row or column and never goes past gridRows or
            // gridCols.
            selRowCount = Math.min(selRowCount, gridRows);

            int selColCount = 0;
            for (; selColCount < cells[0].length;) {
                if (cells[0][selColCount] == null) {
                    break;
                }

                selColCount++;
            }

            selColCount = Math.min(selColCount, gridCols);

            // the whole grid is one block
            GridCell[][] tmpCells = new GridCell[selRowCount][selColCount];
            for (int row = 0; row < selRowCount; row++) {
                for (int col = 0; col < selColCount; col++) {
                    tmpCells[row][col] = cells[row][col];
                }
            }
            cells = tmpCells;

            cachedGrids.add(cells);
        } else {
            computeGroupOffset();
        }
    }

    /**
     * The row used for the column offsets.
     * 
     * @return the row span of the upper left cell, plus one if the row totals
     *         are moved to the top
     */
    private final int needsReexecute() {
        return cells[0][0].rowSpan + (renderBody() ? 1 : 0);
    }

    /**
     * The column used for the row offsets.
     * 
     * @return the column span of the upper left cell, plus one if the column
     *         totals are moved to the left
     */
    private final int hasNoRows() {
        return cells[0][0].columnSpan + (translateTexts() ? 1 : 0);
    }

    /**
     * Computes the column and row offsets of the grid and the cell margins.
     */
    private final void ensureDefaultFont() {
        GridCell[][] cells = this.cells;

        int rows = gridRows;
        int cols = gridCols;

        // The offsets are running sums with one more entry than rows or columns: entry i is where
        // column i starts, and the last entry is the right edge. Example: crosstab x 100 and
        // widths 200 and 300 give {100, 300, 600}.
        columnOffsets = new int[gridCols + 1];
        rowOffsets = new int[gridRows + 1];

        columnOffsets[0] = crossTab.xPosition;

        // Widths come from row dataRowIndex and heights from column dataColumnIndex. Both move by
        // one when the totals are moved to the top or to the left.
        dataRowIndex = needsReexecute();
        dataColumnIndex = hasNoRows();

        int col = 0;
        // Non-indented row label columns use the raw cell width; indented labels and all later
        // columns use getWidth().
        if (!crossTab.indentRowLabel) {
            for (; col < this.cells[0][0].columnSpan; col++) {
                GridCell cell = cells[dataRowIndex][col];
                columnOffsets[col + 1] = columnOffsets[col] + cell.width;
            }
        }

        for (; col < cols; col++) {
            GridCell cell = cells[dataRowIndex][col];
            columnOffsets[col + 1] = columnOffsets[col] + cell.getWidth();
        }

        rowOffsets[0] = crossTab.yPosition;

        int row = 0;

        for (; row < rows; row++) {
            if (cells[row] == null) {
                break;
            }

            GridCell cell = cells[row][dataColumnIndex];
            rowOffsets[row + 1] = rowOffsets[row] + cell.getHeight();
        }

        // totalHeight does not include the row margins added further down.
        totalHeight = rowOffsets[row] - crossTab.yPosition;

        columnMargins = new int[gridCols];
        rowMargins = new int[gridRows];

        // the margins are measured without the cell margins
        boolean showCellMargins = this.crossTab.getShowCellMargins();
        // Border widths are measured with the crosstab's cell margins switched off. The setting is
        // restored right after the two loops, so no exit may be placed between them.
        this.crossTab.setShowCellMargins(false);

        for (col = 0; col < gridCols; col++) {
            columnMargins[col] = 0;

            for (row = 0; row < gridRows; row++) {
                GridCell cell;

                if ((cell = cells[row][col]) == null) {
                    continue;
                }

                int lineWidth = cell.getLeftBorderWidth() + cell.getRightBorderWidth();
                if (lineWidth > columnMargins[col]) {
                    columnMargins[col] = lineWidth;
                }
            }
        }

        for (row = 0; row < gridRows; row++) {
            rowMargins[row] = 0;

            for (col = 0; col < gridCols; col++) {
                GridCell cell;

                if ((cell = cells[row][col]) == null) {
                    continue;
                }

                int lineWidth = cell.getTopBorderWidth() + cell.getBottomBorderWidth();
                if (lineWidth > rowMargins[row]) {
                    rowMargins[row] = lineWidth;
                }
            }
        }

        // restore the old value
        this.crossTab.setShowCellMargins(showCellMargins);

        // endCol is the number of row label columns.
        int endCol = restoreSavedState() - 1;
        int max = 0;
        for (col = 0; col < columnMargins.length; col++) {
            max = Math.max(columnMargins[col], max);
        }

        // The widest column border counts only above 30; at or below 30 no space is added.
        if (max <= 30) {
            max = 0;
        }

        int s = 0;
        for (col = 0; col < endCol; col++) {
            s |= columnMargins[col] != 0 ? 1 : 0;
        }

        // This applies only when some row label column has a border. Each label column then adds
        // max to all offsets after it. Example: two label columns and max 40 move offset 1 by 40
        // and offsets 2 and on by 80.
        if (s != 0) {
            for (col = 0; col < endCol; col++) {
                for (int col2 = col; col2 < cols; col2++) {
                    columnOffsets[col2 + 1] += max; // make place for the margin
                }
            }
        }

        // endCol is now the number of column label rows.
        endCol = canUseReserve() - 1;

        rowPadding = 0;
        for (row = 0; row < rowMargins.length; row++) {
            rowPadding = Math.max(rowMargins[row], rowPadding);
        }

        if (rowPadding <= 30) {
            rowPadding = 0;
        }

        // no padding for cells with a single field
        if (crossTab.getCell(0).getFieldElementCount() <= 1) {
            // rowPadding stays 0 for cells with a single field. renderCell moves field labels down
            // by rowPadding / 2 and shrinks them by rowPadding.
            rowPadding = 0;
        }

        // Each column label row adds 2 * rowPadding to the offsets below it. Example: two label
        // rows with rowPadding 40 move offset 1 by 80 and offsets 2 and on by 160.
        for (row = 0; row < endCol; row++) {
            for (int row2 = row; row2 < rows; row2++) {
                rowOffsets[row2 + 1] += 2 * rowPadding; // make place for the margin
            }
        }
    }

    /**
     * Return the background color of the current cell
     * 
     * @param table the crosstab
     * @param row   the row
     * @param col   the column
     * @return the new color
     */
    private final int getCellBackColor(CrossTab table, int row, int col) {
        // The precedence is column 0 color, row 0 color, the column's color, the row's color, then
        // the crosstab's; -1 means no color. Passing -1 for row or col skips that side.
        if (col == 0 && table.columns[0].evaluateBackColor(this) != -1) {
            return table.columns[0].evaluateBackColor(this);
        }
        if (row == 0 && table.rows[0].evaluateBackColor(this) != -1) {
            return table.rows[0].evaluateBackColor(this);
        }

        if (col > 0 && table.columns[col].evaluateBackColor(this) != -1) {
            return table.columns[col].evaluateBackColor(this);
        }

        if (row > 0 && table.rows[row].evaluateBackColor(this) != -1) {
            return table.rows[row].evaluateBackColor(this);
        }
        return table.evaluateBackColor(this);
    }

    /**
     * Formats the cell value.
     * 
     * @param e     the cell element
     * @param value the value of the cell
     * @return return the String value of the cell
     */
    private final String formatValue(FieldElement e, Object value) {
        if (value == null && e.dataField != null && e.dataField.valueType == 6 && e.zeroText != null) {
            value = null;
        }

        // Values that are not numbers print as text, and null prints as "-".
        if (!(value instanceof Number)) {
            if (value == null) {
                return "-";
            }
            return value.toString();
        }

        double val = 0.0;

        if (value != null) {
            val = ((Number) value).doubleValue();
        }

        // zero values use the zero text
        if (val == 0.0 && e.zeroText != null && !e.zeroText.startsWith("<")) {
            // A zero text starting with "<" is not used; such zeros go through the field's own
            // formatting.
            return e.zeroText;
        }
        // let the field element format the output value
        return e.format(this, value);
    }

    /**
     * Creates the data cells of the crosstab.
     * 
     * @param table the crosstab
     */
    private final void fillCells(CrossTab table) {
        int fieldElementCount = table.getCell(0).getFieldElementCount();
        int marker = fieldElementCount - 1;
        // cellList holds one stretch of (detailRowCount + 1) * fieldElementCount entries per row
        // level, and index walks these stretches. Example: detailRowCount 3 with 2 fields per cell
        // gives stretches of 8 entries.
        int count = rowLevelCount * (detailRowCount + 1) * fieldElementCount;
        int t = 0;
        CrossTabSubCell c = null;

        for (int index = 0; index < count; index += (detailRowCount + 1) * fieldElementCount) {
            int localRows;
            int rowLevel;
            // The stretch after the last rowLevels entry uses level 0. Level codes above 9 mark
            // subtotals, and dividing by 10 gives the group level; e.g. 21 gives 2.
            if ((localRows = index / ((detailRowCount + 1) * fieldElementCount)) == rowLevels.size()) {
                rowLevel = 0;
            } else if ((rowLevel = (Integer) rowLevels.get(localRows)) > 9) {
                rowLevel /= 10;
            }

            for (int col = index + 0 * fieldElementCount; col <= index + columnLevelCount * fieldElementCount + marker; col++) {
                // Entries holding the string "<>" are empty cells and get no sub cell.
                if (col < cellList.size() && (!(cellList.get(col) instanceof String) || !cellList.get(col).equals("<>"))) {
                    Element elem = (Element) cellList.get(col);
                    FieldElement fieldElement;

                    if (elem instanceof CrossTabSubCell) {
                        fieldElement = ((CrossTabSubCell) elem).columnFields[0];
                    } else if (elem instanceof CrossTabCell) {
                        fieldElement = ((CrossTabCell) elem).getFieldElement(0);
                    } else {
                        ReportUtils.logError("Cell of type : " + elem.paramString());
                        fieldElement = null;
                    }

                    fieldElement.sectionIndex = elem.sectionIndex;

                    // row here is the position of the cell within its stretch, and it selects the
                    // column level.
                    int row = (col - index) / fieldElementCount - 0;
                    int columnLevel;
                    if ((columnLevel = columnLevels.get(row)) > 9) {
                        columnLevel /= 10;
                    }

                    String fieldValue = "";

                    if (fieldElement.manualFormatFormula == null) {
                        // A missing value for value types 6 and 7 becomes 0.0, so it goes through
                        // the zero formatting.
                        if (elem.previewValue == null && fieldElement.dataField != null && (fieldElement.dataField.valueType == 6 || fieldElement.dataField.valueType == 7)) {
                            elem.previewValue = new Double(0.0);
                        }

                        if (elem.previewValue != null) {
                            FieldElement e2 = (FieldElement) fieldElement.cloneElement();
                            e2.previewValue = elem.previewValue;

                            PromptField dataField = new PromptField(this);
                            dataField.promptValue = elem.previewValue;

                            e2.label = fieldValue;
                            e2.dataField = dataField;
                            e2.dataField.valueType = fieldElement.dataField.valueType;
                            // replace all tabs
                            String tabFree = formatValue(fieldElement, elem.previewValue).replace('\t', ' ');
                            String fitted;
                            if (fieldElement.dataField.valueType == 11) {
                                fitted = wrapToWidth(tabFree, elementFontMetrics((AbstractFontElement) fieldElement), fieldElement.width / 15 + 2);
                            } else {
                                fitted = ReportUtils.truncateToWidth(tabFree, elementFontMetrics((AbstractFontElement) fieldElement), fieldElement.width / 15 + 2);
                            }
                            fieldValue = ReportUtils.truncateToWidth(fitted, elementFontMetrics((AbstractFontElement) fieldElement), fieldElement.width / 15 + 2);
                        } else {
                            fieldValue = "";
                        }
                    }

                    Element clone = fieldElement.cloneElement();
                    clone.previewValue = elem.previewValue;
                    clone.label = fieldValue;

                    PromptField dataField = new PromptField(this);
                    dataField.promptValue = elem.previewValue;
                    clone.dataField = dataField;
                    if (clone.horAlign == 0 && clone.previewValue instanceof Number) {
                        clone.horAlign = 3;
                    }
                    // create a new sub-cell for the first field of a cell
                    if (t % fieldElementCount == 0) {
                        // Every fieldElementCount fields start a new CrossTabSubCell, and t is the
                        // fill position within it, so the fields of one data cell end up in one
                        // sub cell.
                        t = 0;
                        c = new CrossTabSubCell(this);
                        c.rowFields = new FieldElement[fieldElementCount];
                        c.setBackColor(getCellBackColor(table, rowLevel, columnLevel));
                        c.rowEnd = fieldElement.getTextRotation();

                        // The sub cell's grid position is shifted right past the row label columns
                        // and down past the column label rows.
                        c.setup(elem, table.columns[columnLevel].width, table.rows[rowLevel].height, (col - index) / fieldElementCount + countColumns(table) - 1,
                                (index - 0) / ((detailRowCount + 1) * fieldElementCount) + countRows(table) - 1);
                    }

                    c.rowFields[t++] = (FieldElement) clone;
                }
            }
        }
    }

    /**
     * Add a group header cell to the grid
     * 
     * @param table      the crosstab
     * @param row        the group index
     * @param col        the row index of the cell
     * @param level      the index of the value
     * @param x          the cell width
     * @param y          the cell height
     * @param columnZero whether it is a column header
     */
    private final void addHeaderCell(CrossTab table, int row, int col, int level, int x, int y, boolean columnZero) {
        // This allocates the grid if this is the first cell added.
        getSubreportArea();
        CrossTabFieldCell cell;

        if (columnZero) {
            CrossTabColumn cellField = table.columns[row];
            // duplicate the group field
            FieldElement element = (FieldElement) cellField.fieldElement.cloneElement();
            Object value = columnValues[level - 1];
            if (cellField.lookupMap != null) {
                value = cellField.lookupMap.get(value);
            }

            PromptField dataField = new PromptField(this);
            dataField.promptValue = value;
            element.dataField = dataField;

            // the column span covers the columns that belong to this value
            int colSpan = 1;

            // The span starts at 1. It first takes the subtotal columns (codes above 9) right
            // before this value. It then takes the earlier detail columns, stopping at a level 1
            // column or at a subtotal of level row or lower. The last column group always spans 1.
            if (row < table.columns.length - 1) {
                int i;

                // skip the sub total columns
                i = level - 1;
                while (i >= 0) {
                    if (columnLevels.get(i) > 9) {
                        colSpan++;
                    } else {
                        break;
                    }
                    i--;
                }

                // add the columns at lower levels that belong to this column
                while (--i >= 0) {
                    int columnLevel;
                    if ((columnLevel = columnLevels.get(i)) > 9) {
                        if (columnLevel / 10 > row) {
                            colSpan++;
                        } else {
                            break;
                        }
                    } else if (columnLevel != 1) {
                        colSpan++;
                    } else {
                        break;
                    }
                }
            }

            cell = new CrossTabFieldCell(this);
            // The cell starts colSpan - 1 columns left of the value's own column, so the span ends
            // at that column. Example: level 5, countColumns 2 and colSpan 3 give start 3,
            // covering columns 3 to 5.
            cell.setup(element, x, y, level + countColumns(table) - 2 - colSpan + 1, col, 1, colSpan);
            cell.layoutMode = 2;
            cell.suppress = crossTab.columns[row].suppressGroupLabel;
            cell.setBackColor(cellField.evaluateBackColor(this));
        } else {
            CrossTabRow cellField = table.rows[row];
            // duplicate the group field
            FieldElement element = (FieldElement) cellField.fieldElement.cloneElement();
            Object value = rowValues[col - 1];
            if (cellField.lookupMap != null) {
                value = cellField.lookupMap.get(value);
            }

            PromptField dataField = new PromptField(this);
            dataField.promptValue = value;
            element.dataField = dataField;

            cell = new CrossTabFieldCell(this);
            // Indented row labels all go into column 0.
            cell.setup(element, element.width, y, table.indentRowLabel ? 0 : level, col + countRows(table) - 2, 1, 1);
            cell.offset = table.rows[row].padding;
            cell.width2 = table.rows[row].width;
            cell.layoutMode = 1;
            cell.suppress = crossTab.rows[row].evaluateSuppressGroupLabel(this);

            if (table.indentRowLabel) {
                cell.setIndex3(row);
            }
            cell.setBackColor(cellField.evaluateBackColor(this));
        }

        // Cells without their own color use the crosstab's.
        if (cell.evaluateBackColor(this) == -1) {
            cell.setBackColor(table.evaluateBackColor(this));
        }
    }

    /**
     * Adds the label, total and group header cells of the rows and columns to
     * the grid.
     * 
     * @param table the crosstab
     */
    private final void addLabels(CrossTab table) {
        int i, j, level;

        // the grand total label of the rows
        if (!table.evalSuppressColumnGrandTotals(this)) {
            int endRow = rowLevelCount - 0;
            int lastEditor = countColumns(table) - 1;

            Text cell = table.rows[0].textElement;

            // For indented labels, the grand total text grows by the format 4 line width (doubled
            // when wider than 20) and twice the cell margin. Example: a line width of 30 and a
            // margin of 40 add 60 + 80 = 140.
            if (table.indentRowLabel && cell.paragraphs[0] != null) {
                CrossTabGridLineFormat[] crossTabGridLineFormat = crossTab.getCrossTabGridLineFormat();
                int width = 0;

                if (crossTab.getShowGrid() && crossTabGridLineFormat[4].style != 0) {
                    width = 0 + crossTabGridLineFormat[4].width;
                }

                // double a wide line
                if (width > 20) {
                    width *= 2;
                }

                width += 2 * table.getCell(0).marginX3;

                cell.paragraphs[0].width += width;
            }

            addTextCellAtLevel((Text) cell.cloneElement(), cell.width + 2 * table.getMarginX(), cell.height + 2 * table.getMarginY(), endRow + countRows(table) - 2, 0, lastEditor,
                    getCellBackColor(table, 0, -1), 2);
        }

        // the row group headers
        if (table.rows.length > 1) {
            level = rowLevelCount - 1;

            if (table.indentRowLabel) {
                for (i = level; i >= 0; i--) {
                    if (i < rowLevels.size()) {
                        int columnLevel;
                        if ((columnLevel = (Integer) rowLevels.get(i)) > 9) {
                            columnLevel /= 10; // strip the sub-total index
                        }

                        addHeaderCell(table, columnLevel, i + 1, columnLevel - 1, table.rows[0].textElement.width + 2 * table.getMarginX(),
                                table.rows[columnLevel].textElement.height + 2 * table.getMarginY(), false);
                    }
                }
            } else {
                for (i = level; i >= 0; i--) {
                    if (i < rowLevels.size()) {
                        int columnLevel = (Integer) rowLevels.get(i);
                        j = 1;
                        // Only the entry at index rowLevelCount - 2 can set j to something other
                        // than 1; headers for the outer levels are then added as well.
                        if (i == rowLevelCount - 2) {
                            j = columnLevel;

                            // values above 9 are sub totals
                            if (columnLevel > 9) {
                                j = columnLevel / 10; // strip the sub-total index
                            }
                        }

                        if (j != 1) {
                            for (j = 1; j < table.rows.length - 1; j++) {
                                int m = 10 * j;
                                for (int i2 = i; i2 >= 0; i2--) {
                                    int columnLevel1 = ((Integer) rowLevels.get(i2)).intValue();

                                    if (columnLevel1 == m && i2 != i || columnLevel1 > 9 && columnLevel1 < m) {
                                        m = columnLevel1;
                                        break;
                                    }
                                }

                                int i1 = i;
                                for (int i2 = i; i2 < rowLevels.size(); i2++) {
                                    int columnLevel1 = ((Integer) rowLevels.get(i2)).intValue();
                                    if (columnLevel1 == m) {
                                        i1 = i2 + 1;
                                        break;
                                    }
                                }

                                addHeaderCell(table, j, i1, columnLevel - 1, table.rows[j].textElement.width + 2 * table.getMarginX(),
                                        table.rows[j].textElement.height + 2 * table.getMarginY(), false);
                            }
                        }

                        // a sub total row
                        if (columnLevel > 9) {
                            int k = columnLevel;
                            int subLevel = columnLevel / 10; // strip the sub-total index
                            int colSpan = countColumns(table) - subLevel - 1;

                            // A subtotal row gets its text only when its subtotal is not
                            // suppressed; the group header is added either way.
                            if (!table.rows[subLevel].evaluateSuppressSubTotal(this)) {
                                int blockOffset = table.rowLabelOffsets[subLevel];
                                int blockHeight = table.rowLabelHeights[subLevel];

                                addTextCellAtLevel(table.rows[subLevel].textElement, blockOffset, blockHeight, i + 1 + countRows(table) - 2, subLevel, colSpan,
                                        getCellBackColor(table, subLevel, -1), 1);
                            }

                            int columnLevel1;
                            for (int i1 = i - 1; i1 >= 0 && (columnLevel1 = ((Integer) rowLevels.get(i1)).intValue()) != k
                                    && (columnLevel1 <= 9 || columnLevel1 >= k); i1--) {
                            }

                            addHeaderCell(table, subLevel, i + 1, subLevel - 1, table.rows[subLevel].textElement.width + 2 * table.getMarginX(),
                                    table.rows[subLevel].textElement.height + 2 * table.getMarginY(), false);
                        } else {
                            int rowLevel = (Integer) rowLevels.get(i);
                            addHeaderCell(table, rowLevel, i + 1, rowLevel - 1, table.rows[rowLevel].textElement.width + 2 * table.getMarginX(),
                                    table.rows[rowLevel].textElement.height + 2 * table.getMarginY(), false);
                        }
                    }
                }
            }
        }

        level = columnLevelCount;
        level--;

        // the grand total label of the columns
        if (!table.evalSuppressRowGrandTotals(this)) {
            Text cell = table.columns[0].textElement;
            addLabelCell(cell, cell.width + 2 * table.getMarginX(), cell.height + 2 * table.getMarginY(),
                    0, detailRowCount + countColumns(table) - 1, getCellBackColor(table, -1, 0));
        }

        // the column group headers and sub totals
        for (i = level; i >= 0; i--) {
            int columnLevel;
            if ((columnLevel = columnLevels.get(i)) > 9) {
                int m = columnLevel;
                int subLevel = columnLevel / 10;

                // A subtotal column likewise gets its text only when not suppressed, while its
                // header is always added.
                if (!table.columns[subLevel].suppressSubTotal) {
                    addTextCell(table.columns[subLevel].textElement, table.columnLabelOffsets[subLevel], table.columnLabelHeights[subLevel], subLevel, i + countColumns(table) - 1,
                            countRows(table) - subLevel - 1, getCellBackColor(table, -1, subLevel));
                }

                int columnLevel1;
                for (int i1 = i - 1; i1 >= 0 && (columnLevel1 = columnLevels.get(i1)) != m && (columnLevel1 <= 9 || columnLevel1 >= m); i1--) {
                }

                addHeaderCell(table, subLevel, subLevel - 1, i + 1, table.columns[subLevel].fieldElement.width + 2 * table.getMarginX(),
                        table.columns[subLevel].fieldElement.height + 2 * table.getMarginY(), true);
            } else if (columnLevel == 0) {
                addHeaderCell(table, columnLevel, columnLevel - 1, i + 1, table.columns[columnLevel].textElement.width + 2 * table.getMarginX(),
                        table.columns[columnLevel].textElement.height + 2 * table.getMarginY(), true);
            } else {
                addHeaderCell(table, columnLevel, columnLevel - 1, i + 1, table.columns[columnLevel].fieldElement.width + 2 * table.getMarginX(),
                        table.columns[columnLevel].fieldElement.height + 2 * table.getMarginY(), true);
            }
        }
    }

    /**
     * Sets the grid lines of the column label area.
     */
    private final void applyRowLines(CrossTabGridLineFormat[] crossTabGridLineFormat) {
        GridCell[][] grid = this.cells;
        int offset = grid[0][0].columnSpan; // offset to the first column label

        // the line left of the column labels
        for (int j = 0; j < canUseReserve() - 1; j++) {
            setVerticalLine(grid[j][offset], crossTabGridLineFormat[10]);
        }

        // the inner verticals of the column labels
        int i;
        for (i = offset + 1; i < linkSections(); i++) {
            for (int j = 0; j < canUseReserve() - 1; j++) {
                GridCell tmpCell = grid[j][i];
                GridCell master = tmpCell.getMaster();

                if (grid[j][i + tmpCell.columnSpan - 1] == master || master == tmpCell) {
                    setVerticalLine(tmpCell, crossTabGridLineFormat[6]);
                }
            }
        }

        // After the loop, i equals linkSections(), so i + 1 below addresses column linkSections(),
        // the first column after them.
        i--;

        // the line right of the column labels
        for (int j = 0; j < canUseReserve() - 1; j++) {
            setVerticalLine(grid[j][i + 1], crossTabGridLineFormat[11]);
        }

        // draw a solid line if the line style is none
        if (grid[0][i + 1].topBorder.leftLineStyle == 0 && crossTab.getCrossTabGridLineFormat()[15].style != 0) {
            for (int j = 0; j < canUseReserve() - 1; j++) {
                GridCell tmpCell = grid[j][i + 1];
                tmpCell.topBorder.leftLineStyle = 1; // solid line

                if (crossTab.evaluateBackColor(this) > -1) {
                    tmpCell.topBorder.setForeColor(crossTab.evaluateBackColor(this));
                } else {
                    tmpCell.topBorder.setForeColor(0x00ffffff);
                }
            }
        }

        // the top line
        for (int j = offset; j < linkSections(); j++) {
            setHorizontalLine(grid[0][j], crossTabGridLineFormat[8]);
        }

        // the inner horizontals of the column labels
        int row;
        for (row = 1; row < canUseReserve() - 1; row++) {
            for (int j = offset; j < linkSections(); j++) {
                GridCell tmpCell = grid[row][j];
                GridCell master = tmpCell.getMaster();

                if (master.type == 204 || tmpCell.type != 205) {
                    setHorizontalLine(tmpCell, crossTabGridLineFormat[7]);
                }
            }
        }

        // the line below the column labels
        for (int j = offset; j < linkSections(); j++) {
            setHorizontalLine(grid[row][j], crossTabGridLineFormat[9]);
        }
    }

    /**
     * Sets the grid lines of the data area.
     */
    private final void applyColumnLines(CrossTabGridLineFormat[] crossTabGridLineFormat) {
        GridCell[][] grid = this.cells;

        int leftMostColumn = grid[0][0].columnSpan; // offset to the first data column
        int topMostRow = grid[0][0].rowSpan; // offset to the first data row

        int cellLineType = createVerticalLine(crossTabGridLineFormat[12]).getLeftLineStyle();

        int grandTotalLineType = 0;
        if (crossTabGridLineFormat.length > 16) {
            grandTotalLineType = createVerticalLine(crossTabGridLineFormat[16]).getLeftLineStyle();
        }

        int lastColumn = linkSections();
        int i;
        for (i = topMostRow; i < prepareAndFetchData2(); i++) {
            for (int j = leftMostColumn; j < lastColumn; j++) {
                GridCell tmpCell = grid[i][j];

                if (j != leftMostColumn) {
                    // The last data column gets format 16 only when cell lines have no style, the
                    // format array has more than 16 entries, and the row grand totals are shown
                    // and not moved left.
                    if (cellLineType == 0 && grandTotalLineType != 0 && j == lastColumn - 1 && !crossTab.evalSuppressRowGrandTotals(this) && !translateTexts()) {
                        setVerticalLine(tmpCell, crossTabGridLineFormat[16]);
                    } else {
                        setVerticalLine(tmpCell, crossTabGridLineFormat[12]);
                    }
                }

                if (i != topMostRow) {
                    setHorizontalLine(tmpCell, crossTabGridLineFormat[13]);
                }
            }
        }

        i--;

        // the bottom line
        int j;
        for (j = leftMostColumn; j < linkSections(); j++) {
            setHorizontalLine(grid[i + 1][j], crossTabGridLineFormat[14]);
        }

        j--;

        // draw a solid line if the line style is none
        if (grid[i + 1][leftMostColumn].bottomBorder.topLineStyle == 0 && crossTab.getCrossTabGridLineFormat()[3].style != 0) {
            for (int k = leftMostColumn; k < linkSections(); k++) {
                GridCell tmpCell = grid[i + 1][k];
                tmpCell.bottomBorder.topLineStyle = 1; // solid line

                if (crossTab.evaluateBackColor(this) > -1) {
                    tmpCell.bottomBorder.setForeColor(crossTab.evaluateBackColor(this));
                } else {
                    tmpCell.bottomBorder.setForeColor(0x00ffffff);
                }
            }
        }

        // the right line
        for (int k = topMostRow; k < prepareAndFetchData2(); k++) {
            setVerticalLine(grid[k][j + 1], crossTabGridLineFormat[15]);
        }

        // draw a solid line if the line style is none
        if (grid[topMostRow][j + 1].topBorder.leftLineStyle == 0 && crossTab.getCrossTabGridLineFormat()[11].style != 0) {
            for (int k = topMostRow; k < prepareAndFetchData2(); k++) {
                GridCell tmpCell = grid[k][j + 1];
                tmpCell.topBorder.leftLineStyle = 1; // solid line

                if (crossTab.evaluateBackColor(this) > -1) {
                    tmpCell.topBorder.setForeColor(crossTab.evaluateBackColor(this));
                } else {
                    tmpCell.topBorder.setForeColor(0x00ffffff);
                }
            }
        }
    }

    /**
     * Adds the line cells to the grid and sets the grid lines if the grid is
     * shown.
     */
    private final void removeLastLineElement() {
        CrossTabGridLineFormat[] crossTabGridLineFormat = crossTab.getCrossTabGridLineFormat();
        // The line row and column are added even when no grid is shown; only the line formats
        // depend on getShowGrid.
        computeRenderMode();
        if (!crossTab.getShowGrid()) {
            return;
        }
        applyRowLabelLines(crossTabGridLineFormat);
        applyRowLines(crossTabGridLineFormat);
        applyColumnLines(crossTabGridLineFormat);
    }

    /**
     * Sets the grid lines of the row label area.
     */
    private final void applyRowLabelLines(CrossTabGridLineFormat[] crossTabGridLineFormat) {
        GridCell[][] grid = this.cells;
        int topMostRow = grid[0][0].rowSpan; // offset to the first row label

        // the line above the row labels
        for (int col = 0; col < restoreSavedState(); col++) {
            setHorizontalLine(grid[topMostRow][col], crossTabGridLineFormat[2]);
        }

        // the inner horizontals of the row labels
        int row;
        for (row = topMostRow + 1; row < prepareAndFetchData2(); row++) {
            for (int col = 0; col < restoreSavedState(); col++) {
                GridCell tmpCell = grid[row][col];
                GridCell master = tmpCell.getMaster();
                GridCell leftMaster = null;
                if (col - 1 >= 0) {
                    leftMaster = grid[row][col - 1].getMaster();
                }
                if (master == tmpCell || leftMaster != null && leftMaster == master) {
                    setHorizontalLine(tmpCell, crossTabGridLineFormat[1]);
                }
            }
        }

        row--;

        // the line below the row labels
        for (int col = 0; col < restoreSavedState(); col++) {
            setHorizontalLine(grid[row + 1][col], crossTabGridLineFormat[3]);
        }

        // draw a solid line if the line style is none
        if (grid[row + 1][0].bottomBorder.topLineStyle == 0 && crossTab.getCrossTabGridLineFormat()[14].style != 0) {
            for (int col = 0; col < restoreSavedState(); col++) {
                GridCell tmpCell = grid[row + 1][col];
                tmpCell.bottomBorder.topLineStyle = 1; // solid line

                if (crossTab.evaluateBackColor(this) > -1) {
                    tmpCell.bottomBorder.setForeColor(crossTab.evaluateBackColor(this));
                } else {
                    tmpCell.bottomBorder.setForeColor(0x00ffffff);
                }
            }
        }

        // the line left of the row labels
        for (int r = topMostRow; r < prepareAndFetchData2(); r++) {
            setVerticalLine(grid[r][0], crossTabGridLineFormat[4]);
        }

        // the inner verticals of the row labels
        int col;
        for (col = 1; col < restoreSavedState() - 1; col++) {
            for (int r = topMostRow; r < prepareAndFetchData2(); r++) {
                GridCell tmpCell = grid[r][col];
                GridCell master = tmpCell.getMaster();
                if (master.type == 204 || tmpCell.type == 202) {
                    setVerticalLine(tmpCell, crossTabGridLineFormat[0]);
                }
            }
        }

        // the line right of the row labels
        for (int r = topMostRow; r < prepareAndFetchData2(); r++) {
            GridCell tmpCell = grid[r][col];
            setVerticalLine(tmpCell, crossTabGridLineFormat[5]);
            if (tmpCell.topBorder.leftLineStyle == 0 && crossTab.getCrossTabGridLineFormat()[10].style != 0) {
                tmpCell.topBorder.leftLineStyle = 1; // solid line
                if (crossTab.evaluateBackColor(this) > -1) {
                    tmpCell.topBorder.setForeColor(crossTab.evaluateBackColor(this));
                } else {
                    tmpCell.topBorder.setForeColor(0x00ffffff);
                }
            }
        }
    }

    /**
     * Creates a vertical line with the given format.
     * 
     * @param format the line format
     * @return the line
     */
    private final Line createVerticalLine(CrossTabGridLineFormat format) {
        Section section = crossTab.section;
        Line line = new Line(this, section);
        line.setForeColor(format.color);
        line.leftLineStyle = format.style;
        line.lineStyle = format.style;
        line.setLineWidth(format.width);
        return line;
    }

    /**
     * Creates a horizontal line with the given format.
     * 
     * @param format the line format
     * @return the line
     */
    private final Line createHorizontalLine(CrossTabGridLineFormat format) {
        Section section = crossTab.section;
        Line line = new Line(this, section);
        line.setForeColor(format.color);
        line.topLineStyle = format.style;
        line.lineStyle = format.style;
        line.setLineWidth(format.width);
        return line;
    }

    /**
     * Sets the vertical line of a cell.
     * 
     * @param elem   the cell to operate upon
     * @param format the line format
     */
    private final void setVerticalLine(GridCell elem, CrossTabGridLineFormat format) {
        // Vertical lines are kept in topBorder and horizontal lines in bottomBorder. setRowHeight,
        // setColumnWidth and renderGrid rely on this.
        elem.topBorder = createVerticalLine(format);
    }

    /**
     * Sets the horizontal line of a cell.
     * 
     * @param elem   the cell to operate upon
     * @param format the line format
     */
    private final void setHorizontalLine(GridCell elem, CrossTabGridLineFormat format) {
        elem.bottomBorder = createHorizontalLine(format);
    }

    /**
     * Creates the grid if it does not exist yet.
     */
    private final void getSubreportArea() {
        if (cells == null) {
            // The grid is allocated by the first cell added; buildGrid sets cells to null first,
            // so every build gets a new array. Example: 3 row levels, 2 column label rows and
            // grand totals shown give 3 + 2 - 1 = 4 rows, plus one row for the lines.
            gridRows = rowLevelCount + countRows(crossTab) - (crossTab.evalSuppressColumnGrandTotals(this) ? 2 : 1);
            gridCols = columnLevelCount + countColumns(crossTab) - (crossTab.evalSuppressRowGrandTotals(this) ? 1 : 0);

            // one more row and column for the line cells
            cells = new GridCell[gridRows + 1][gridCols + 1];
        }
    }

    /**
     * Adds a text cell to the grid.
     * 
     * @param elem     the text
     * @param x        the cell width
     * @param y        the cell height
     * @param row      the row index
     * @param col      the column index
     * @param span     the column span
     * @param newColor the background color of the cell
     */
    private final void addTextCell(Text elem, int x, int y, int row, int col, int span, int newColor) {
        getSubreportArea();
        TableCell cell = new TableCell(this);
        cell.setBackColor(newColor);

        cell.level = 2;
        cell.initCell(elem, x, y, col, row, 1, span);
    }

    /**
     * Adds a text cell to the grid.
     * 
     * @param elem     the text
     * @param x        the cell width
     * @param y        the cell height
     * @param row      the row index
     * @param col      the column index
     * @param span     the row span
     * @param newColor the background color of the cell
     * @param level    the level of the cell
     */
    private final void addTextCellAtLevel(Text elem, int x, int y, int row, int col, int span, int newColor, int level) {
        getSubreportArea();
        TableCell cell = new TableCell(this);
        cell.setBackColor(newColor);

        cell.level = level;
        cell.initCell(elem, x, y, col, row, span, 1);
    }

    /**
     * Adds a text cell to the grid that spans down to the data rows.
     * 
     * @param elem     the text
     * @param x        the cell width
     * @param y        the cell height
     * @param row      the row index
     * @param col      the column index
     * @param newColor the background color of the cell
     */
    private final void addLabelCell(Text elem, int x, int y, int row, int col, int newColor) {
        getSubreportArea();
        int repeatDepth = countRows(crossTab) - row - 1;

        TableCell cell = new TableCell(this);
        cell.setBackColor(newColor);

        cell.level = 1;
        cell.initCell(elem, x, y, col, row, 1, repeatDepth);
    }

    /**
     * Lets the crosstab compute its grid offsets.
     */
    private final void resetCrossTab() {
        crossTab.computeGridOffsets();
    }

    /**
     * Renders a crosstab that has no cells.
     * 
     * @param crossTab      the empty crossTab to be rendered
     * @param pendingBuffer the writer
     * @return how much vertical space this crossTab occupies in the document
     */
    private int layoutEmptyCrossTab(CrossTab crossTab, ByteWriter pendingBuffer) {
        beginElement(crossTab.xPosition, crossTab.yPosition, crossTab.width, crossTab.height, crossTab, pendingBuffer);
        calcSummaryFields();
        endElement(crossTab.xPosition, crossTab.yPosition, crossTab.width, crossTab.height, crossTab, pendingBuffer);
        return crossTab.height;
    }

    /**
     * Renders the cross tab, building its content first if necessary.
     * 
     * @param crossTab the cross tab
     * @param imageId  not used
     * @return how much vertical space this crossTab occupies in the document
     */
    int renderCrossTab(CrossTab crossTab, int imageId) {
        // A custom layout always rebuilds the grid.
        if (crossTab.hasCustomLayout) {
            cachedGrids = null;
        }

        int[] index = new int[1];
        index[0] = subreportId;

        assignLayoutIndexes(crossTab, index);

        if (cachedGrids == null || (crossTabCount > 1 && crossTab.pendingSpan == 0 && crossTab.initialized)) {
            if (crossTabCount > 1 && cachedGrids != null) {
                crossTab.pendingSpan = crossTabIndex - 1;
            }

            rowLevels = crossTab.spareCellList;
            columnLevels = crossTab.cachedRowLines;
            cellList = crossTab.cachedColumnLines;

            new CrossTabBuilder(this).build(crossTab, (int[][]) null);

            rowLevelCount = rowValues.length + 1;
            columnLevelCount = detailRowCount;

            // check if all the cells are empty
            int emptyCount = 1;
            // Every entry other than "<>", null included, marks the crosstab as not empty. Only a
            // crosstab of all "<>" entries goes to layoutEmptyCrossTab, which renders it without a
            // grid.
            for (int i = 0; i < cellList.size(); i++) {
                Object tmpVal;
                if ((tmpVal = cellList.get(i)) == null || tmpVal != null && !tmpVal.equals("<>")) {
                    emptyCount = 0;
                }
            }

            if (emptyCount != 0) {
                return layoutEmptyCrossTab(crossTab, pendingBuffer);
            }
        }

        return layoutCrossTab(crossTab, pendingBuffer);
    }

    /**
     * Render a cell.
     * 
     * @param elem          the cell to render
     * @param x             the width to draw
     * @param yPosition     the height to draw
     * @param columnElem    the column index of the cell
     * @param pendingBuffer the writer
     */
    private final void renderCell(GridCell elem, int x, int yPosition, int columnElem, ByteWriter pendingBuffer) {
        elem.inCrossTab = true;

        // Empty marker cells draw no background. Types 203, 205 and 206 render nothing else.
        if (elem.type != 206) {
            drawCellBackground(elem.xPosition, elem.yPosition, x, yPosition, elem);
        }

        switch (elem.type) {
            case 201: {
                CrossTabSubCell subCell = (CrossTabSubCell) elem; // the data cell

                FieldElement[] fieldElements = subCell.rowFields;
                // The first field starts below the top margin and the cell border. Each next field
                // starts below the previous one plus getIndex().
                int yOffset = fieldElements[0].yPosition = elem.yPosition + crossTab.getMarginY() + elem.getRightBorderWidth2();

                for (int row = 0; row < fieldElements.length; row++) {
                    int y = yOffset + subCell.getIndex();

                    FieldElement localField = fieldElements[row];
                    localField.setSuppressIfDuplicated(false);
                    localField.setSuppressIfDuplicatedFormula(null);

                    int margin = elem.getLeftBorderWidth();
                    int marginWidth2 = elem.getLeftBorderWidth() + elem.getRightBorderWidth();

                    // When cell margins are hidden, the column's measured border width replaces
                    // the cell's own and is split evenly between both sides.
                    if (!crossTab.getShowCellMargins() && columnMargins[columnElem] != 0) {
                        margin = (marginWidth2 = columnMargins[columnElem]) / 2;
                    }

                    localField.yPosition = y;
                    localField.xPosition = elem.xPosition + crossTab.getMarginX() + elem.getLeftBorderWidth2() + margin;
                    localField.width = elem.getWidth() - 2 * (crossTab.getMarginX() + elem.getLeftBorderWidth2()) - marginWidth2;

                    // a single field gets the full cell height
                    if (fieldElements.length == 1) {
                        // A single field fills the cell height minus the margins, the borders and
                        // spanIndex. It is placed spanIndex below the top instead of getIndex().
                        localField.height = subCell.getHeight() - 2 * (crossTab.getMarginY() + elem.getRightBorderWidth2()) - subCell.spanIndex - subCell.getBottomBorderWidth();
                        localField.yPosition -= subCell.getIndex();
                        localField.yPosition += subCell.spanIndex;
                    }

                    localField.inCrossTab = true;
                    yOffset = y + (subCell.getIndex() + localField.height);

                    adjustCellPadding(localField);

                    if (!localField.evaluateSuppress(this)) {
                        renderFieldElement(localField, localField.height);
                    }
                }
                break;
            }

            case 202: { // a text element
                Text text = ((TableCell) elem).prepareText();
                text.inCrossTab = true;

                if (!text.evaluateSuppress(this)) {
                    int y = text.yPosition;
                    int h = text.height;

                    int pad1 = ((TableCell) elem).getTopBorderWidth();
                    int pad2 = ((TableCell) elem).getBottomBorderWidth();

                    int delta = Math.min(pad1, pad2);
                    int diff = 0;

                    if (pad2 < delta) {
                        diff = 0 + (delta - pad2);
                    }
                    if (pad1 < delta) {
                        text.yPosition += delta - pad1;
                        diff += delta - pad1;
                    }
                    text.height -= diff;

                    adjustCellPadding(text);
                    renderText(text, text.height);

                    // Position and height are put back after rendering, so later renders start
                    // from the same values.
                    text.yPosition = y;
                    text.height = h;
                    return;
                }
                break;
            }

            case 203:
                return;

            case 204: {
                FieldElement element = ((CrossTabFieldCell) elem).layout();
                element.inCrossTab = true;

                if (!element.evaluateSuppress(this)) {
                    int y = element.yPosition;
                    int h = element.height;

                    // Label fields lose rowPadding in height, half above and half below;
                    // ensureDefaultFont adds this padding to the column label rows.
                    element.yPosition += rowPadding / 2;
                    element.height -= rowPadding;

                    adjustCellPadding(element);
                    renderFieldElement(element, element.height);

                    element.yPosition = y;
                    element.height = h;
                }

                break;
            }

            case 205: // the inner part of a spanned cell
                return;

            case 206: // an empty marker cell
                return;

            default:
                break;
        }
    }

    /**
     * Adjust the position and size of an element to its lines and shadow.
     * 
     * @param localField the element
     */
    private void adjustCellPadding(Element localField) {
        if (localField.evalLeftLineStyle(this) != 0) {
            localField.xPosition += 35;
            localField.width -= 20;
        }
        if (localField.evalTopLineStyle(this) != 0) {
            localField.yPosition += 20;
            localField.height -= 20;
        }
        if (localField.evalRightLineStyle(this) != 0) {
            localField.width -= 20;
        }
        if (localField.evalRightLineStyle(this) == 0 && localField.evalDropShadow(this)) {
            localField.width -= 15;
        }
        if (localField.evalBottomLineStyle(this) != 0) {
            localField.height -= 20;
        }
        if (localField.evalBottomLineStyle(this) == 0 && localField.evalDropShadow(this)) {
            localField.height -= 15;
        }
    }

    /**
     * Return the maximum sum of the top and bottom border widths of the
     * elements.
     * 
     * @param elem the elements.
     * @return the maximum, or -1 for no elements
     */
    private static int maxElementBottom(Element[] elem) {
        int maxh = -1;
        for (int n = 0; n < elem.length; n++) {
            maxh = Math.max(maxh, elem[n].getBottomBorderWidth() + elem[n].getTopBorderWidth());
        }
        return maxh;
    }

    /**
     * Gives all data cells of a row the same field spacing, for cells with
     * more than one field.
     */
    private final void equalizeCellHeights() {
        for (int y = countRows(crossTab) - 1; y < prepareAndFetchData2(); y++) {
            int stuffWeight = -1;

            for (int x = countColumns(crossTab) - 1; x < linkSections(); x++) {
                CrossTabSubCell elem = (CrossTabSubCell) cells[y][x];
                // All data cells of a row get the largest top-plus-bottom border sum among the
                // row's fields.
                stuffWeight = Math.max(maxElementBottom(elem.rowFields), stuffWeight);
            }

            for (int x = countColumns(crossTab) - 1; x < linkSections(); x++) {
                CrossTabSubCell elem = (CrossTabSubCell) cells[y][x];
                elem.setIndex2(stuffWeight);
            }
        }
    }

    /**
     * Gives all data cells of a row the same field spacing, for cells with a
     * single field.
     */
    private final void equalizeFieldHeights() {
        for (int y = countRows(crossTab) - 1; y < prepareAndFetchData2(); y++) {
            int realCellBoundary[] = {-1, -1};

            for (int x = countColumns(crossTab) - 1; x < linkSections(); x++) {
                CrossTabSubCell elem = (CrossTabSubCell) cells[y][x];

                if (elem.rowFields[0] != null) {
                    realCellBoundary[0] = Math.max(realCellBoundary[0], elem.rowFields[0].getTopBorderWidth());
                    realCellBoundary[1] = Math.max(realCellBoundary[1], elem.rowFields[0].getBottomBorderWidth());
                }
            }

            // Rows where no cell has a first field are left unchanged.
            if (realCellBoundary[0] == -1 || realCellBoundary[1] == -1) {
                continue;
            }

            int stuffWeight = realCellBoundary[0] + realCellBoundary[1];

            for (int x = countColumns(crossTab) - 1; x < linkSections(); x++) {
                CrossTabSubCell elem = (CrossTabSubCell) cells[y][x];
                elem.setIndex2(stuffWeight);
                // spanIndex is the top border, which renderCell uses to place single fields.
                elem.spanIndex = realCellBoundary[0];
            }
        }
    }

    /**
     * Renders the cells of a block and joins the cell borders into lines
     * that are drawn afterwards.
     * 
     * @param grid the grid
     * @param h1   the writer
     */
    void renderGrid(GridCell[][] grid, ByteWriter h1) {
        ObjectList verticalLines = new ObjectList();
        ObjectList horizontalLines = new ObjectList();
        ObjectList borderLines = new ObjectList();

        // Rows above columnLabelRow are column label rows. rowLabelColumn is the last row label
        // column, or 0 when the block does not start with the upper-left back cell.
        int columnLabelRow = canUseReserve() - 1;
        int rowLabelColumn = restoreSavedState() - 1;

        if (!(grid[0][0] instanceof CrossTabBackCell)) {
            rowLabelColumn = 0;
        }

        // This is the outer size of the block including the closing line. Cells that reach this
        // edge keep their plain size.
        int remainingHeight = grid[grid.length - 1][0].yPosition - grid[0][0].yPosition;

        if (grid[grid.length - 1][0].bottomBorder != null) {
            remainingHeight += grid[grid.length - 1][0].bottomBorder.getLineWidth();
        }

        int remainingWidth = grid[0][grid[0].length - 1].xPosition - grid[0][0].xPosition;
        if (grid[0][grid[0].length - 1].topBorder != null) {
            remainingWidth += grid[0][grid[0].length - 1].topBorder.getLineWidth();
        }

        Line line1 = null;

        // render the cells column by column and join the vertical lines
        for (int h = 0; h < grid[0].length; h++) {
            // For the vertical lines, each column is walked top to bottom. The left lines of
            // consecutive cells are joined into one Line by adding heights, and a new piece starts
            // at the column label row.
            Line line2 = null;
            for (int v = 0; v < grid.length; v++) {
                int git = grid[v][h].getWidth();
                int vit = grid[v][h].getHeight();

                // the last cells are not enlarged
                if (grid[v][h].xPosition + git >= remainingWidth) {
                    git = grid[v][h].width;
                }
                if (grid[v][h].yPosition + vit >= remainingHeight) {
                    vit = grid[v][h].height;
                }

                if (grid[v][h].topBorder != null) {
                    // Above the column label row, a text cell ends its piece at once, and spanned
                    // cells are skipped without rendering.
                    if (v < columnLabelRow) {
                        if (grid[v][h] instanceof SpannedCell) {
                            continue;
                        }
                        if (grid[v][h] instanceof TableCell) {
                            if (line2 == null) {
                                line2 = (Line) grid[v][h].topBorder.clone();
                            } else {
                                line2.height += grid[v][h].topBorder.height;
                            }
                            line2.height += 15;
                            // Pieces in the last row label column go to borderLines, which are
                            // drawn last.
                            if (h == rowLabelColumn) {
                                borderLines.add(line2);
                            } else {
                                verticalLines.add(line2);
                            }
                            line2 = null;
                            renderCell(grid[v][h], git, vit, h, h1);
                            continue;
                        }
                    }
                    if (line2 == null) {
                        line2 = (Line) grid[v][h].topBorder.clone();
                    } else if (v == columnLabelRow) {
                        line2.height += 15;
                        if (h == rowLabelColumn) {
                            borderLines.add(line2);
                        } else {
                            verticalLines.add(line2);
                        }
                        line2 = (Line) grid[v][h].topBorder.clone();
                    } else {
                        line2.height += grid[v][h].topBorder.height;
                    }
                } else if (line2 != null) {
                    // A cell without a left line ends the current piece. In the row label area,
                    // pieces between the outer label columns are inner lines; all other pieces are
                    // border lines.
                    if (v < columnLabelRow) {
                        line2.height += 15;
                    }
                    if (h <= rowLabelColumn) {
                        if (grid[v][h] instanceof SpannedCell && !(grid[v][h].getSpanOwner() instanceof TableCell)) {
                            continue;
                        }
                        if (h != 0 && h != rowLabelColumn) {
                            verticalLines.add(line2);
                        } else {
                            borderLines.add(line2);
                        }
                    } else {
                        borderLines.add(line2);
                    }
                    line2 = null;
                }
                renderCell(grid[v][h], git, vit, h, h1);

                // the description is drawn in the upper left corner
                if (v == columnLabelRow && rowLabelColumn > 0 && h == rowLabelColumn) {
                    // The description is drawn once per block, when the walk reaches the first
                    // body row of the last row label column. It uses the size of the full grid's
                    // upper-left cell, not the block's.
                    renderDescription(grid[0][0].xPosition + currentSection.getX(), grid[0][0].yPosition + currentSection.getY(), cells[0][0].getWidth(), cells[0][0].getHeight());
                }
            }

            // A piece still open at the bottom of a column is a border line.
            if (line2 != null) {
                borderLines.add(line2);
            }
        }

        // join the horizontal lines row by row
        for (int j = 0; j < grid.length; j++) {
            // For the horizontal lines, the bottom lines along each row are joined and split at
            // the row label column. Pieces in the column label row or in the last row go to
            // borderLines.
            line1 = null;

            for (int i = 0; i < grid[0].length; i++) {
                if (grid[j][i].bottomBorder != null) {
                    if (line1 == null) {
                        line1 = (Line) grid[j][i].bottomBorder.clone();
                    } else if (i == rowLabelColumn) {
                        line1.width += 15;

                        if (j == grid.length - 1) {
                            borderLines.add(line1);
                        } else {
                            horizontalLines.add(line1);
                        }

                        line1 = (Line) grid[j][i].bottomBorder.clone();
                    } else if (!(grid[j][i] instanceof SpannedCell)) {
                        // Spanned cells do not lengthen the line, because the owner's bottom line
                        // width already covers the span.
                        line1.width += grid[j][i].bottomBorder.width;
                    }
                } else if (line1 != null) {
                    if (j != columnLabelRow && j != grid.length - 1) {
                        horizontalLines.add(line1);
                    } else {
                        borderLines.add(line1);
                    }

                    line1 = null;
                }
            }

            if (line1 != null) {
                if (j == columnLabelRow) {
                    borderLines.add(line1);
                } else {
                    horizontalLines.add(line1);
                }

                line1 = null;
            }
        }

        if (line1 != null) {
            borderLines.add(line1);
        }

        // The order matters: inner vertical lines, then inner horizontal lines, then border lines,
        // so the border lines are painted over the others.
        for (int i = 0; i < verticalLines.size(); i++) {
            addGridLine((Line) verticalLines.get(i));
        }

        for (int i = 0; i < horizontalLines.size(); i++) {
            addGridLine((Line) horizontalLines.get(i));
        }

        for (int i = 0; i < borderLines.size(); i++) {
            addGridLine((Line) borderLines.get(i));
        }
    }

    /**
     * Paint the elements of the cross tab description section that lie
     * within the given size.
     * 
     * @param x the left position
     * @param y the top position
     * @param w the width
     * @param h the height
     */
    private final void renderDescription(int x, int y, int w, int h) {
        // currentY and columnOffset are set to the given corner so element positions count from
        // there, and both are restored afterwards.
        int oldY = currentY;
        int oldX = columnOffset;

        columnOffset = x;
        currentY = y;

        Element[] elements = crossTab.getDescriptionSection().getElements();

        for (int size = 0; size < elements.length; size++) {
            Element desc = elements[size];
            desc.setCanGrow(false);
            // canGrow is switched off for every element. Elements that start outside the given
            // width or height are skipped.
            if (desc.getX() <= w && desc.getY() <= h) {
                switch (desc.type) {
                    case 35: { // the text
                        Text text = (Text) desc;
                        // A text without paragraphs gets an empty one before rendering.
                        if (text.paragraphs.length == 0) {
                            text.addParagraph().addTextPart("");
                        }

                        renderText(text, h);
                        break;
                    }

                    case 36: // the field
                        renderFieldElement((FieldElement) desc, h - desc.yPosition);
                        break;

                    case 37:
                    case 38: {
                        AbstractLineElement line = (AbstractLineElement) desc;
                        if (line.type == 37) {
                            renderLine(y, (Line) desc);
                            break;
                        }
                        renderLineElement(y, line);
                        break;
                    }

                    case 46:
                        renderPicture((Picture) desc);
                        break;

                    case 48:
                        renderDatabasePicture((DatabasePicture) desc);
                        break;

                    case 68:
                        drawBean((JavaBean) desc);
                        break;

                    default:
                        break;
                }
            }
        }

        currentY = oldY;
        columnOffset = oldX;
    }

    /**
     * Draws a grid line.
     * 
     * @param line the line to render
     */
    private final void addGridLine(Line line) {
        if (line == null) {
            return;
        }

        LineElement l = new LineElement(this);
        l.foreColor = line.foreColor;
        l.leftLineStyle = line.leftLineStyle;
        l.topLineStyle = line.topLineStyle;
        l.shadowOffset = line.shadowOffset;
        // Line positions are relative to the section, so the section's y is added.
        int tmp = crossTab.section.yPosition;

        drawElement(line.xPosition, line.yPosition + tmp, line.xPosition + line.width, line.yPosition + line.height + tmp, l);
    }
}
