/*
 * Builds a cross tab's cell grid from the populated group values and cell entries, turns cell
 * sizes into row and column offsets, splits the grid into page-sized grids, and renders one page
 * per call. layoutCrossTab is the entry point. When no pages are pending it binds the cross tab's
 * lists, runs CrossTabPopulator, and takes renderSimpleCrossTab when every cell entry is "<>".
 * Otherwise renderCrossTab builds the layout on its first call and advances
 * crossTab.lastColumnIndex after each page. buildLayout runs a fixed chain: header labels, cell
 * values, compaction, span merging, positions, field alignment, empty-cell removal, grid lines,
 * total moving, offsets, sizing, placement, then pagination. Each step reads the grid, counters
 * and offsets that the earlier steps leave in the instance fields.
 */
package com.inet.report;

import com.inet.lib.list.IntArrayList;
import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.report.renderer.BorderUtil;
import com.inet.report.util.BinaryWriter;

/**
 * Lays out cross tabs as grids of cells, splits them into pages and renders them.
 */
public abstract class ExportRenderer extends ReportRenderer {

    /**
     * Number of data rows plus one, set in layoutCrossTab from rowValues after population;
     * ensureGrid, fillCellValues and addHeaderLabels use it as the row count.
     */
    private transient int rowCount;
    /**
     * Set to labelDepth after population; ensureGrid, fillCellValues and addHeaderLabels use it as
     * the number of value columns.
     */
    private transient int columnCount;
    /**
     * Read after population: fillCellValues steps through cellData in strides of (labelDepth + 1)
     * times the field count per cell, and layoutCrossTab copies it into columnCount.
     */
    transient int labelDepth;
    /**
     * Row group values, read at index grid row minus one when a row label is built; its length
     * plus one gives rowCount.
     */
    transient Object[] rowValues;
    /**
     * Column group values, read at the column position minus one when a column label is built.
     */
    transient Object[] columnValues;
    /**
     * One Integer flag per data row, bound to crossTab.columnBuffer in layoutCrossTab; a value
     * above 9 is divided by 10 to give a group level, smaller values are the level directly.
     */
    transient ObjectList rowFlags;
    /**
     * One flag per data column in the same encoding as rowFlags, bound to crossTab.rowIndexes.
     */
    transient IntList columnFlags;
    /**
     * Cell entries bound to crossTab.footerList and read row by row; an entry equal to "<>" is
     * skipped, and when all entries are that string the simple rendering path is taken.
     */
    transient ObjectList cellData;
    /**
     * The cross tab being laid out; buildLayout sets it, and the later steps read their formats
     * and flags from here.
     */
    transient CrossTab crossTab;

    /**
     * Used rows and columns of grid: -1 until ensureGrid sizes them, each grown by one in
     * extendGrid and reduced by compactGrid, removeRow and removeColumn.
     */
    transient int gridRows = -1;
    transient int gridCols = -1;
    /**
     * Extent of the unpaged layout from computeOffsets, measured from crossTab.y and crossTab.x.
     */
    transient int totalHeight;
    transient int totalWidth;

    /**
     * Cells indexed [row][column]; rows past the used area may be null, and a cell spanning
     * several slots has CrossTabLinkElement cells in its other slots pointing to it.
     */
    transient CellBase[][] grid;
    /**
     * One grid per page in page order; null means the next renderCrossTab call must rebuild the
     * layout.
     */
    private transient ObjectList gridPages;
    /**
     * Column boundary x positions, one more than the column count, so column c runs from
     * colOffsets[c] to colOffsets[c + 1]; while a page renders it holds that page's offsets.
     */
    transient int[] colOffsets;
    /**
     * Column offsets per page, parallel to gridPages; rowOffsetPages does the same for rows.
     */
    private transient IntArrayList colOffsetPages;
    /**
     * Row whose cells supply column widths in computeOffsets and column x positions in
     * paginateGrid.
     */
    private transient int headerRowIndex;
    /**
     * Row boundary y positions, built like colOffsets from row heights.
     */
    transient int[] rowOffsets;
    private transient IntArrayList rowOffsetPages;
    /**
     * Column whose cells supply row heights in computeOffsets and row y positions in paginateGrid.
     */
    private transient int headerColIndex;
    /**
     * True from the point in buildLayout after empty cells are removed until renderCrossTab has
     * drawn the last page.
     */
    private boolean layoutDone;
    /**
     * Largest left plus right offset found in each column; renderCell uses it in place of a merged
     * cell's own offsets when cell margins are hidden.
     */
    private int[] colPadding;
    /**
     * Largest top plus bottom offset found in each row, from which rowPaddingMax is derived.
     */
    private int[] rowPadding;

    /**
     * Create a new ExportRenderer.
     *
     * @param parent the parent renderer
     */
    protected ExportRenderer( ReportRenderer parent ) {
        super( parent );
    }

    /**
     * Create a new ExportRenderer.
     */
    protected ExportRenderer() {
        super();
    }

    /**
     * Fills the empty cells above each label with links to it, so that the label spans them.
     */
    private final void mergeSpans() {
        CellBase[][] xs = grid;
        // Only columns 0 to getColumnLabelCount minus 2 are processed, each scanned from the last
        // used row upward.
        for( int column = 0; column < getColumnLabelCount( crossTab ) - 1; column++ ) {
            int row = gridRows - 1;
            while( row > 0 ) {
                // row2 remembers the target's slot; after the climb, row points at the filled slot
                // that stopped it, and the next pass of the outer loop uses that slot as its
                // target.
                int row2 = row;
                // Every empty slot directly above the target becomes a link to it and counts into
                // its span, until a filled slot or row 0 ends the climb.
                CellBase target = xs[row][column];
                int span = 1;
                CrossTabLinkElement target2 = null;
                while( row > 0 ) {
                    row--;
                    if( xs[row][column] != null ) {
                        break;
                    }
                    target2 = new CrossTabLinkElement( this );
                    target2.target = target;
                    target2.column = column;
                    target2.row = row;
                    xs[row][column] = target2;
                    span++;
                }
                // The target then moves to the top of its run and the topmost link takes its old
                // slot, so the span starts at the label. Example: target at row 5, rows 3 and 4
                // empty, row 2 filled gives span 3, the target at row 3 and links at rows 4 and 5;
                // the moved link still records row 3 until assignCellPositions runs.
                target.rowSpan = span;
                if( target2 != null ) {
                    xs[row2][column] = target2;
                    xs[row + 1][column] = target;
                }
            }
        }
    }

    /**
     * Appends a border row and a border column of CrossTabBorderLine cells in the spare row and
     * column that ensureGrid allocated, then counts both into gridRows and gridCols. The border
     * row is allocated when null with the width of row 0, and is filled through column gridCols
     * inclusive, so it also covers the slot below the border column.
     */
    private final void extendGrid() {
        CellBase[][] xs = grid;
        int i = 0;
        if( xs[gridRows] == null ) {
            xs[gridRows] = new CellBase[xs[0].length];
        }
        for( ; i <= gridCols; i++ ) {
            xs[gridRows][i] = new CrossTabBorderLine( this );
        }
        for( int i2 = 0; i2 < gridRows; i2++ ) {
            xs[i2][gridCols] = new CrossTabBorderLine( this );
        }
        gridRows++;
        gridCols++;
    }

    /**
     * Writes each non-null cell's array position back into its row and column fields; a column
     * scan ends at the first null row. Needed after cells move, because mergeSpans leaves a moved
     * link with the row it was created for.
     */
    private final void assignCellPositions( CellBase[][] xs, int i, int i2 ) {
        for( int c = 0; c < i2; c++ ) {
            for( int r = 0; r < i && xs[r] != null; r++ ) {
                CellBase cellBase4 = xs[r][c];
                if( cellBase4 != null ) {
                    cellBase4.column = c;
                    cellBase4.row = r;
                }
            }
        }
    }

    /**
     * Sets a cell's height and keeps its left border line, when it has one, as tall as the cell.
     */
    private final void setCellHeight( CellBase cellBase, int i ) {
        cellBase.height = i;
        if( cellBase.leftBorder != null ) {
            cellBase.leftBorder.height = i;
        }
    }

    /**
     * Sets a cell's width and keeps its top border line, when it has one, as wide as the cell.
     */
    private final void setCellWidth( CellBase cellBase, int i ) {
        cellBase.width = i;
        if( cellBase.topBorder != null ) {
            cellBase.topBorder.width = i;
        }
    }

    /**
     * Dropping the page list makes the next renderCrossTab call rebuild the whole layout through
     * buildLayout.
     */
    void clearLayoutCache() {
        gridPages = null;
    }

    /**
     * Sizes every cell from the offset arrays: iArr holds column boundaries, iArr2 row boundaries,
     * i and i2 the rows and columns to cover. All heights are set first, then the bottom-right
     * cell's left border, then all widths and that cell's top border.
     */
    private final void adjustSizes( CellBase[][] xs, int i, int i2, int[] iArr, int[] iArr2 ) {
        for( int i3 = 0; i3 < i2; i3++ ) {
            for( int i4 = 0; i4 < i && xs[i4] != null; i4++ ) {
                CellBase cellBase = xs[i4][i3];
                // A cell's height is its row's offset difference; a type 205 link in another row
                // than its target also adds that row height to the target. The target sits above
                // its links after mergeSpans, so it is sized first and then grows over its whole
                // span. Example: a target row 300 high with two link rows of 200 each ends at 700.
                setCellHeight( cellBase, iArr2[i4 + 1] - iArr2[i4] );
                CellBase resolveTarget = cellBase.resolveTarget();
                if( cellBase.type == 205 && cellBase.row != resolveTarget.row ) {
                    setCellHeight( resolveTarget, resolveTarget.height + iArr2[i4 + 1] - iArr2[i4] );
                }
            }
        }
        // When grid line format 14 or 3 has a style, the bottom-right cell gets a left border from
        // format 15; if format 15 has no style, that border gets style 1 in the cross tab back
        // color, or 16777215 when the back color is negative.
        if( this.crossTab.getCrossTabGridLineFormat()[14].style != 0 || this.crossTab.getCrossTabGridLineFormat()[3].style != 0 ) {
            setHorizontalLine( xs[i - 1][i2 - 1], this.crossTab.getCrossTabGridLineFormat()[15] );
            if( this.crossTab.getCrossTabGridLineFormat()[15].style == 0 ) {
                xs[i - 1][i2 - 1].leftBorder.setLeftLineStyle( 1 );
                if( BorderUtil.getBackColor( this.crossTab ) > -1 ) {
                    xs[i - 1][i2 - 1].leftBorder.setForeColor( BorderUtil.getBackColor( this.crossTab ) );
                } else {
                    xs[i - 1][i2 - 1].leftBorder.setForeColor( 16777215 );
                }
            }
            // The bottom-right border's height comes from format 14's width, with 10 used when
            // that width is 0.
            xs[i - 1][i2 - 1].leftBorder.height = this.crossTab.getCrossTabGridLineFormat()[14].width;
            if( xs[i - 1][i2 - 1].leftBorder.height == 0 ) {
                xs[i - 1][i2 - 1].leftBorder.height = 10;
            }
        }
        for( int i7 = 0; i7 < i; i7++ ) {
            for( int i8 = 0; i8 < i2 && xs[i7] != null; i8++ ) {
                CellBase cellBase2 = xs[i7][i8];
                setCellWidth( cellBase2, iArr[i8 + 1] - iArr[i8] );
                CellBase resolveTarget2 = cellBase2.resolveTarget();
                // Same accumulation across columns: a link in another column than its target adds
                // its column width to the target.
                if( cellBase2.type == 205 && cellBase2.column != resolveTarget2.column ) {
                    setCellWidth( resolveTarget2, resolveTarget2.width + iArr[i8 + 1] - iArr[i8] );
                }
            }
        }
        // Counterpart of the left-border handling above: triggered by format 11 or 15, built from
        // format 14, filled in the back color when format 14 has no style, and as wide as format
        // 15's width or 10 when that is 0.
        if( this.crossTab.getCrossTabGridLineFormat()[11].style != 0 || this.crossTab.getCrossTabGridLineFormat()[15].style != 0 ) {
            setVerticalLine( xs[i - 1][i2 - 1], this.crossTab.getCrossTabGridLineFormat()[14] );
            if( this.crossTab.getCrossTabGridLineFormat()[14].style == 0 ) {
                xs[i - 1][i2 - 1].topBorder.setLeftLineStyle( 1 );
                if( BorderUtil.getBackColor( this.crossTab ) > -1 ) {
                    xs[i - 1][i2 - 1].topBorder.setForeColor( BorderUtil.getBackColor( this.crossTab ) );
                } else {
                    xs[i - 1][i2 - 1].topBorder.setForeColor( 16777215 );
                }
            }
            xs[i - 1][i2 - 1].topBorder.width = this.crossTab.getCrossTabGridLineFormat()[15].width;
            if( xs[i - 1][i2 - 1].topBorder.width == 0 ) {
                xs[i - 1][i2 - 1].topBorder.width = 10;
            }
        }
    }

    /**
     * Moves a cell and its border lines to a y position; in a CrossTabChart the top border sits
     * half its minHeight lower.
     */
    private final void setCellY( CellBase cellBase, int i ) {
        cellBase.y = i;
        if( cellBase.leftBorder != null ) {
            cellBase.leftBorder.y = i;
        }
        if( cellBase.topBorder != null ) {
            cellBase.topBorder.y = i;
            if( this instanceof CrossTabChart ) {
                cellBase.topBorder.y += cellBase.topBorder.minHeight / 2;
            }
        }
    }

    /**
     * Moves a cell and its border lines to an x position; in a CrossTabChart the left border sits
     * half its minHeight further right.
     */
    private final void setCellX( CellBase cellBase, int i ) {
        cellBase.x = i;
        if( cellBase.leftBorder != null ) {
            cellBase.leftBorder.x = i;
            if( this instanceof CrossTabChart ) {
                cellBase.leftBorder.x += cellBase.leftBorder.minHeight / 2;
            }
        }
        if( cellBase.topBorder != null ) {
            cellBase.topBorder.x = i;
        }
    }

    /**
     * Places every cell at the start offset of its row from iArr2 and of its column from iArr;
     * each pass stops at the first null row, and all y values are set before the x values.
     */
    private final void placeCells( CellBase[][] xs, int i, int i2, int[] iArr, int[] iArr2 ) {
        for( int c = 0; c < i2; c++ ) {
            for( int r = 0; r < i && xs[r] != null; r++ ) {
                setCellY( xs[r][c], iArr2[r] );
            }
        }
        for( int i7 = 0; i7 < i; i7++ ) {
            for( int i8 = 0; i8 < i2 && xs[i7] != null; i8++ ) {
                setCellX( xs[i7][i8], iArr[i8] );
            }
        }
    }

    /**
     * Returns the index of the first row whose column-0 cell has type 206, or of the first null
     * row, limited to gridRows.
     */
    private final int countHeaderRows() {
        CellBase[][] xs = grid;
        int i = 0;
        while( i < gridRows && xs[i] != null && xs[i][0].type != 206 ) {
            i++;
        }
        return i;
    }

    /**
     * Scans row 0 from the right past cells of type 203 or 206 and returns one more than the first
     * column that is neither. Example: gridCols 6 with columns 5 and 4 of those types and column 3
     * not gives 4.
     */
    final int countHeaderColumns() {
        CellBase[][] xs = grid;
        int i = gridCols - 1;
        while( i >= 0 && ( xs[0][i].type == 203 || xs[0][i].type == 206 ) ) {
            i--;
        }
        return i + 1;
    }

    /**
     * Removes column i2 from every non-null row by shifting the columns to its right one place
     * left and filling the freed last slot with grid[0][0]. A slot whose target lies in the same
     * row and spans more than one column stays in place and its target's colSpan drops by one; the
     * second pass then overwrites the slot right of it with the one after.
     */
    private final void removeColumn( int index, int i2 ) {
        CellBase[][] xs = grid;
        for( int row = 0; row < xs.length && xs[row] != null; row++ ) {
            CellBase target = xs[row][i2];
            CellBase resolveTarget = target.resolveTarget();
            if( resolveTarget.row != target.row || resolveTarget.colSpan <= 1 ) {
                xs[row][i2] = xs[row][i2 + 1];
                xs[row][i2].column = i2;
            } else {
                xs[row][i2].resolveTarget().colSpan--;
            }
        }
        for( int row2 = 0; row2 < xs.length && xs[row2] != null; row2++ ) {
            for( int i3 = i2 + 1; i3 < xs[0].length - 1; i3++ ) {
                xs[row2][i3] = xs[row2][i3 + 1];
                if( xs[row2][i3] != null ) {
                    xs[row2][i3].column = i3;
                }
            }
        }
        for( int row3 = 0; row3 < xs.length && xs[row3] != null; row3++ ) {
            xs[row3][xs[0].length - 1] = xs[0][0];
        }
        gridCols--;
    }

    /**
     * Removes row index across the columns before the first column past 0 whose row-0 cell has
     * type 203. Each slot takes the cell below it unless its target lies in the same column and
     * spans several rows, in which case that span shrinks instead. Later rows move up, a row
     * followed by a null row becomes null, and the last array row is cleared.
     */
    private final void removeRow( int index, int i2 ) {
        CellBase[][] xs = grid;
        for( int column = 0; column < xs[0].length && ( column <= 0 || xs[0][column].type != 203 ); column++ ) {
            CellBase target = xs[index][column];
            CellBase resolveTarget = target.resolveTarget();
            if( resolveTarget.column != target.column || resolveTarget.rowSpan <= 1 ) {
                xs[index][column] = xs[index + 1][column];
                xs[index][column].row = index;
            } else {
                xs[index][column].resolveTarget().rowSpan--;
            }
        }
        for( int row = index + 1; row < xs.length - 1; row++ ) {
            if( xs[row + 1] == null ) {
                xs[row] = null;
            } else {
                for( int column2 = 0; column2 < xs[0].length && ( column2 <= 0 || xs[0][column2].type != 203 ); column2++ ) {
                    xs[row][column2] = xs[row + 1][column2];
                    xs[row][column2].row = row;
                }
            }
        }
        xs[xs.length - 1] = null;
        gridRows--;
    }

    private final void removeEmptyCells() {
        CellBase[][] xs = grid;
        CrossTab crossTab_ = this.crossTab;
        // Checks the last label row across the label columns, stopping at a null slot; after a
        // removal column becomes -1 so the scan restarts at 0, because the remaining columns have
        // shifted.
        for( int column = 0; column < getColumnLabelCount( crossTab_ ) && xs[getRowLabelCount( crossTab_ ) - 1][column] != null; column++ ) {
            if( xs[getRowLabelCount( crossTab_ ) - 1][column].suppress ) {
                removeColumn( getRowLabelCount( crossTab_ ) - 1, column );
                column = -1;
            }
        }
        assignCellPositions( this.grid, this.gridRows, this.gridCols );
        // Label rows are then checked in the column at grid[0][0].colSpan, restarting after each
        // removal in the same way.
        int column2 = xs[0][0].colSpan;
        for( int row = 0; row < getRowLabelCount( crossTab_ ) && xs[row] != null; row++ ) {
            if( xs[row][column2].suppress ) {
                removeRow( row, column2 );
                row = -1;
            }
        }
        assignCellPositions( this.grid, this.gridRows, this.gridCols );
    }

    /**
     * Decides whether the total row moves to the top; getRowHeaderStart uses the same test, so
     * column widths are then measured one row lower.
     */
    private final boolean getRowTotalOnTop() {
        return countHeaderRows() > 2 && this.crossTab.isRowTotalOnTop( this ) && !this.crossTab.isSuppressColumnGrandTotals( this );
    }

    /**
     * Decides whether the total column moves to the left; getColumnHeaderStart uses the same test
     * for row heights.
     */
    private final boolean shouldMoveColumnTotal() {
        return countHeaderColumns() > 2 && this.crossTab.isColumnTotalOnLeft( this ) && !this.crossTab.isSuppressRowGrandTotals( this );
    }

    /**
     * Runs after applyGridLines, so gridRows - 1 is the border row and i4 the last data row;
     * likewise i3 is the last data column. The border row and column never move.
     */
    private final void moveTotals() {
        CellBase[][] xs = grid;
        int i = gridRows - 1;
        int i2 = gridCols - 1;
        int i3 = i2 - 1;
        int i4 = i - 1;
        // In every column except the border column, rows from getRowHeaderIndex - 1 to the one
        // above the total shift down by one and the total fills the freed slot. Example:
        // grid[0][0].rowSpan 2 gives getRowHeaderIndex 3, so the total lands in row 2, just below
        // that span.
        if( getRowTotalOnTop() ) {
            for( int column = 0; column < i2; column++ ) {
                CellBase total = xs[i4][column];
                for( int row = i4 - 1; row >= getRowHeaderIndex( this.crossTab ) - 1; row-- ) {
                    xs[row + 1][column] = xs[row][column];
                    xs[row + 1][column].row = row + 1;
                }
                xs[getRowHeaderIndex( this.crossTab ) - 1][column] = total;
                total.row = getRowHeaderIndex( this.crossTab ) - 1;
            }
            // The moved cells carry their own borders, so the top lines are exchanged afterwards
            // between the total and the row that was first before the move.
            swapRowTotalCells();
        }
        // Same move for the total column across every row except the border row, landing in column
        // getColumnHeaderIndex - 1.
        if( shouldMoveColumnTotal() ) {
            for( int i7 = 0; i7 < i; i7++ ) {
                CellBase total2 = xs[i7][i3];
                for( int column2 = i3 - 1; column2 >= getColumnHeaderIndex( this.crossTab ) - 1; column2-- ) {
                    xs[i7][column2 + 1] = xs[i7][column2];
                    xs[i7][column2 + 1].column = column2 + 1;
                }
                xs[i7][getColumnHeaderIndex( this.crossTab ) - 1] = total2;
                total2.column = getColumnHeaderIndex( this.crossTab ) - 1;
            }
            swapColumnTotalCells();
        }
    }

    /**
     * When the grid is shown, trades top borders between the moved total row and the row now below
     * it, each cloned from the other cell's link target; columns whose upper cell has type 206
     * keep theirs.
     */
    private final void swapRowTotalCells() {
        if( !this.crossTab.getShowGrid() ) {
            return;
        }
        for( int column = this.gridCols - 1; column >= 0; column-- ) {
            CellBase cellBase = this.grid[getRowHeaderIndex( this.crossTab ) - 1][column];
            CellBase cellBase2 = this.grid[getRowHeaderIndex( this.crossTab )][column];
            if( cellBase.type != 206 ) {
                Line line = (Line) cellBase.resolveTarget().topBorder.clone();
                cellBase.topBorder = (Line) cellBase2.resolveTarget().topBorder.clone();
                cellBase2.topBorder = line;
            }
        }
    }

    /**
     * When the grid is shown, trades left borders between the moved total column and the column
     * right of it in the same way, skipping null rows and cells of type 206.
     */
    private final void swapColumnTotalCells() {
        if( !this.crossTab.getShowGrid() ) {
            return;
        }
        for( int row = this.gridRows - 1; row >= 0; row-- ) {
            if( this.grid[row] != null ) {
                CellBase cellBase = this.grid[row][getColumnHeaderIndex( this.crossTab ) - 1];
                CellBase cellBase2 = this.grid[row][getColumnHeaderIndex( this.crossTab )];
                if( cellBase.type != 206 ) {
                    Line line = (Line) cellBase.resolveTarget().leftBorder.clone();
                    cellBase.leftBorder = (Line) cellBase2.resolveTarget().leftBorder.clone();
                    cellBase2.leftBorder = line;
                }
            }
        }
    }

    /**
     * Removes empty rows and columns left after labels and values are placed. i3 and i4 are the
     * allocated array sizes, one more than gridRows and gridCols; only the counters shrink, the
     * array keeps its size.
     */
    private final void compactGrid() {
        int i3 = this.gridRows + 1;
        int i4 = this.gridCols + 1;
        int i5 = 0;
        int lastRowIdx = Math.min( getRowLabelCount( this.crossTab ), this.grid.length ) - 1;
        int lastColIdx = Math.min( getColumnLabelCount( this.crossTab ), this.grid[lastRowIdx].length ) - 1;
        // From the last label row down, a row is removed when its slots in the last label column
        // and in the last array column are both null. Its cells before column lastColIdx - 1 move
        // into the row above, later rows shift up with row fields decremented, and i9 stays put so
        // the shifted-in row is checked next; i5 counts removals.
        int i9 = getRowLabelCount( this.crossTab ) - 1;
        while( i9 < i3 && this.grid[i9] != null ) {
            if( this.grid[i9][lastColIdx] != null || this.grid[i9][i4 - 1] != null ) {
                i9++;
            } else {
                for( int i10 = 0; i10 < lastColIdx - 1; i10++ ) {
                    if( this.grid[i9][i10] != null ) {
                        this.grid[i9 - 1][i10] = this.grid[i9][i10];
                        this.grid[i9 - 1][i10].row--;
                    }
                }
                i5++;
                for( int i11 = i9; i11 < i3 - 1; i11++ ) {
                    this.grid[i11] = this.grid[i11 + 1];
                    for( int i12 = 0; i12 < i4; i12++ ) {
                        if( this.grid[i11] != null && this.grid[i11][i12] != null ) {
                            this.grid[i11][i12].row--;
                        }
                    }
                }
                this.grid[i3 - 1] = null;
            }
        }
        // Columns from lastColIdx rightwards are removed when empty in both the last label row and
        // the last remaining row. A link in such a column lowers its target's colSpan, cells shift
        // left with column fields decremented, and row 0's freed last slot receives the one
        // CrossTabCornerCell made here; the scan also stops on reaching that object.
        int i13 = i3 - i5;
        int i14 = i4;
        int i15 = 0;
        CrossTabCornerCell crossTabCornerCell = new CrossTabCornerCell( this );
        int i16 = lastColIdx;
        while( i16 < i14 && this.grid[0][i16] != crossTabCornerCell ) {
            if( this.grid[lastRowIdx][i16] != null || this.grid[i13 - 1][i16] != null ) {
                i16++;
            } else {
                for( int i17 = 0; i17 < i13; i17++ ) {
                    if( this.grid[i17][i16] != null && this.grid[i17][i16].type == 205 ) {
                        ( (CrossTabLinkElement) this.grid[i17][i16] ).target.colSpan--;
                    }
                    for( int i18 = i16; i18 < i14 - 1; i18++ ) {
                        this.grid[i17][i18] = this.grid[i17][i18 + 1];
                        if( this.grid[i17][i18] != null ) {
                            this.grid[i17][i18].column--;
                        }
                    }
                }
                this.grid[0][i14 - 1] = crossTabCornerCell;
                i14--;
            }
        }
        this.gridRows = i13;
        this.gridCols = i14;
    }

    /**
     * Two when row labels are indented, otherwise the number of rows, but at least 2. Example: 4
     * rows without indent give 4, a single row gives 2.
     */
    final int getColumnLabelCount( Element element ) {
        CrossTab crossTab2 = (CrossTab) element;
        return Math.max( !crossTab2.indentRowLabel ? crossTab2.rows.length : 2, 2 );
    }

    /**
     * One past the column span of grid[0][0]; minus one it is the first column right of that span.
     * Example: colSpan 2 gives 3.
     */
    private final int getColumnHeaderIndex( CrossTab crossTab2 ) {
        return this.grid[0][0].colSpan + 1;
    }

    /**
     * One past the row span of grid[0][0]; minus one it is the first row below that span.
     */
    private final int getRowHeaderIndex( CrossTab crossTab2 ) {
        return this.grid[0][0].rowSpan + 1;
    }

    /**
     * The number of columns, but at least 2.
     */
    private final int getRowLabelCount( Element element ) {
        return Math.max( ( (CrossTab) element ).columns.length, 2 );
    }

    /**
     * Splits the grid into pages that fit into the printable area.
     */
    private final void paginateGrid() {
        // Pagination always starts again from the first page, so a positive page index is reset.
        if( this.crossTab.lastColumnIndex > 0 ) {
            this.crossTab.lastColumnIndex = 0;
        }
        // Adding one makes the band limits include the row and column at which the counting
        // stopped.
        int countHeaderRows = countHeaderRows() + 1;
        int countHeaderColumns = countHeaderColumns() + 1;
        CellBase[][] xs = this.grid;
        this.colOffsetPages = new IntArrayList();
        this.rowOffsetPages = new IntArrayList();
        this.gridPages = new ObjectList();
        // Printable width and height of the page; the height also loses the area reserved at the
        // page bottom.
        int paperWidth = ( getReportProperties().getPaperWidth() - getReportProperties().getMarginLeft() ) - getReportProperties().getMarginRight();
        int paperHeight = ( ( ( getReportProperties().getPaperHeight() - getReportProperties().getMarginTop() ) - getReportProperties().getMarginBottom() ) - getBottomAreaHeight() );
        // Subreport offsets are saved and, for a renderer with a nonzero id, zeroed during
        // pagination; they and currentY are restored at the end.
        int i = this.subreportOffsetY;
        int i2 = this.subreportOffsetX;
        if( this.id != 0 ) {
            this.subreportOffsetY = 0;
            this.subreportOffsetX = 0;
        }
        // With repeated row labels, later column pages repeat the columns before
        // getColumnHeaderIndex - 1, capped by the grid width; i3 is their width and i4 the height
        // of the rows before getRowHeaderIndex - 1, which later row pages repeat. Example:
        // rowOffsets starting 0, 300, 550 with getRowHeaderIndex 3 give i4 = 550.
        int repeatRowLabelCount = this.crossTab.getRepeatRowLabels() ? Math.min( getColumnHeaderIndex( this.crossTab ), xs[0].length ) - 1 : 0;
        int i3 = this.colOffsets[repeatRowLabelCount] - this.colOffsets[0];
        int i4 = this.rowOffsets[Math.min( getRowHeaderIndex( this.crossTab ), xs.length ) - 1] - this.rowOffsets[0];
        CellBase[][] cellBaseArr = null;
        int i5 = this.currentY;
        CrossTabGridLineFormat[] crossTabGridLineFormat = this.crossTab.getCrossTabGridLineFormat();
        int i6 = 0;
        // Space kept below the table: format 14's line width when the grid is shown, plus 15, plus
        // the cross tab's bottom offset, plus 60 with a drop shadow. Example: width 20, bottom
        // offset 100 and a shadow give 195.
        if( this.crossTab.getShowGrid() ) {
            i6 = crossTabGridLineFormat[14].width;
        }
        int i7 = i6 + 15;
        int bottomOffset = i7 + this.crossTab.getBottomOffset();
        if( BorderUtil.hasDropShadow( this.crossTab ) ) {
            bottomOffset += 60;
        }
        // layoutDirty starts false and may be set by the wrap check on the first page.
        this.crossTab.layoutDirty = false;
        // i8 counts wrap attempts from 0 to 2, i9 retries after too little space, and i10 and i11
        // are the first and end rows of the current row band.
        int i8 = 0;
        int i9 = 0;
        int i10 = 0;
        int i11 = 0;
        // The outer loop walks bands of rows and the inner loop bands of columns; each inner pass
        // that reaches the page block emits one page grid for rows i10 up to i11 and columns i14
        // up to min, both ends exclusive.
        rowBands: while( i10 < countHeaderRows ) {
            // Bands after the first reserve room for the repeated header rows, and only the first
            // band starts at crossTab.y.
            int i12 = i10 == 0 ? 0 : i4;
            int i13 = this.currentY + this.subreportOffsetY + ( i10 != 0 ? 0 : this.crossTab.y );
            int i14 = 0;
            int i15 = 0;
            while( true ) {
                if( i14 < countHeaderColumns ) {
                    // i16 and i17 are the band's left and top edges, read from the cells in
                    // headerRowIndex and headerColIndex.
                    int i16 = xs[this.headerRowIndex][i14].x;
                    int i17 = xs[i10][this.headerColIndex].y;
                    int i18 = this.currentX + this.subreportOffsetX + ( i14 != 0 ? 0 : this.crossTab.x );
                    int i19 = i14 == 0 ? 0 : i3;
                    int min;
                    // The band grows from two columns until the next boundary would pass the
                    // printable width, then steps back one, so the last column included still ends
                    // inside. Example: start 1000, boundaries at 0, 1500, 3000, 4500 past the band
                    // start and width 5000: index +2 fits at 4000, +3 gives 5500, so min ends at
                    // +2 and the page takes two columns.
                    for( min = Math.min( i14 + 2, countHeaderColumns ); min < countHeaderColumns; min++ ) {
                        if( ( i18 + i19 ) + ( xs[this.headerRowIndex][min].x - i16 ) > paperWidth ) {
                            min--;
                            break;
                        }
                    }
                    // Same growth for rows against the printable height, including the bottom
                    // reserve.
                    for( i11 = Math.min( i10 + 2, countHeaderRows ); i11 < countHeaderRows; i11++ ) {
                        if( ( i13 + i12 ) + ( xs[i11][this.headerColIndex].y - i17 ) + bottomOffset > paperHeight ) {
                            i11--;
                            break;
                        }
                    }
                    page: {
                        // These checks run only for the top-left band; i21 is the height of the
                        // first row after the header rows.
                        if( i14 == 0 && i10 == 0 ) {
                            int i20 = i10 == 0 ? getRowHeaderIndex( this.crossTab ) - 1 : 0;
                            int i21 = 0;
                            if( i10 + i20 + 1 < countHeaderRows ) {
                                i21 = xs[i10 + i20 + 1][this.headerColIndex].y - xs[i10 + i20][this.headerColIndex].y;
                            }
                            // Fewer than two rows fit: the first time currentY is reset to 0 and
                            // the band loop restarts from row 0 through break page; the second
                            // time a warning is logged and pagination ends.
                            if( i11 < i10 + 2 ) {
                                this.currentY = 0;
                                i11 = 0;
                                if( i9 == 0 ) {
                                    i9++;
                                    break page;
                                }
                                BaseUtils.warning( "Could not draw CrossTab: not enought space available." );
                                int i22 = 0;
                                break;
                            }
                            // If the header rows, the first body row and the bottom reserve do not
                            // fit from the current position, currentY is reset to 0 and the loop
                            // moves on to the next column band without emitting a page.
                            if( i13 + i4 + i21 + bottomOffset >= paperHeight ) {
                                this.currentY = 0;
                                i14 = min;
                                continue;
                            }
                            // moreColumnsFollow, an inherited field, records whether the columns
                            // need more than one page.
                            if( min >= countHeaderColumns ) {
                                moreColumnsFollow = false;
                            } else {
                                moreColumnsFollow = true;
                            }
                            // Keep-together: when all columns fit but not all rows do, it tests
                            // whether every row would fit from a page top; if so and there are
                            // fewer than 10 rows, the loop restarts at currentY 0, and a subreport
                            // adds its parent's currentY to the height.
                            if( !moreColumnsFollow && i11 < countHeaderRows - 1 && this.currentSection.isKeepTogether() ) {
                                int i22 = 0;
                                int i23;
                                for( i23 = 2; i23 < countHeaderRows; i23++ ) {
                                    CellBase cellBase = xs[i23][this.headerColIndex];
                                    if( this.subreportOffsetY + i12 + ( cellBase.y - i17 ) + bottomOffset > paperHeight ) {
                                        i23--;
                                        break;
                                    }
                                }
                                if( i23 == countHeaderRows && countHeaderRows < 10 ) {
                                    this.currentY = 0;
                                    i11 = 0;
                                    if( this.id != 0 ) {
                                        paperHeight += getParentRenderer().currentY;
                                    }
                                    break page;
                                }
                            }
                            // Wrap check when columns need several pages, tried at most twice: if
                            // every row fits from a page top and wrapping is on, layoutDirty is
                            // set and the fit is retested from the current position. On failure
                            // the first attempt restarts at savedBeanHeight and the second at the
                            // saved currentY with no further attempts; on success the attempt
                            // count resets.
                            if( moreColumnsFollow && !this.crossTab.layoutDirty && i8 < 2 ) {
                                int i22 = 0;
                                int i23;
                                for( i23 = 2; i23 < countHeaderRows; i23++ ) {
                                    CellBase cellBase = xs[i23][this.headerColIndex];
                                    if( this.subreportOffsetY + i12 + cellBase.y + bottomOffset > paperHeight ) {
                                        i23--;
                                        break;
                                    }
                                }
                                if( i23 == countHeaderRows ) {
                                    this.crossTab.layoutDirty = true;
                                }
                                if( !this.crossTab.getWrapEnabled() ) {
                                    this.crossTab.layoutDirty = false;
                                }
                                if( this.crossTab.layoutDirty ) {
                                    int i24 = 0;
                                    int i25;
                                    for( i25 = 2; i25 < countHeaderRows; i25++ ) {
                                        CellBase cellBase = xs[i25][this.headerColIndex];
                                        if( i13 + this.subreportOffsetY + i12 + ( cellBase.y - i17 ) + bottomOffset > paperHeight ) {
                                            i25--;
                                            break;
                                        }
                                    }
                                    if( i25 != countHeaderRows ) {
                                        if( i8 == 0 ) {
                                            this.currentY = savedBeanHeight;
                                            i11 = 0;
                                            this.crossTab.layoutDirty = false;
                                            i8++;
                                            break page;
                                        }
                                        this.currentY = i5;
                                        i11 = 0;
                                        i8 = 2;
                                        this.crossTab.layoutDirty = false;
                                        break page;
                                    }
                                    i8 = 0;
                                }
                            }
                        }
                        // Page size: i35 repeated label columns (on column pages after the first),
                        // rowHeaderIndex repeated header rows (on row pages after the first), i36
                        // rows and i37 columns in all. One extra row or column is added unless the
                        // band already ends in a cell of type 206. Example: rows 5 to 12 with 2
                        // header rows give i36 = 9.
                        int i35 = i14 != 0 ? repeatRowLabelCount : 0;
                        int rowHeaderIndex = i10 != 0 ? getRowHeaderIndex( this.crossTab ) - 1 : 0;
                        int i36 = i11 - i10 + rowHeaderIndex;
                        int i37 = min - i14 + i35;
                        int i38 = xs[i11 - 1][0].type == 206 ? 1 : 0;
                        int i39 = xs[0][min - 1].type == 206 ? 1 : 0;
                        CellBase[][] xs2 = new CellBase[i36 + ( i38 != 0 ? 0 : 1 )][i37 + ( i39 != 0 ? 0 : 1 )];
                        this.gridPages.addElement( xs2 );
                        // The top-left block of repeated headers is cloned from the master grid.
                        for( int i40 = 0; i40 < i35; i40++ ) {
                            for( int i41 = 0; i41 < rowHeaderIndex; i41++ ) {
                                xs2[i41][i40] = (CellBase) xs[i41][i40].clone();
                            }
                        }
                        // Repeated label columns for this band's rows share the master cells,
                        // except the first row of the first band, which is cloned.
                        for( int i42 = 0; i42 < i35; i42++ ) {
                            for( int i43 = i10; i43 < i11; i43++ ) {
                                if( i43 == i10 && i10 == 0 ) {
                                    xs2[( i43 - i10 ) + rowHeaderIndex][i42] = (CellBase) xs[i43][i42].clone();
                                } else {
                                    xs2[( i43 - i10 ) + rowHeaderIndex][i42] = xs[i43][i42];
                                }
                            }
                        }
                        // On row pages after the first, the first body row of the repeated label
                        // columns gets top line format 2. A link there gets its target cloned with
                        // that line, and the links running down from it point at the clone, so the
                        // master target keeps its own line.
                        for( int i44 = 0; i44 < i35; i44++ ) {
                            if( i10 > 0 && xs2[rowHeaderIndex][i44] != null ) {
                                setVerticalLine( xs2[rowHeaderIndex][i44], crossTabGridLineFormat[2] );
                                if( xs2[rowHeaderIndex][i44] instanceof CrossTabLinkElement && xs2[rowHeaderIndex][i44].getLinkTarget() != null ) {
                                    CellBase linkTarget = xs2[rowHeaderIndex][i44].getLinkTarget();
                                    CellBase cellBase2 = (CellBase) linkTarget.clone();
                                    setVerticalLine( cellBase2, crossTabGridLineFormat[2] );
                                    for( int i45 = rowHeaderIndex; i45 < xs2.length - 1 && ( xs2[i45][i44] instanceof CrossTabLinkElement ) && linkTarget == xs2[i45][i44].getLinkTarget(); i45++ ) {
                                        ( (CrossTabLinkElement) xs2[i45][i44] ).target = cellBase2;
                                    }
                                }
                            }
                        }
                        // Without a border row in the band, the last master row's label cells are
                        // cloned into the page's extra row.
                        if( i38 == 0 ) {
                            for( int i44 = 0; i44 < i35; i44++ ) {
                                xs2[i36][i44] = (CellBase) xs[countHeaderRows - 1][i44].clone();
                            }
                        }
                        // lastHeaderColumn is 0 on later column pages without repeated row labels,
                        // which changes which columns take format 2 or format 9 below.
                        int lastHeaderRow = getRowHeaderIndex( this.crossTab ) - 1;
                        int lastHeaderColumn = getColumnHeaderIndex( this.crossTab ) - 1;
                        if( i14 > 0 && !this.crossTab.getRepeatRowLabels() ) {
                            lastHeaderColumn = 0;
                        }
                        // Header rows for this band's columns are cloned, so border changes on
                        // this page do not reach the master cells.
                        for( int i46 = 0; i46 < rowHeaderIndex; i46++ ) {
                            for( int i47 = i14; i47 < min; i47++ ) {
                                xs2[i46][( i47 - i14 ) + i35] = (CellBase) xs[i46][i47].clone();
                            }
                        }
                        // On column pages after the first, the first band column gets left line
                        // format 10 in the header rows; a link there gets its target cloned and
                        // retargeted along its run to the right, as for rows above.
                        for( int i48 = 0; i48 < rowHeaderIndex; i48++ ) {
                            if( i14 > 0 && xs2[i48][i35] != null ) {
                                setHorizontalLine( xs2[i48][i35], crossTabGridLineFormat[10] );
                                if( xs2[i48][i35] instanceof CrossTabLinkElement && xs2[i48][i35].getLinkTarget() != null ) {
                                    CellBase linkTarget2 = xs2[i48][i35].getLinkTarget();
                                    CellBase cellBase3 = (CellBase) linkTarget2.clone();
                                    setHorizontalLine( cellBase3, crossTabGridLineFormat[10] );
                                    for( int i49 = i35; i49 < xs2[i48].length - 1 && ( xs2[i48][i49] instanceof CrossTabLinkElement ) && linkTarget2 == xs2[i48][i49].getLinkTarget(); i49++ ) {
                                        ( (CrossTabLinkElement) xs2[i48][i49] ).target = cellBase3;
                                    }
                                }
                            }
                        }
                        // Header cells of the border column are cloned into the extra column when
                        // the band has none.
                        if( i39 == 0 ) {
                            for( int i48 = 0; i48 < rowHeaderIndex; i48++ ) {
                                xs2[i48][i37] = (CellBase) xs[i48][countHeaderColumns - 1].clone();
                            }
                        }
                        // Body cells are shared with the master grid by reference and then
                        // restyled at the page edges by the checks below.
                        for( int i50 = rowHeaderIndex; i50 < i36; i50++ ) {
                            for( int i51 = i35; i51 < i37; i51++ ) {
                                xs2[i50][i51] = xs[( i50 - rowHeaderIndex ) + i10][( i51 - i35 ) + i14];
                                // On the first column band of a later row page, label columns of
                                // the first body row take top line format 2; a null slot skips the
                                // remaining checks for that cell.
                                if( i14 == 0 && i35 == 0 && i10 > 0 && i50 == rowHeaderIndex && i51 < lastHeaderColumn && this.crossTab.getShowGrid() ) {
                                    if( xs2[rowHeaderIndex][i51] == null ) {
                                        continue;
                                    }
                                    setVerticalLine( xs2[rowHeaderIndex][i51], crossTabGridLineFormat[2] );
                                }
                                // Header cells of type PromptCell in the first band column of a
                                // later column page take left line format 10.
                                if( i51 == i35 && i14 > 0 && i50 < lastHeaderRow && ( xs2[i50][i51] instanceof PromptCell ) ) {
                                    setHorizontalLine( xs2[i50][i51], crossTabGridLineFormat[10] );
                                }
                                // Below the header, that first band column takes left line format
                                // 5; when that has no style but format 10 does, it is drawn with
                                // style 1 in the back color, or 16777215 when the back color is
                                // negative.
                                if( i51 == i35 && i14 > 0 && i50 >= lastHeaderRow && this.crossTab.getShowGrid() ) {
                                    setHorizontalLine( xs2[i50][i51], crossTabGridLineFormat[5] );
                                    if( xs2[i50][i51].leftBorder.leftLineStyle == 0 && this.crossTab.getCrossTabGridLineFormat()[10].style != 0 ) {
                                        xs2[i50][i51].leftBorder.leftLineStyle = 1;
                                        if( BorderUtil.getBackColor( this.crossTab ) > -1 ) {
                                            xs2[i50][i51].leftBorder.setForeColor( BorderUtil.getBackColor( this.crossTab ) );
                                        } else {
                                            xs2[i50][i51].leftBorder.setForeColor( 16777215 );
                                        }
                                    }
                                }
                                // On later row pages, the first body row takes top line format 9
                                // from lastHeaderColumn onward.
                                if( i50 == lastHeaderRow && i10 > 0 && i51 >= lastHeaderColumn && this.crossTab.getShowGrid() ) {
                                    setVerticalLine( xs2[i50][i51], crossTabGridLineFormat[9] );
                                }
                            }
                        }
                        // Border column, border row and their shared slot are cloned from the
                        // master's last column and row when the band lacks them.
                        if( i39 == 0 ) {
                            for( int i52 = rowHeaderIndex; i52 < i36; i52++ ) {
                                xs2[i52][i37] = (CellBase) xs[i52 - rowHeaderIndex + i10][countHeaderColumns - 1].clone();
                            }
                        }
                        if( i38 == 0 ) {
                            for( int i53 = i35; i53 < i37; i53++ ) {
                                xs2[i36][i53] = (CellBase) xs[countHeaderRows - 1][i53 - i35 + i14].clone();
                            }
                        }
                        if( i38 == 0 && i39 == 0 ) {
                            xs2[i36][i37] = (CellBase) xs[countHeaderRows - 1][countHeaderColumns - 1].clone();
                        }
                        // Page column offsets: repeated columns keep their master offsets and band
                        // columns are shifted so the first starts at colOffsets[i35]; on later
                        // column pages each later boundary also grows by format 5's width minus
                        // format 12's. Example: offsets 0, 800, 1600, 2400, 3200 with i14 3 and
                        // i35 1 give 0, 800 and 1600, the last plus that difference.
                        int[] iArr = new int[i37 + 1];
                        int i54;
                        for( i54 = 0; i54 < i35; i54++ ) {
                            iArr[i54] = this.colOffsets[i54];
                        }
                        int i55 = 0;
                        if( i14 > 0 ) {
                            i55 += crossTabGridLineFormat[5].width - crossTabGridLineFormat[12].width;
                        }
                        for( ; i54 < iArr.length; i54++ ) {
                            iArr[i54] = ( ( this.colOffsets[( i54 - i35 ) + i14] - this.colOffsets[i14] ) + this.colOffsets[i35] );
                            if( i54 > i35 ) {
                                iArr[i54] = iArr[i54] + i55;
                            }
                        }
                        // A styled top border on the first band column in the page's last row is
                        // widened by the same difference.
                        if( xs2[i36 - 1][i35].topBorder != null && xs2[i36 - 1][i35].topBorder.getLineStyle() != 0 ) {
                            xs2[i36 - 1][i35].topBorder.width += i55;
                        }
                        this.colOffsetPages.addElement( iArr );
                        // Row offsets are built the same way; later row pages add format 9's width
                        // minus format 13's after the first body row.
                        int[] iArr2 = new int[i36 + 1];
                        int i57;
                        for( i57 = 0; i57 < rowHeaderIndex; i57++ ) {
                            iArr2[i57] = this.rowOffsets[i57];
                        }
                        int i58 = 0;
                        if( i10 > 0 ) {
                            i58 += crossTabGridLineFormat[9].width - crossTabGridLineFormat[13].width;
                        }
                        for( ; i57 < iArr2.length; i57++ ) {
                            iArr2[i57] = ( ( this.rowOffsets[( i57 - rowHeaderIndex ) + i10] - this.rowOffsets[i10] ) + this.rowOffsets[rowHeaderIndex] );
                            if( i57 > rowHeaderIndex ) {
                                iArr2[i57] = iArr2[i57] + i58;
                            }
                        }
                        // A styled left border on the last page column in the first body row grows
                        // by that difference.
                        if( xs2[rowHeaderIndex][i37 - 1].leftBorder != null && xs2[rowHeaderIndex][i37 - 1].leftBorder.getLineStyle() != 0 ) {
                            xs2[rowHeaderIndex][i37 - 1].leftBorder.height += i58;
                        }
                        this.rowOffsetPages.addElement( iArr2 );
                        // A table that fits on one page moves currentY to savedBeanHeight, and for
                        // a subreport the printable height is recomputed from the parent's page
                        // below the parent's saved height. Otherwise the top-left cell records the
                        // origin that alignSpanCells subtracts: reservedX is 0 for the first
                        // column band of a later row band, else crossTab.x; reservedY is 0 for the
                        // first row band, else crossTab.y.
                        if( min >= countHeaderColumns && i14 == 0 && i10 == 0 ) {
                            this.currentY = savedBeanHeight;
                            if( this.id != 0 ) {
                                ReportRenderer parentRenderer = getParentRenderer();
                                ReportProperties reportProperties = parentRenderer.getReportProperties();
                                paperHeight = ( ( ( reportProperties.getPaperHeight() - reportProperties.getMarginTop() ) - reportProperties.getMarginBottom() ) - parentRenderer.getBottomAreaHeight() ) - parentRenderer.savedBeanHeight;
                            }
                        } else {
                            if( i14 == 0 && i10 > 0 ) {
                                xs2[0][0].reservedX = 0;
                            } else {
                                xs2[0][0].reservedX = this.crossTab.x;
                            }
                            if( i10 == 0 ) {
                                xs2[0][0].reservedY = 0;
                            } else {
                                xs2[0][0].reservedY = this.crossTab.y;
                            }
                        }
                        i14 = min;
                        continue;
                    }
                }
                i10 = i11;
                continue rowBands;
            }
            break;
        }
        // The renderer's offsets and position are put back; rendering later works only from the
        // recorded pages.
        this.subreportOffsetY = i;
        this.subreportOffsetX = i2;
        this.currentY = i5;
    }

    /**
     * Shifts a page after the first to its origin. With repeated row labels the origin is the
     * top-left cell's reservedX and reservedY; otherwise x is that cell's x, or 0 for a corner
     * cell, and y is 0 unless a page from index 1 to lastColumnIndex starts with a corner cell, in
     * which case it is the top-left cell's y.
     */
    private final void alignSpanCells( CellBase[][] xs, int[] iArr, int[] iArr2 ) {
        int i = xs[0][0].reservedX;
        int i2 = xs[0][0].reservedY;
        if( !this.crossTab.getRepeatRowLabels() ) {
            i = xs[0][0].x;
            if( xs[0][0] instanceof CrossTabCornerCell ) {
                i = 0;
            }
            i2 = 0;
            int i3 = 1;
            while( true ) {
                if( i3 > this.crossTab.lastColumnIndex ) {
                    break;
                }
                if( ( (CellBase[][]) this.gridPages.elementAt( i3 ) )[0][0] instanceof CrossTabCornerCell ) {
                    i2 = xs[0][0].y;
                    break;
                }
                i3++;
            }
        }
        // The last column and last row are first placed at their page offsets, then every cell of
        // a non-null row moves left and up by the origin.
        int length = xs[0].length - 1;
        for( int i4 = 0; i4 < xs.length; i4++ ) {
            setCellX( xs[i4][length], iArr[length] );
        }
        int length2 = xs.length - 1;
        for( int column = 0; column < xs[0].length; column++ ) {
            setCellY( xs[length2][column], iArr2[length2] );
        }
        for( int row = 0; row < xs.length && xs[row] != null; row++ ) {
            for( int column2 = 0; column2 < xs[0].length; column2++ ) {
                setCellY( xs[row][column2], xs[row][column2].y - i2 );
                setCellX( xs[row][column2], xs[row][column2].x - i );
            }
        }
    }

    /**
     * Renders one page per call and returns the vertical space it used; the first call builds the
     * layout.
     */
    private final int renderCrossTab( CrossTab crossTab2, BinaryWriter binaryWriter ) throws ReportException {
        // A negative page index with no element offset marks a new pass, so leftover pages are
        // dropped and rebuilt.
        if( this.gridPages != null && crossTab2.lastColumnIndex < 0 && this.elementsOffset == 0 ) {
            this.gridPages = null;
        }
        if( this.gridPages == null ) {
            buildLayout( crossTab2, binaryWriter );
            this.elementsOffset = 0;
        }
        int i2 = crossTab2.y;
        // A negative index starts at page 0 and marks the cross tab as rendered.
        if( crossTab2.lastColumnIndex < 0 ) {
            crossTab2.lastColumnIndex = 0;
            crossTab2.rendered = true;
            if( crossTab2.layoutDirty ) {
            }
        }
        // With no pages nothing is drawn and the cross tab's y is returned.
        if( this.gridPages.size() == 0 ) {
            return i2;
        }
        // The page's offsets replace the fields because normalizeSpans reads colOffsets and
        // rowOffsets from them.
        CellBase[][] xs = (CellBase[][]) this.gridPages.elementAt( crossTab2.lastColumnIndex );
        this.colOffsets = this.colOffsetPages.elementAt( crossTab2.lastColumnIndex );
        this.rowOffsets = this.rowOffsetPages.elementAt( crossTab2.lastColumnIndex );
        normalizeSpans( xs );
        placeCells( xs, xs.length, xs[0].length, this.colOffsets, this.rowOffsets );
        // Pages after the first are moved to their origin; the extra space returned is then 0
        // unless the page's reservedY is 0.
        if( crossTab2.lastColumnIndex > 0 ) {
            alignSpanCells( xs, this.colOffsets, this.rowOffsets );
            i2 = 0;
            if( xs[0][0].reservedY == 0 ) {
                i2 = crossTab2.y;
            }
        }
        renderGrid( xs, binaryWriter );
        // While pages remain, rendered stays true; after the last page the layout state is cleared
        // and the label widths that widenRowLabels replaced are restored from rows[].width.
        if( this.gridPages != null && ++crossTab2.lastColumnIndex < this.gridPages.size() ) {
            crossTab2.rendered = true;
        } else {
            crossTab2.rendered = false;
            this.gridPages = null;
            crossTab2.lastColumnIndex = 0;
            this.layoutDone = false;
            if( crossTab2.indentRowLabel ) {
                crossTab2.rows[0].text.width = crossTab2.rows[0].width;
                for( int i3 = 1; i3 < crossTab2.rows.length; i3++ ) {
                    crossTab2.rows[i3].fieldElement.width = crossTab2.rows[i3].width;
                }
            }
        }
        // Page height and width are the distance from the first to the last row or column plus the
        // closing border's line width.
        int i4 = xs[xs.length - 1][0].y - xs[0][0].y;
        if( xs[xs.length - 1][0].topBorder != null ) {
            i4 += xs[xs.length - 1][0].topBorder.getLineWidth();
        }
        int i5 = xs[0][xs[0].length - 1].x - xs[0][0].x;
        if( xs[0][xs[0].length - 1].leftBorder != null ) {
            i5 += xs[0][xs[0].length - 1].leftBorder.getLineWidth();
        }
        // The cross tab element takes the page's box and is emitted with its back color and back
        // color formula cleared; both are restored right after.
        this.crossTab.x = xs[0][0].x;
        this.crossTab.y = xs[0][0].y;
        this.crossTab.width = i5;
        this.crossTab.height = i4;
        int backColor = BorderUtil.getBackColor( this.crossTab );
        FormulaField formulaField = this.crossTab.backColorFormula;
        this.crossTab.setBackColor( -1 );
        this.crossTab.backColorFormula = null;
        onElementWithBuffer( this.crossTab.x, this.crossTab.y, this.crossTab.width, this.crossTab.height, this.crossTab, binaryWriter );
        onBeanPrepare();
        layoutElementWithBorders( this.crossTab.x, this.crossTab.y, this.crossTab.width, this.crossTab.height, this.crossTab, binaryWriter );
        this.crossTab.setBackColor( backColor );
        this.crossTab.backColorFormula = formulaField;
        // With layoutDirty, x returns to the reserved x and the grid line width, when shown, plus
        // 15 are added to the extra space.
        if( crossTab2.layoutDirty ) {
            this.crossTab.x = xs[0][0].reservedX;
            if( this.crossTab.getShowGrid() ) {
                i2 += this.crossTab.getCrossTabGridLineFormat()[14].width;
            }
            i2 += 15;
        }
        // Result: page height plus extra space plus bottom offset, and 60 more with a drop shadow.
        // Example: height 4000, no extra space and bottom offset 100 give 4100.
        int bottomOffset = i2 + this.crossTab.getBottomOffset();
        if( BorderUtil.hasDropShadow( this.crossTab ) ) {
            bottomOffset += 60;
        }
        return i4 + bottomOffset;
    }

    /**
     * Replaces links at the page borders with copies of their targets and cuts the spans to the page.
     */
    private final void normalizeSpans( CellBase[][] xs ) {
        // Looks at column 0 in the last row of grid[0][0]'s span, following a link to its target;
        // when that has type 203, the row after the span is checked for vertical links.
        CellBase cellBase = xs[( getRowHeaderIndex( this.crossTab ) - 2 )][0];
        if( cellBase.type == 205 ) {
            cellBase = cellBase.getLinkTarget();
        }
        if( cellBase.type == 203 ) {
            int row = Math.min( getRowHeaderIndex( this.crossTab ), xs.length - 1 ) - 1;
            int min = Math.min( getColumnHeaderIndex( this.crossTab ), xs[row].length - 1 );
            for( int column = 0; column < min; column++ ) {
                CellBase cellBase2 = xs[row][column];
                // A link whose target spans only rows is replaced by a clone of the target with
                // rowSpan equal to this slot plus the links below it sharing that target, keeping
                // the link's top border. Example: the slot and two more links give rowSpan 3
                // whatever the target's full span.
                if( cellBase2.type == 205 ) {
                    CellBase linkTarget = cellBase2.getLinkTarget();
                    if( linkTarget.colSpan == 1 && linkTarget.rowSpan > 1 ) {
                        int i = row + 1;
                        while( i < xs.length - 1 && xs[i][column].type == 205 && linkTarget == xs[i][column].getLinkTarget() ) {
                            i++;
                        }
                        int i2 = i - row;
                        CellBase i3 = (CellBase) linkTarget.clone();
                        if( cellBase2.topBorder != null ) {
                            i3.topBorder = cellBase2.topBorder;
                        }
                        xs[row][column] = i3;
                        i3.rowSpan = i2;
                    }
                }
            }
        }
        // With repeated row labels, the column at getColumnHeaderIndex - 2 in row 0 is checked the
        // same way, and links in the last repeated column to row-only targets spanning several
        // columns become clones with colSpan equal to their run to the right.
        if( this.crossTab.getRepeatRowLabels() ) {
            CellBase cellBase3 = xs[0][getColumnHeaderIndex( this.crossTab ) - 2];
            if( cellBase3.type == 205 ) {
                cellBase3 = cellBase3.getLinkTarget();
            }
            if( cellBase3.type == 203 ) {
                int min2 = Math.min( getRowHeaderIndex( this.crossTab ), xs.length - 1 );
                int min3 = Math.min( getColumnHeaderIndex( this.crossTab ), xs[min2 - 1].length - 1 ) - 1;
                for( int row2 = 0; row2 < min2; row2++ ) {
                    CellBase cellBase4 = xs[row2][min3];
                    if( cellBase4.type == 205 ) {
                        CellBase linkTarget2 = cellBase4.getLinkTarget();
                        if( linkTarget2.colSpan > 1 && linkTarget2.rowSpan == 1 ) {
                            int i4 = min3 + 1;
                            while( i4 < xs[row2].length - 1 && xs[row2][i4].type == 205 && linkTarget2 == xs[row2][i4].getLinkTarget() ) {
                                i4++;
                            }
                            int i5 = i4 - min3;
                            CellBase i6 = (CellBase) linkTarget2.clone();
                            xs[row2][min3] = i6;
                            i6.colSpan = i5;
                        }
                    }
                }
            }
        }
        // Final pass over all rows but the last and all columns but the last: column-0 links to
        // one-row targets and row-0 links to one-column targets become clones sized to their run,
        // and any span reaching past the page is cut on a clone. Cloning leaves the originals,
        // which the master grid and other pages may reference, unchanged.
        for( int row3 = 0; row3 < xs.length - 1; row3++ ) {
            CellBase[] cellBaseArr = xs[row3];
            if( cellBaseArr != null ) {
                for( int i7 = 0; i7 < cellBaseArr.length - 1; i7++ ) {
                    CellBase cellBase5 = cellBaseArr[i7];
                    if( i7 == 0 && cellBase5.type == 205 ) {
                        CellBase linkTarget3 = cellBase5.getLinkTarget();
                        if( linkTarget3.colSpan > 1 && linkTarget3.rowSpan == 1 ) {
                            int i8 = 1;
                            while( i8 < cellBaseArr.length - 1 && cellBaseArr[i8].type == 205 && linkTarget3 == cellBaseArr[i8].getLinkTarget() ) {
                                i8++;
                            }
                            CellBase clone = (CellBase) linkTarget3.clone();
                            cellBase5 = clone;
                            cellBaseArr[i7] = clone;
                            clone.colSpan = i8;
                        }
                    }
                    if( row3 == 0 && cellBase5.type == 205 ) {
                        CellBase linkTarget4 = cellBase5.getLinkTarget();
                        if( linkTarget4.colSpan == 1 && linkTarget4.rowSpan > 1 ) {
                            int i9 = row3 + 1;
                            while( i9 < xs.length - 1 && xs[i9][i7].type == 205 && linkTarget4 == xs[i9][i7].getLinkTarget() ) {
                                i9++;
                            }
                            int i10 = i9 - row3;
                            CellBase clone2 = (CellBase) linkTarget4.clone();
                            cellBase5 = clone2;
                            cellBaseArr[i7] = clone2;
                            clone2.rowSpan = i10;
                        }
                    }
                    // Spans are cut to the page's last usable slot. Example: colSpan 4 at column 3
                    // in a row of 6 slots becomes 6 - 1 - 3 = 2.
                    if( cellBase5.colSpan + i7 > cellBaseArr.length - 1 ) {
                        int length = ( cellBaseArr.length - 1 ) - i7;
                        cellBaseArr[i7] = cellBase5 = (CellBase) cellBase5.clone();
                        cellBase5.colSpan = length;
                    }
                    if( cellBase5.rowSpan + row3 > xs.length - 1 ) {
                        int length2 = ( xs.length - 1 ) - row3;
                        cellBaseArr[i7] = cellBase5 = (CellBase) cellBase5.clone();
                        cellBase5.rowSpan = length2;
                    }
                    // Position and size are recomputed from the page's offsets.
                    cellBase5.column = i7;
                    cellBase5.row = row3;
                    setCellWidth( cellBase5, this.colOffsets[i7 + cellBase5.colSpan] - this.colOffsets[i7] );
                    setCellHeight( cellBase5, this.rowOffsets[row3 + cellBase5.rowSpan] - this.rowOffsets[row3] );
                }
            }
        }
    }

    /**
     * Numbers the cross tab's headers and cells from iArr[0], advancing it in place so the
     * caller's array holds the next free id. Columns come first, then rows, then cells; for each
     * header past the first, its field element has suppress-if-duplicated and can-grow turned off,
     * and its text gets an id only when its height (columns) or width (rows) is not negative.
     */
    private final void assignElementIds( CrossTab crossTab2, int[] iArr ) {
        crossTab2.columns[0].id = iArr[0]++;
        for( int i = 1; i < crossTab2.columns.length; i++ ) {
            crossTab2.columns[i].id = iArr[0]++;
            Element element = crossTab2.columns[i].fieldElement;
            if( !element.equals( null ) ) {
                element.setSuppressIfDuplicated( false );
                element.setSuppressIfDuplicatedFormula( null );
                element.setCanGrow( false );
            }
            Element element2 = crossTab2.columns[i].text;
            if( !element2.equals( null ) && element2.height >= 0 ) {
                element2.id = iArr[0]++;
            }
        }
        crossTab2.rows[0].id = iArr[0]++;
        for( int i2 = 1; i2 < crossTab2.rows.length; i2++ ) {
            crossTab2.rows[i2].id = iArr[0]++;
            Element element3 = crossTab2.rows[i2].fieldElement;
            if( !element3.equals( null ) ) {
                element3.setSuppressIfDuplicated( false );
                element3.setSuppressIfDuplicatedFormula( null );
                element3.setCanGrow( false );
            }
            Element element4 = crossTab2.rows[i2].text;
            if( !element4.equals( null ) && element4.width >= 0 ) {
                element4.id = iArr[0]++;
            }
        }
        for( int i3 = 0; i3 < crossTab2.rows.length; i3++ ) {
            for( int i4 = 0; i4 < crossTab2.getCellCount(); i4++ ) {
                crossTab2.getCell( i4 ).id = iArr[0]++;
            }
        }
    }

    /**
     * With indented row labels, gives all row label elements one common width wide enough for the
     * widest indented label.
     */
    private final void widenRowLabels() {
        CrossTab crossTab2 = this.crossTab;
        if( !crossTab2.indentRowLabel ) {
            return;
        }
        int i = 0;
        // Each row's inset is the indent size times its position among rows whose subtotal is not
        // suppressed. Example: indent 200 with row 1 suppressed gives row 2 an inset of 200 and
        // row 3 of 400.
        for( int i2 = 0; i2 < crossTab2.rows.length; i2++ ) {
            CrossTabRow crossTabRow = crossTab2.rows[i2];
            if( crossTabRow.isSubTotalSuppressed( this ) ) {
                i++;
            } else {
                crossTabRow.extraInset = crossTab2.indentRowLabelSize * ( i2 - i );
            }
        }
        // The common width is the widest of row 0's text and each field plus its inset, plus two
        // inner margins of the first cell.
        int max = crossTab2.rows[0].text.width;
        int i3 = crossTab2.rows[0].text.width;
        for( int i4 = 1; i4 < crossTab2.rows.length; i4++ ) {
            max = Math.max( max, crossTab2.rows[i4].fieldElement.width + crossTab2.rows[i4].extraInset );
        }
        int marginX = max + ( 2 * crossTab2.getCell( 0 ).innerMargin );
        // Original widths are kept in rows[].width, from which renderCrossTab restores them after
        // the last page; row 0's first paragraph keeps the original text width.
        crossTab2.rows[0].width = crossTab2.rows[0].text.width;
        crossTab2.rows[0].text.paragraphs[0].width = i3;
        crossTab2.rows[0].text.width = marginX;
        for( int i5 = 1; i5 < crossTab2.rows.length; i5++ ) {
            crossTab2.rows[i5].width = crossTab2.rows[i5].fieldElement.width;
            crossTab2.rows[i5].fieldElement.width = marginX;
        }
    }

    /**
     * Builds the unpaged grid and then the page list; each step relies on what earlier steps left
     * in grid, gridRows, gridCols and the offsets.
     */
    private final void buildLayout( CrossTab crossTab2, BinaryWriter binaryWriter ) {
        // A one-element array lets assignElementIds advance the id counter.
        int[] iArr = { this.id };
        assignElementIds( crossTab2, iArr );
        this.crossTab = crossTab2;
        // Clearing grid lets ensureGrid allocate a fresh array when the first label is added.
        this.grid = null;
        resetCrossTab();
        widenRowLabels();
        addHeaderLabels( crossTab2 );
        fillCellValues( crossTab2 );
        new CrossTabCornerCell( this ).initLayout();
        compactGrid();
        mergeSpans();
        // The cell at grid[0][0] takes the first row's saved width and the first column's height.
        setCellWidth( this.grid[0][0], crossTab2.rows[0].width );
        setCellHeight( this.grid[0][0], crossTab2.columns[0].height );
        assignCellPositions( this.grid, this.gridRows, this.gridCols );
        // With one field per cell, top and bottom offsets are aligned separately across each row;
        // otherwise the largest combined padding is used.
        if( crossTab2.cells[0].getFieldElementCount() == 1 ) {
            alignFieldCells();
        } else {
            alignFieldRows();
        }
        removeEmptyCells();
        this.layoutDone = true;
        // Grid lines come before moveTotals, which expects the border row and column added by
        // applyGridLines and swaps their borders with the totals.
        applyGridLines();
        moveTotals();
        // Without indented labels, each non-link label cell up to countHeaderRows gets two inner
        // margins and its left border's line width added to its width.
        if( !crossTab2.indentRowLabel ) {
            int columnHeaderIndex = Math.min( getColumnHeaderIndex( this.crossTab ), this.grid[0].length ) - 1;
            int countHeaderRows = countHeaderRows() + 1;
            for( int i = 0; i < countHeaderRows; i++ ) {
                for( int i2 = 0; i2 < columnHeaderIndex; i2++ ) {
                    if( this.grid[i][i2].type != 205 ) {
                        CellBase cellBase = this.grid[i][i2];
                        cellBase.width = cellBase.width + ( 2 * this.crossTab.getCell( 0 ).innerMargin );
                        if( this.grid[i][i2].leftBorder != null ) {
                            CellBase cellBase2 = this.grid[i][i2];
                            cellBase2.width = cellBase2.width + this.grid[i][i2].leftBorder.getLineWidth();
                        }
                        this.grid[i][i2].reservedCellHeightAdjust( this.grid[i][i2] );
                    }
                }
            }
        }
        // Offsets come from the final widths; cells are then sized and placed from them.
        computeOffsets();
        adjustSizes( this.grid, this.gridRows, this.gridCols, this.colOffsets, this.rowOffsets );
        placeCells( this.grid, this.gridRows, this.gridCols, this.colOffsets, this.rowOffsets );
        // Empty slots in non-null rows take grid[0][0], so later passes can read every slot
        // without a null check.
        for( int i3 = 0; i3 < this.grid[0].length; i3++ ) {
            for( int i4 = 0; i4 < this.grid.length; i4++ ) {
                if( this.grid[i4] != null && this.grid[i4][i3] == null ) {
                    this.grid[i4][i3] = this.grid[0][0];
                }
            }
        }
        // Without the cache the grid becomes a single page, trimmed to its non-null rows and to
        // row 0's non-null columns, and no pagination runs.
        if( !isCacheEnabled() ) {
            this.colOffsetPages = new IntArrayList();
            this.rowOffsetPages = new IntArrayList();
            this.gridPages = new ObjectList();
            this.colOffsetPages.addElement( this.colOffsets );
            this.rowOffsetPages.addElement( this.rowOffsets );
            int countHeaderRowsIndex = 0;
            while( countHeaderRowsIndex < this.grid.length && this.grid[countHeaderRowsIndex] != null ) {
                countHeaderRowsIndex++;
            }
            int min = Math.min( countHeaderRowsIndex, this.gridRows );
            int i5 = 0;
            while( i5 < this.grid[0].length && this.grid[0][i5] != null ) {
                i5++;
            }
            int min2 = Math.min( i5, this.gridCols );
            CellBase[][] cellBaseArr = new CellBase[min][min2];
            for( int i6 = 0; i6 < min; i6++ ) {
                for( int i7 = 0; i7 < min2; i7++ ) {
                    cellBaseArr[i6][i7] = this.grid[i6][i7];
                }
            }
            this.grid = cellBaseArr;
            this.gridPages.addElement( this.grid );
            return;
        }
        paginateGrid();
    }

    /**
     * Row whose cells define column widths: the row below grid[0][0]'s span, or one lower when the
     * total row moved to the top.
     */
    private final int getRowHeaderStart() {
        return this.grid[0][0].rowSpan + ( getRowTotalOnTop() ? 1 : 0 );
    }

    /**
     * Column whose cells define row heights, chosen the same way for the total column.
     */
    private final int getColumnHeaderStart() {
        return this.grid[0][0].colSpan + ( shouldMoveColumnTotal() ? 1 : 0 );
    }

    /**
     * Vertical padding applied around type 204 labels: the largest rowPadding, set to 0 when that
     * is 30 or less or a cell has at most one field element.
     */
    private int rowPaddingMax = 0;

    /**
     * Turns cell sizes into boundary offsets from crossTab.x and crossTab.y, records the total
     * extent, measures padding per column and row, and widens the offsets by that padding.
     */
    private final void computeOffsets() {
        CellBase[][] xs = this.grid;
        int i = this.gridRows;
        int i2 = this.gridCols;
        this.colOffsets = new int[this.gridCols + 1];
        this.rowOffsets = new int[this.gridRows + 1];
        this.colOffsets[0] = this.crossTab.x;
        this.headerRowIndex = getRowHeaderStart();
        this.headerColIndex = getColumnHeaderStart();
        int i3 = 0;
        // Without indented labels, the columns under grid[0][0]'s span use the width field
        // directly, all others getWidth(). Example: widths 1000, 500 and 700 from x 100 give
        // offsets 100, 1100, 1600, 2300.
        if( !this.crossTab.indentRowLabel ) {
            for( ; i3 < this.grid[0][0].colSpan; i3++ ) {
                CellBase cellBase = xs[this.headerRowIndex][i3];
                this.colOffsets[i3 + 1] = this.colOffsets[i3] + cellBase.width;
            }
        }
        for( ; i3 < i2; i3++ ) {
            CellBase cellBase2 = xs[this.headerRowIndex][i3];
            this.colOffsets[i3 + 1] = this.colOffsets[i3] + cellBase2.getWidth();
        }
        this.totalWidth = this.colOffsets[i3] - this.crossTab.x;
        this.rowOffsets[0] = this.crossTab.y;
        int i6 = 0;
        // Row heights come from headerColIndex and stop at the first null row, so totalHeight
        // covers only used rows.
        while( i6 < i && xs[i6] != null ) {
            CellBase cellBase3 = xs[i6][this.headerColIndex];
            this.rowOffsets[i6 + 1] = this.rowOffsets[i6] + cellBase3.getHeight();
            i6++;
        }
        this.totalHeight = this.rowOffsets[i6] - this.crossTab.y;
        this.colPadding = new int[this.gridCols];
        this.rowPadding = new int[this.gridRows];
        // Padding is measured with cell margins switched off on the cross tab, and the previous
        // setting is restored afterwards.
        boolean showCellMargins = this.crossTab.getShowCellMargins();
        this.crossTab.setShowCellMargins( false );
        for( int i8 = 0; i8 < this.gridCols; i8++ ) {
            this.colPadding[i8] = 0;
            for( int i9 = 0; i9 < this.gridRows; i9++ ) {
                CellBase cellBase4 = xs[i9][i8];
                if( cellBase4 != null ) {
                    int leftOffset = cellBase4.getLeftOffset() + cellBase4.getRightOffset();
                    if( leftOffset > this.colPadding[i8] ) {
                        this.colPadding[i8] = leftOffset;
                    }
                }
            }
        }
        for( int i10 = 0; i10 < this.gridRows; i10++ ) {
            this.rowPadding[i10] = 0;
            for( int i11 = 0; i11 < this.gridCols; i11++ ) {
                CellBase cellBase5 = xs[i10][i11];
                if( cellBase5 != null ) {
                    int topOffset = cellBase5.getTopOffset() + cellBase5.getBottomOffset();
                    if( topOffset > this.rowPadding[i10] ) {
                        this.rowPadding[i10] = topOffset;
                    }
                }
            }
        }
        this.crossTab.setShowCellMargins( showCellMargins );
        // When any label column has padding, each boundary after label column k moves right by i12
        // once per label column up to k; i12 is the largest column padding, or 0 when that is 30
        // or less. Example: two label columns and i12 40 add 40 to colOffsets[1] and 80 to every
        // later one.
        int columnHeaderIndex = getColumnHeaderIndex( this.crossTab ) - 1;
        int i12 = 0;
        for( int i13 = 0; i13 < this.colPadding.length; i13++ ) {
            i12 = Math.max( this.colPadding[i13], i12 );
        }
        if( i12 <= 30 ) {
            i12 = 0;
        }
        boolean z = false;
        for( int i14 = 0; i14 < columnHeaderIndex; i14++ ) {
            z = z | ( this.colPadding[i14] != 0 );
        }
        if( z ) {
            for( int i15 = 0; i15 < columnHeaderIndex; i15++ ) {
                for( int i16 = i15; i16 < this.gridCols; i16++ ) {
                    int[] iArr = this.colOffsets;
                    int i17 = i16 + 1;
                    iArr[i17] = iArr[i17] + i12;
                }
            }
        }
        int rowHeaderIndex = getRowHeaderIndex( this.crossTab ) - 1;
        this.rowPaddingMax = 0;
        for( int i18 = 0; i18 < this.rowPadding.length; i18++ ) {
            this.rowPaddingMax = Math.max( this.rowPadding[i18], this.rowPaddingMax );
        }
        if( this.rowPaddingMax <= 30 ) {
            this.rowPaddingMax = 0;
        }
        if( this.crossTab.getCell( 0 ).getFieldElementCount() <= 1 ) {
            this.rowPaddingMax = 0;
        }
        // Rows get the same cumulative shift, two times rowPaddingMax per header row.
        for( int i19 = 0; i19 < rowHeaderIndex; i19++ ) {
            for( int i20 = i19; i20 < this.gridRows; i20++ ) {
                int[] iArr2 = this.rowOffsets;
                int i21 = i20 + 1;
                iArr2[i21] = iArr2[i21] + ( 2 * this.rowPaddingMax );
            }
        }
    }

    /**
     * Picks a back color by priority: column 0's when i2 is 0, row 0's when i is 0, column i2's
     * when i2 is positive, row i's when i is positive, each only when set to other than -1, else
     * the cross tab's. Callers pass -1 to leave one axis out.
     */
    private final int getCellColor( CrossTab crossTab2, int i, int i2 ) {
        return ( i2 != 0 || BorderUtil.getBackColor( crossTab2.columns[0] ) == -1 ) ? ( i != 0 || BorderUtil.getBackColor( crossTab2.rows[0] ) == -1 ) ? ( i2 <= 0 || BorderUtil.getBackColor( crossTab2.columns[i2] ) == -1 ) ? ( i <= 0 || BorderUtil.getBackColor( crossTab2.rows[i] ) == -1 ) ? BorderUtil.getBackColor( crossTab2 ) : BorderUtil.getBackColor( crossTab2.rows[i] ) : BorderUtil.getBackColor( crossTab2.columns[i2] ) : BorderUtil.getBackColor( crossTab2.rows[0] ) : BorderUtil.getBackColor( crossTab2.columns[0] );
    }

    /**
     * Formats a value: null becomes "-", other non-numbers their toString text, a zero number the
     * field's zero value string unless that starts with "<", and any other number the field's own
     * format.
     */
    private final String formatCellValue( FieldElement fieldElement, Object obj ) {
        if( obj == null && fieldElement.field != null && fieldElement.field.valueType == 6 && fieldElement.zeroValueString != null ) {
            obj = null;
        }
        if( !( obj instanceof Number ) ) {
            if( obj == null ) {
                return "-";
            }
            return obj.toString();
        }
        double d = 0.0d;
        if( obj != null ) {
            d = ( (Number) obj ).doubleValue();
        }
        if( d == 0.0d && fieldElement.zeroValueString != null && !fieldElement.zeroValueString.startsWith( "<" ) ) {
            return fieldElement.zeroValueString;
        }
        return fieldElement.formatValue( this, obj );
    }

    /**
     * Turns cellData into merged cells: each data row covers (labelDepth + 1) times the field
     * count entries, and each group of field-count entries becomes one CrossTabMergedCell placed
     * after the label rows and columns.
     */
    private final void fillCellValues( CrossTab crossTab2 ) {
        int fieldElementCount = crossTab2.getCell( 0 ).getFieldElementCount();
        int i = fieldElementCount - 1;
        int i2 = 0;
        int i3 = this.rowCount * ( this.labelDepth + 1 ) * fieldElementCount;
        int i4 = 0;
        CrossTabMergedCell crossTabMergedCell = null;
        // i5 is the first entry of a data row and i6 that row's index; an index equal to
        // rowFlags.size() counts as level 0, and flags above 9 are divided by 10.
        for( int i5 = i2; i5 < i3; i5 += ( this.labelDepth + 1 ) * fieldElementCount ) {
            int i6 = i5 / ( ( this.labelDepth + 1 ) * fieldElementCount );
            int i7;
            if( i6 == this.rowFlags.size() ) {
                i7 = 0;
            } else {
                i7 = ( (Integer) this.rowFlags.elementAt( i6 ) ).intValue();
                if( i7 > 9 ) {
                    i7 /= 10;
                }
            }
            int i8 = 1;
            int i9 = i5 + ( 0 * fieldElementCount );
            // Walks the row's entries; entries past the end of cellData or equal to "<>" are
            // skipped.
            while( i9 <= i5 + ( this.columnCount * fieldElementCount ) + i ) {
                if( i9 < this.cellData.size() && ( !( this.cellData.elementAt( i9 ) instanceof String ) || !this.cellData.elementAt( i9 ).equals( "<>" ) ) ) {
                    Element element = (Element) this.cellData.elementAt( i9 );
                    FieldElement fieldElement;
                    if( element instanceof CrossTabMergedCell ) {
                        fieldElement = ( (CrossTabMergedCell) element ).rightFields[0];
                    } else if( element instanceof CrossTabCell ) {
                        fieldElement = ( (CrossTabCell) element ).getFieldElement( 0 );
                    } else {
                        BaseUtils.warning( "Cell of type : " + element.paramString() );
                        fieldElement = null;
                    }
                    fieldElement.id = element.id;
                    // i11 is the entry's column, whose level is read from columnFlags like the row
                    // level. Example: field count 2 and labelDepth 3 give a stride of 8, and the
                    // entry at i5 + 5 is column 2.
                    int i11 = ( i9 - i5 ) / fieldElementCount - 0;
                    int elementAt = this.columnFlags.elementAt( i11 );
                    if( elementAt > 9 ) {
                        elementAt /= 10;
                    }
                    String str = "";
                    if( fieldElement.manualFormatFormula == null ) {
                        // Without a cached value, fields of value type 6 or 7 get 0.0, so they are
                        // formatted as a zero.
                        if( element.layoutCache == null && fieldElement.field != null && ( fieldElement.field.valueType == 6 || fieldElement.field.valueType == 7 ) ) {
                            element.layoutCache = new Double( 0.0d );
                        }
                        if( element.layoutCache != null ) {
                            FieldElement fieldElement3 = (FieldElement) fieldElement.cloneElement();
                            fieldElement3.layoutCache = element.layoutCache;
                            fieldElement3.text = str;
                            PromptField promptField = new PromptField( this );
                            promptField.value = element.layoutCache;
                            fieldElement3.field = promptField;
                            // The formatted text has tabs turned into spaces and is fitted to
                            // width / 15 + 2 characters, going through formatText first for value
                            // type 11. Example: width 1500 gives 102.
                            String replace = formatCellValue( fieldElement3, element.layoutCache ).replace( '\t', ' ' );
                            String b;
                            if( fieldElement.field.valueType == 11 ) {
                                b = formatText( replace, getCellColorFormat( fieldElement ), ( fieldElement.width / 15 ) + 2 );
                            } else {
                                b = EngineUtils.fitText( replace, getCellColorFormat( fieldElement ), ( fieldElement.width / 15 ) + 2 );
                            }
                            str = EngineUtils.fitText( b, getCellColorFormat( fieldElement ), ( fieldElement.width / 15 ) + 2 );
                        } else {
                            str = "";
                        }
                    }
                    // The clone placed in the cell carries the cached value in a PromptField and
                    // the text built above.
                    FieldElement fieldElement4 = (FieldElement) fieldElement.cloneElement();
                    fieldElement4.layoutCache = element.layoutCache;
                    fieldElement4.text = str;
                    PromptField promptField2 = new PromptField( this );
                    promptField2.value = element.layoutCache;
                    fieldElement4.field = promptField2;
                    // Numbers with horizontal alignment 0 are switched to alignment 3.
                    if( fieldElement4.horAlign == 0 && ( fieldElement4.layoutCache instanceof Number ) ) {
                        fieldElement4.horAlign = 3;
                    }
                    // Every field-count entries a new merged cell starts, colored from the row and
                    // column levels; in the innermost row level, when the field sets no color, it
                    // can take the back color of the CrossTabPromptCell found in the grid at the
                    // position the counter i8 selects.
                    if( i4 % fieldElementCount == 0 ) {
                        i4 = 0;
                        crossTabMergedCell = new CrossTabMergedCell( this );
                        crossTabMergedCell.leftFields = new FieldElement[fieldElementCount];
                        crossTabMergedCell.setBackColor( getCellColor( crossTab2, i7, elementAt ) );
                        crossTabMergedCell.textRotation = fieldElement.getTextRotation();
                        if( i7 == crossTab2.rows.length - 1 && fieldElement.backColor == -1 && fieldElement.backColorFormula == null && ( elementAt != 0 || BorderUtil.getBackColor( crossTab2.columns[0] ) == -1 ) ) {
                            int columnLabelCount = ( i9 - i5 ) / fieldElementCount + getColumnLabelCount( crossTab2 ) - 1;
                            int rowLabelCount = ( i5 - i2 ) / ( ( this.labelDepth + 1 ) * fieldElementCount ) + getRowLabelCount( crossTab2 ) - 1;
                            if( columnLabelCount - i8 >= 0 && ( this.grid[rowLabelCount][columnLabelCount - i8] instanceof CrossTabPromptCell ) ) {
                                crossTabMergedCell.setBackColor( ( (CrossTabPromptCell) this.grid[rowLabelCount][columnLabelCount - i8] ).backColor );
                            }
                        }
                        // init receives the column's width, the row's height and the grid indices
                        // entry column + getColumnLabelCount - 1 and data row + getRowLabelCount -
                        // 1.
                        crossTabMergedCell.init( element, crossTab2.columns[elementAt].width, crossTab2.rows[i7].height, ( i9 - i5 ) / fieldElementCount + getColumnLabelCount( crossTab2 ) - 1, ( i5 - i2 ) / ( ( this.labelDepth + 1 ) * fieldElementCount ) + getRowLabelCount( crossTab2 ) - 1 );
                    }
                    crossTabMergedCell.leftFields[i4++] = fieldElement4;
                }
                i9++;
                i8++;
            }
        }
    }

    /**
     * Adds a group value label as a CrossTabPromptCell, for a column when z is true and for a row
     * otherwise. The value comes from columnValues or rowValues, mapped through the header's
     * attributeMap when present, for columns only outside date groups; a label without its own
     * back color takes the cross tab's.
     */
    private final void addHeaderElement( CrossTab crossTab2, int index, int i2, int i3, int i4, int i5, boolean z ) {
        ensureGrid();
        CrossTabPromptCell crossTabPromptCell;
        if( z ) {
            CrossTabColumn crossTabColumn = crossTab2.columns[index];
            FieldElement fieldElement = (FieldElement) crossTabColumn.fieldElement.cloneElement();
            Object obj = this.columnValues[i3 - 1];
            if( crossTabColumn.attributeMap != null && !crossTabColumn.fieldElement.field.getGroup().isDate() ) {
                obj = crossTabColumn.attributeMap.get( obj );
            }
            PromptField promptField = new PromptField( this );
            promptField.value = obj;
            fieldElement.field = promptField;
            // For columns other than the last, the span i6 counts back over columnFlags: first the
            // flags above 9 directly before, then further flags until a subtotal flag whose level
            // is at most index or a plain flag of 1.
            int i6 = 1;
            if( index < crossTab2.columns.length - 1 ) {
                int i7;
                for( i7 = i3 - 1; i7 >= 0 && this.columnFlags.elementAt( i7 ) > 9; i7-- ) {
                    i6++;
                }
                i7--;
                for( ; i7 >= 0; i7-- ) {
                    int elementAt = this.columnFlags.elementAt( i7 );
                    if( elementAt > 9 ? elementAt / 10 <= index : elementAt == 1 ) {
                        break;
                    }
                    i6++;
                }
            }
            crossTabPromptCell = new CrossTabPromptCell( this );
            // The start column is moved left by the span, so the label begins at the first column
            // it covers.
            crossTabPromptCell.init( fieldElement, i4, i5, i3 + getColumnLabelCount( crossTab2 ) - 2 - i6 + 1, i2, 1, i6 );
            crossTabPromptCell.direction = 2;
            crossTabPromptCell.suppress = this.crossTab.columns[index].suppressGroupLabel;
            crossTabPromptCell.setBackColor( BorderUtil.getBackColor( crossTabColumn ) );
        } else {
            CrossTabRow crossTabRow = crossTab2.rows[index];
            FieldElement fieldElement2 = (FieldElement) crossTabRow.fieldElement.cloneElement();
            Object obj2 = this.rowValues[i2 - 1];
            if( crossTabRow.attributeMap != null ) {
                obj2 = crossTabRow.attributeMap.get( obj2 );
            }
            PromptField promptField2 = new PromptField( this );
            promptField2.value = obj2;
            fieldElement2.field = promptField2;
            crossTabPromptCell = new CrossTabPromptCell( this );
            // Row labels go in column 0 when indented, else column i3, at row i2 +
            // getRowLabelCount - 2, with the row's inset and saved width.
            crossTabPromptCell.init( fieldElement2, fieldElement2.width, i5, crossTab2.indentRowLabel ? 0 : i3, i2 + getRowLabelCount( crossTab2 ) - 2, 1, 1 );
            crossTabPromptCell.extraLeftOffset = crossTab2.rows[index].extraInset;
            crossTabPromptCell.fixedWidth = crossTab2.rows[index].width;
            crossTabPromptCell.direction = 1;
            crossTabPromptCell.suppress = this.crossTab.rows[index].isGroupLabelSuppressed( this );
            if( crossTab2.indentRowLabel ) {
                crossTabPromptCell.setGroupIndex( index );
            }
            crossTabPromptCell.setBackColor( BorderUtil.getBackColor( crossTabRow ) );
        }
        if( BorderUtil.getBackColor( crossTabPromptCell ) == -1 ) {
            crossTabPromptCell.setBackColor( BorderUtil.getBackColor( crossTab2 ) );
        }
    }

    /**
     * Creates all label cells: the row grand total text unless column grand totals are suppressed,
     * row group labels from the bottom up, the column grand total text unless row grand totals are
     * suppressed, then column group labels from right to left.
     */
    private final void addHeaderLabels( CrossTab crossTab2 ) {
        int i = this.columnCount;
        int i2 = 0;
        if( !crossTab2.isSuppressColumnGrandTotals( this ) ) {
            int i3 = this.rowCount - 0;
            int columnLabelCount = getColumnLabelCount( crossTab2 ) - 1;
            Text text = crossTab2.rows[0].text;
            // With indented labels the first paragraph widens by format 4's line width, doubled
            // when above 20, plus two inner margins.
            if( crossTab2.indentRowLabel && text.paragraphs[0] != null ) {
                CrossTabGridLineFormat[] crossTabGridLineFormat = this.crossTab.getCrossTabGridLineFormat();
                int i4 = 0;
                if( this.crossTab.getShowGrid() && crossTabGridLineFormat[4].style != 0 ) {
                    i4 = 0 + crossTabGridLineFormat[4].width;
                }
                if( i4 > 20 ) {
                    i4 *= 2;
                }
                text.paragraphs[0].width += i4 + ( 2 * crossTab2.getCell( 0 ).innerMargin );
            }
            addColumnTextCell( (Text) text.cloneElement(), text.width + ( 2 * crossTab2.getMarginX() ), text.height + ( 2 * crossTab2.getMarginY() ), ( ( i3 + getRowLabelCount( crossTab2 ) ) - 2 ), 0, columnLabelCount, getCellColor( crossTab2, 0, -1 ), 2 );
        }
        if( crossTab2.rows.length > 1 ) {
            int i5 = this.rowCount - 1;
            int i6 = 0;
            // Indented labels: one label per data row at its flag's level.
            if( crossTab2.indentRowLabel ) {
                for( int i7 = i5; i7 >= i6; i7-- ) {
                    if( i7 < this.rowFlags.size() ) {
                        int intValue = ( (Integer) this.rowFlags.elementAt( i7 ) ).intValue();
                        if( intValue > 9 ) {
                            intValue /= 10;
                        }
                        addHeaderElement( crossTab2, intValue, i7 + 1, intValue - 1, crossTab2.rows[0].text.width + ( 2 * crossTab2.getMarginX() ), crossTab2.rows[intValue].text.height + ( 2 * crossTab2.getMarginY() ), false );
                    }
                }
            } else {
                for( int i8 = i5; i8 >= i6; i8-- ) {
                    if( i8 < this.rowFlags.size() ) {
                        int intValue2 = ( (Integer) this.rowFlags.elementAt( i8 ) ).intValue();
                        int i9 = 1;
                        // Only the row at rowCount - 2 reads its level from the flag; all other
                        // rows use level 1, which skips the block below.
                        if( i8 == this.rowCount - 2 ) {
                            i9 = intValue2;
                            if( intValue2 > 9 ) {
                                i9 = intValue2 / 10;
                            }
                        }
                        if( i9 != 1 ) {
                            // For each intermediate level, the flags are searched backward for a
                            // matching or lower subtotal flag and forward for its next occurrence;
                            // the level's label is added at the row after that occurrence, or at
                            // i8 when none is found.
                            for( int i10 = 1; i10 < crossTab2.rows.length - 1; i10++ ) {
                                int i11 = 10 * i10;
                                for( int i12 = i8; i12 >= 0; i12-- ) {
                                    int intValue3 = ( (Integer) this.rowFlags.elementAt( i12 ) ).intValue();
                                    if( ( intValue3 == i11 && i12 != i8 ) || ( intValue3 > 9 && intValue3 < i11 ) ) {
                                        i11 = intValue3;
                                        break;
                                    }
                                    if( intValue3 > 9 ) {
                                        int i13 = intValue3 / 10;
                                    }
                                }
                                int i14 = i8;
                                for( int i15 = i8; i15 < this.rowFlags.size(); i15++ ) {
                                    if( ( (Integer) this.rowFlags.elementAt( i15 ) ).intValue() == i11 ) {
                                        i14 = i15 + 1;
                                        break;
                                    }
                                }
                                addHeaderElement( crossTab2, i10, i14, intValue2 - 1, crossTab2.rows[i10].text.width + ( 2 * crossTab2.getMarginX() ), crossTab2.rows[i10].text.height + ( 2 * crossTab2.getMarginY() ), false );
                            }
                        }
                        // A flag above 9 marks a subtotal row of level flag / 10: its subtotal
                        // text, sized from rowWidths and rowHeights, is added unless suppressed,
                        // followed by that level's label.
                        if( intValue2 > 9 ) {
                            int i16 = intValue2;
                            int i17 = intValue2 / 10;
                            int columnLabelCount2 = ( getColumnLabelCount( crossTab2 ) - i17 ) - 1;
                            if( !crossTab2.rows[i17].isSubTotalSuppressed( this ) ) {
                                int i18 = crossTab2.rowWidths[i17];
                                int i19 = crossTab2.rowHeights[i17];
                                addColumnTextCell( crossTab2.rows[i17].text, i18, i19, ( ( i8 + 1 ) + getRowLabelCount( crossTab2 ) ) - 2, i17, columnLabelCount2, getCellColor( crossTab2, i17, -1 ), 1 );
                            }
                            for( int i20 = i8 - 1; i20 >= i6; i20-- ) {
                                int intValue4 = ( (Integer) this.rowFlags.elementAt( i20 ) ).intValue();
                                if( intValue4 == i16 || ( intValue4 > 9 && intValue4 < i16 ) ) {
                                    break;
                                }
                                if( intValue4 > 9 ) {
                                    int i21 = intValue4 / 10;
                                }
                            }
                            addHeaderElement( crossTab2, i17, i8 + 1, i17 - 1, crossTab2.rows[i17].text.width + ( 2 * crossTab2.getMarginX() ), crossTab2.rows[i17].text.height + ( 2 * crossTab2.getMarginY() ), false );
                        } else {
                            // A plain flag is the label's level directly.
                            int intValue5 = ( (Integer) this.rowFlags.elementAt( i8 ) ).intValue();
                            addHeaderElement( crossTab2, intValue5, i8 + 1, intValue5 - 1, crossTab2.rows[intValue5].text.width + ( 2 * crossTab2.getMarginX() ), crossTab2.rows[intValue5].text.height + ( 2 * crossTab2.getMarginY() ), false );
                        }
                    }
                }
            }
        }
        int i22 = this.columnCount;
        i22--;
        // Column grand total text, spanning getRowLabelCount - 1 slots.
        if( !crossTab2.isSuppressRowGrandTotals( this ) ) {
            Text text2 = crossTab2.columns[0].text;
            addTextCell( text2, text2.width + ( 2 * crossTab2.getMarginX() ), text2.height + ( 2 * crossTab2.getMarginY() ), 0, this.labelDepth + getColumnLabelCount( crossTab2 ) - 1, getCellColor( crossTab2, -1, 0 ) );
        }
        for( int i25 = i22; i25 >= i2; i25-- ) {
            int intValue6 = this.columnFlags.elementAt( i25 );
            int i26 = 1;
            if( i26 != 1 ) {
                for( int i27 = 1; i27 < i26; i27++ ) {
                    int i28 = 10 * i27;
                    for( int i29 = i25; i29 >= 0; i29-- ) {
                        int intValue7 = this.columnFlags.elementAt( i29 );
                        if( intValue7 == i28 || ( intValue7 > 9 && intValue7 < i28 ) ) {
                            break;
                        }
                        if( intValue7 > 9 ) {
                            int i30 = intValue7 / 10;
                        }
                    }
                    int i31 = i25;
                    for( int i32 = i25; i32 < this.columnFlags.size(); i32++ ) {
                        if( this.columnFlags.elementAt( i32 ) == i28 ) {
                            i31 = i32 + 1;
                            break;
                        }
                    }
                    if( i27 == 0 ) {
                        addHeaderElement( crossTab2, i27, i25 + 1, i31, crossTab2.rows[i27].text.width + ( 2 * crossTab2.getMarginX() ), crossTab2.columns[i27].text.height + ( 2 * crossTab2.getMarginY() ), true );
                    } else {
                        addHeaderElement( crossTab2, i27, i25 + 1, i31, crossTab2.rows[i27].fieldElement.width + ( 2 * crossTab2.getMarginX() ), crossTab2.columns[i27].fieldElement.height + ( 2 * crossTab2.getMarginY() ), true );
                    }
                }
            }
            // Subtotal columns: the level is flag / 10; its text cell is added unless suppressed,
            // followed by its label.
            if( intValue6 > 9 ) {
                int i33 = intValue6;
                int i34 = intValue6 / 10;
                if( !crossTab2.columns[i34].isSubTotalSuppressed( this ) ) {
                    addColumnLabelCell( crossTab2.columns[i34].text, crossTab2.columnWidths[i34], crossTab2.columnHeights[i34], i34, i25 + getColumnLabelCount( crossTab2 ) - 1, ( getRowLabelCount( crossTab2 ) - i34 ) - 1, getCellColor( crossTab2, -1, i34 ) );
                }
                for( int i35 = i25 - 1; i35 >= i2; i35-- ) {
                    int intValue8 = this.columnFlags.elementAt( i35 );
                    if( intValue8 == i33 || ( intValue8 > 9 && intValue8 < i33 ) ) {
                        break;
                    }
                    if( intValue8 > 9 ) {
                        int i36 = intValue8 / 10;
                    }
                }
                addHeaderElement( crossTab2, i34, i34 - 1, i25 + 1, crossTab2.columns[i34].fieldElement.width + ( 2 * crossTab2.getMarginX() ), crossTab2.columns[i34].fieldElement.height + ( 2 * crossTab2.getMarginY() ), true );
            } else if( intValue6 == 0 ) {
                addHeaderElement( crossTab2, intValue6, intValue6 - 1, i25 + 1, crossTab2.columns[intValue6].text.width + ( 2 * crossTab2.getMarginX() ), crossTab2.columns[intValue6].text.height + ( 2 * crossTab2.getMarginY() ), true );
            } else {
                addHeaderElement( crossTab2, intValue6, intValue6 - 1, i25 + 1, crossTab2.columns[intValue6].fieldElement.width + ( 2 * crossTab2.getMarginX() ), crossTab2.columns[intValue6].fieldElement.height + ( 2 * crossTab2.getMarginY() ), true );
            }
        }
    }

    /**
     * Sets lines in the header rows within grid[0][0]'s span across the value columns.
     */
    private final void applyRowLines( CrossTabGridLineFormat[] crossTabGridLineFormatArr ) {
        int i;
        CellBase[][] xs = this.grid;
        int i2 = xs[0][0].colSpan;
        // Left lines: format 10 at the first value column, format 6 at later columns where the
        // cell is unlinked or is the last slot of its target's span, and format 11 at the column
        // after the last, filled in the back color when unstyled while format 15 has a style.
        for( int i3 = 0; i3 < getRowHeaderIndex( this.crossTab ) - 1; i3++ ) {
            setHorizontalLine( xs[i3][i2], crossTabGridLineFormatArr[10] );
        }
        int i4 = i2 + 1;
        while( true ) {
            i = i4;
            if( i >= countHeaderColumns() ) {
                break;
            }
            for( int i5 = 0; i5 < getRowHeaderIndex( this.crossTab ) - 1; i5++ ) {
                CellBase cellBase = xs[i5][i];
                CellBase resolveTarget = cellBase.resolveTarget();
                if( xs[i5][( ( i + cellBase.colSpan ) - 1 )] == resolveTarget || resolveTarget == cellBase ) {
                    setHorizontalLine( cellBase, crossTabGridLineFormatArr[6] );
                }
            }
            i4 = i + 1;
        }
        int i6 = i - 1;
        for( int i7 = 0; i7 < getRowHeaderIndex( this.crossTab ) - 1; i7++ ) {
            setHorizontalLine( xs[i7][i6 + 1], crossTabGridLineFormatArr[11] );
        }
        if( xs[0][i6 + 1].leftBorder.leftLineStyle == 0 && this.crossTab.getCrossTabGridLineFormat()[15].style != 0 ) {
            for( int i8 = 0; i8 < getRowHeaderIndex( this.crossTab ) - 1; i8++ ) {
                CellBase cellBase2 = xs[i8][i6 + 1];
                cellBase2.leftBorder.leftLineStyle = 1;
                if( BorderUtil.getBackColor( this.crossTab ) > -1 ) {
                    cellBase2.leftBorder.setForeColor( BorderUtil.getBackColor( this.crossTab ) );
                } else {
                    cellBase2.leftBorder.setForeColor( 16777215 );
                }
            }
        }
        int i9 = 0;
        int i10 = i2;
        while( i10 < countHeaderColumns() ) {
            // Top lines: format 8 on row 0, format 7 on the other span rows for cells that are not
            // links or link to a type 204 cell, and format 9 on the first row below the span.
            setVerticalLine( xs[i9][i10], crossTabGridLineFormatArr[8] );
            i10++;
        }
        int i11;
        for( i11 = 1; i11 < getRowHeaderIndex( this.crossTab ) - 1; i11++ ) {
            for( int i13 = i2; i13 < countHeaderColumns(); i13++ ) {
                CellBase cellBase3 = xs[i11][i13];
                if( cellBase3.resolveTarget().type == 204 || cellBase3.type != 205 ) {
                    setVerticalLine( cellBase3, crossTabGridLineFormatArr[7] );
                }
            }
        }
        for( int i14 = i2; i14 < countHeaderColumns(); i14++ ) {
            setVerticalLine( xs[i11][i14], crossTabGridLineFormatArr[9] );
        }
    }

    /**
     * Sets lines over the value area below grid[0][0]'s span: left lines from format 12 except at
     * the first value column, using format 16 instead for the last column when 12 has no style, 16
     * has one, and the row grand total column is shown and not moved; top lines from format 13
     * except in the first value row.
     */
    private final void applyColumnLines( CrossTabGridLineFormat[] crossTabGridLineFormatArr ) {
        int i;
        CellBase[][] xs = this.grid;
        int i3 = xs[0][0].colSpan;
        int i4 = xs[0][0].rowSpan;
        int leftLineStyle = createHorizontalLine( crossTabGridLineFormatArr[12] ).getLeftLineStyle();
        int leftLineStyle2 = crossTabGridLineFormatArr.length <= 16 ? 0 : createHorizontalLine( crossTabGridLineFormatArr[16] ).getLeftLineStyle();
        int countHeaderColumns = countHeaderColumns();
        int i5 = i4;
        while( true ) {
            i = i5;
            if( i >= countHeaderRows() ) {
                break;
            }
            for( int i6 = i3; i6 < countHeaderColumns; i6++ ) {
                CellBase cellBase = xs[i][i6];
                if( i6 != i3 ) {
                    if( leftLineStyle == 0 && leftLineStyle2 != 0 && i6 == countHeaderColumns - 1 && !this.crossTab.isSuppressRowGrandTotals( this ) && !shouldMoveColumnTotal() ) {
                        setHorizontalLine( cellBase, crossTabGridLineFormatArr[16] );
                    } else {
                        setHorizontalLine( cellBase, crossTabGridLineFormatArr[12] );
                    }
                }
                if( i != i4 ) {
                    setVerticalLine( cellBase, crossTabGridLineFormatArr[13] );
                }
            }
            i5 = i + 1;
        }
        // The row after the area takes top line format 14 and the column after it left line format
        // 15, each filled in the back color when unstyled while format 3 or format 11 respectively
        // has a style.
        int i7 = i - 1;
        int i8;
        for( i8 = i3; i8 < countHeaderColumns(); i8++ ) {
            setVerticalLine( xs[i7 + 1][i8], crossTabGridLineFormatArr[14] );
        }
        int i9 = i8 - 1;
        if( xs[i7 + 1][i3].topBorder.topLineStyle == 0 && this.crossTab.getCrossTabGridLineFormat()[3].style != 0 ) {
            for( int i10 = i3; i10 < countHeaderColumns(); i10++ ) {
                CellBase cellBase2 = xs[i7 + 1][i10];
                cellBase2.topBorder.topLineStyle = 1;
                if( BorderUtil.getBackColor( this.crossTab ) > -1 ) {
                    cellBase2.topBorder.setForeColor( BorderUtil.getBackColor( this.crossTab ) );
                } else {
                    cellBase2.topBorder.setForeColor( 16777215 );
                }
            }
        }
        for( int i11 = i4; i11 < countHeaderRows(); i11++ ) {
            setHorizontalLine( xs[i11][i9 + 1], crossTabGridLineFormatArr[15] );
        }
        if( xs[i4][i9 + 1].leftBorder.leftLineStyle == 0 && this.crossTab.getCrossTabGridLineFormat()[11].style != 0 ) {
            for( int i12 = i4; i12 < countHeaderRows(); i12++ ) {
                CellBase cellBase3 = xs[i12][i9 + 1];
                cellBase3.leftBorder.leftLineStyle = 1;
                if( BorderUtil.getBackColor( this.crossTab ) > -1 ) {
                    cellBase3.leftBorder.setForeColor( BorderUtil.getBackColor( this.crossTab ) );
                } else {
                    cellBase3.leftBorder.setForeColor( 16777215 );
                }
            }
        }
    }

    /**
     * Adds the border row and column first, whether or not the grid is shown, then sets header,
     * row and column lines.
     */
    private final void applyGridLines() {
        CrossTabGridLineFormat[] crossTabGridLineFormat = this.crossTab.getCrossTabGridLineFormat();
        extendGrid();
        if( !this.crossTab.getShowGrid() ) {
            return;
        }
        applyHeaderLines( crossTabGridLineFormat );
        applyRowLines( crossTabGridLineFormat );
        applyColumnLines( crossTabGridLineFormat );
    }

    /**
     * Sets lines in the label columns below grid[0][0]'s span, up to and including the first value
     * column.
     */
    private final void applyHeaderLines( CrossTabGridLineFormat[] crossTabGridLineFormatArr ) {
        int i;
        CellBase[][] xs = this.grid;
        int i2 = xs[0][0].rowSpan;
        // Top lines: format 2 on the first row, format 1 on later rows where the cell is unlinked
        // or shares its target with its left neighbor, and format 3 on the row after the area,
        // filled in the back color when unstyled while format 14 has a style.
        for( int i3 = 0; i3 < getColumnHeaderIndex( this.crossTab ); i3++ ) {
            setVerticalLine( xs[i2][i3], crossTabGridLineFormatArr[2] );
        }
        int i4 = i2 + 1;
        while( true ) {
            i = i4;
            if( i >= countHeaderRows() ) {
                break;
            }
            for( int i5 = 0; i5 < getColumnHeaderIndex( this.crossTab ); i5++ ) {
                CellBase cellBase = xs[i][i5];
                CellBase resolveTarget = cellBase.resolveTarget();
                CellBase cellBase2 = null;
                if( i5 - 1 >= 0 ) {
                    cellBase2 = xs[i][i5 - 1].resolveTarget();
                }
                if( resolveTarget == cellBase || ( cellBase2 != null && cellBase2 == resolveTarget ) ) {
                    setVerticalLine( cellBase, crossTabGridLineFormatArr[1] );
                }
            }
            i4 = i + 1;
        }
        int i6 = i - 1;
        for( int i7 = 0; i7 < getColumnHeaderIndex( this.crossTab ); i7++ ) {
            setVerticalLine( xs[i6 + 1][i7], crossTabGridLineFormatArr[3] );
        }
        if( xs[i6 + 1][0].topBorder.topLineStyle == 0 && this.crossTab.getCrossTabGridLineFormat()[14].style != 0 ) {
            for( int i8 = 0; i8 < getColumnHeaderIndex( this.crossTab ); i8++ ) {
                CellBase cellBase3 = xs[i6 + 1][i8];
                cellBase3.topBorder.topLineStyle = 1;
                if( BorderUtil.getBackColor( this.crossTab ) > -1 ) {
                    cellBase3.topBorder.setForeColor( BorderUtil.getBackColor( this.crossTab ) );
                } else {
                    cellBase3.topBorder.setForeColor( 16777215 );
                }
            }
        }
        // Left lines: format 4 on column 0, format 0 on the middle label columns for type 202
        // cells or links to type 204, and format 5 on the first value column, filled when unstyled
        // while format 10 has a style.
        int i9 = 0;
        int i10 = i2;
        while( i10 < countHeaderRows() ) {
            setHorizontalLine( xs[i10][i9], crossTabGridLineFormatArr[4] );
            i10++;
        }
        int i11;
        for( i11 = 1; i11 < getColumnHeaderIndex( this.crossTab ) - 1; i11++ ) {
            for( int i12 = i2; i12 < countHeaderRows(); i12++ ) {
                CellBase cellBase4 = xs[i12][i11];
                if( cellBase4.resolveTarget().type == 204 || cellBase4.type == 202 ) {
                    setHorizontalLine( cellBase4, crossTabGridLineFormatArr[0] );
                }
            }
        }
        for( int i13 = i2; i13 < countHeaderRows(); i13++ ) {
            CellBase cellBase5 = xs[i13][i11];
            setHorizontalLine( cellBase5, crossTabGridLineFormatArr[5] );
            if( cellBase5.leftBorder.leftLineStyle == 0 && this.crossTab.getCrossTabGridLineFormat()[10].style != 0 ) {
                cellBase5.leftBorder.leftLineStyle = 1;
                if( BorderUtil.getBackColor( this.crossTab ) > -1 ) {
                    cellBase5.leftBorder.setForeColor( BorderUtil.getBackColor( this.crossTab ) );
                } else {
                    cellBase5.leftBorder.setForeColor( 16777215 );
                }
            }
        }
    }

    /**
     * Builds a line from a grid line format with the style as leftLineStyle; a style of 0 is drawn
     * in the cross tab's back color, or 16777215 when that is negative, instead of the format's
     * color.
     */
    private final Line createHorizontalLine( CrossTabGridLineFormat crossTabGridLineFormat ) {
        Line line = new Line( this, this.crossTab.section );
        line.setForeColor( crossTabGridLineFormat.color );
        line.leftLineStyle = crossTabGridLineFormat.style;
        if( crossTabGridLineFormat.style == 0 ) {
            if( BorderUtil.getBackColor( this.crossTab ) > -1 ) {
                line.setForeColor( BorderUtil.getBackColor( this.crossTab ) );
            } else {
                line.setForeColor( 16777215 );
            }
        } else {
            line.setLineStyle( crossTabGridLineFormat.style );
        }
        line.setLineWidth( crossTabGridLineFormat.width );
        return line;
    }

    /**
     * Same as createHorizontalLine but with the style stored as topLineStyle.
     */
    private final Line createVerticalLine( CrossTabGridLineFormat crossTabGridLineFormat ) {
        Line line = new Line( this, this.crossTab.section );
        line.setForeColor( crossTabGridLineFormat.color );
        line.topLineStyle = crossTabGridLineFormat.style;
        if( crossTabGridLineFormat.style == 0 ) {
            if( BorderUtil.getBackColor( this.crossTab ) > -1 ) {
                line.setForeColor( BorderUtil.getBackColor( this.crossTab ) );
            } else {
                line.setForeColor( 16777215 );
            }
        } else {
            line.setLineStyle( crossTabGridLineFormat.style );
        }
        line.setLineWidth( crossTabGridLineFormat.width );
        return line;
    }

    /**
     * The line becomes the cell's left border, which renderGrid merges into vertical runs.
     */
    private final void setHorizontalLine( CellBase cellBase, CrossTabGridLineFormat crossTabGridLineFormat ) {
        cellBase.leftBorder = createHorizontalLine( crossTabGridLineFormat );
    }

    /**
     * The line becomes the cell's top border, which renderGrid merges into horizontal runs.
     */
    private final void setVerticalLine( CellBase cellBase, CrossTabGridLineFormat crossTabGridLineFormat ) {
        cellBase.topBorder = createVerticalLine( crossTabGridLineFormat );
    }

    /**
     * Allocates the grid once, one row and column larger than the used counts so extendGrid can
     * add the border. Example: rowCount 5 and 2 label rows with column grand totals shown give
     * gridRows 6 and 7 array rows.
     */
    private final void ensureGrid() {
        if( this.grid != null ) {
            return;
        }
        this.gridRows = ( this.rowCount + getRowLabelCount( this.crossTab ) ) - ( this.crossTab.isSuppressColumnGrandTotals( this ) ? 2 : 1 );
        this.gridCols = ( this.columnCount + getColumnLabelCount( this.crossTab ) ) - ( this.crossTab.isSuppressRowGrandTotals( this ) ? 1 : 0 );
        this.grid = new CellBase[this.gridRows + 1][this.gridCols + 1];
    }

    /**
     * Creates a PromptCell with direction 2 bound to a text at the given slot, spanning 1 by i4
     * slots.
     */
    private final void addColumnLabelCell( Text text, int width, int height, int i2, int i3, int i4, int backColor ) {
        ensureGrid();
        PromptCell promptCell = new PromptCell( this );
        promptCell.setBackColor( backColor );
        promptCell.direction = 2;
        promptCell.bindText( text, width, height, i3, i2, 1, i4 );
    }

    /**
     * Creates a PromptCell with a caller-chosen direction bound to a text, spanning i5 by 1 slots.
     */
    private final void addColumnTextCell( Text text, int width, int height, int i3, int index, int i5, int i6, int direction ) {
        ensureGrid();
        PromptCell promptCell = new PromptCell( this );
        promptCell.setBackColor( i6 );
        promptCell.direction = direction;
        promptCell.bindText( text, width, height, index, i3, i5, 1 );
    }

    /**
     * Creates a PromptCell with direction 1 spanning 1 by getRowLabelCount - x - 1 slots. Example:
     * x 0 with three columns gives 2.
     */
    private final void addTextCell( Text text, int width, int height, int x, int y, int backColor ) {
        ensureGrid();
        int rowLabelCount = getRowLabelCount( this.crossTab ) - x - 1;
        PromptCell promptCell = new PromptCell( this );
        promptCell.setBackColor( backColor );
        promptCell.direction = 1;
        promptCell.bindText( text, width, height, y, x, 1, rowLabelCount );
    }

    private final void resetCrossTab() {
        this.crossTab.resetCrossTab();
    }

    /**
     * Emits the cross tab element in its own bounds without building a grid and returns its
     * height.
     */
    private int renderSimpleCrossTab( CrossTab crossTab2, BinaryWriter binaryWriter ) throws ReportException {
        onElementWithBuffer( crossTab2.x, crossTab2.y, crossTab2.width, crossTab2.height, crossTab2, binaryWriter );
        onBeanPrepare();
        layoutElementWithBorders( crossTab2.x, crossTab2.y, crossTab2.width, crossTab2.height, crossTab2, binaryWriter );
        return crossTab2.height;
    }

    @Override // com.inet.report.ReportRenderer
    protected int layoutCrossTab( CrossTab crossTab2, int i ) throws ReportException {
        // autoSizeFlag forces a fresh population and layout.
        if( crossTab2.autoSizeFlag ) {
            this.gridPages = null;
        }
        assignElementIds( crossTab2, new int[]{ this.id } );
        if( this.gridPages == null ) {
            // These fields now refer to the cross tab's own lists, which the population step
            // fills.
            this.rowFlags = crossTab2.columnBuffer;
            this.columnFlags = crossTab2.rowIndexes;
            this.cellData = crossTab2.footerList;
            new CrossTabPopulator( this ).populateCrossTab( crossTab2, (int[][]) null );
            this.rowCount = this.rowValues.length + 1;
            this.columnCount = this.labelDepth;
            boolean z = true;
            // z stays true only when every entry is the "<>" string, including an empty list; that
            // case draws the element without a grid.
            for( int i3 = 0; i3 < this.cellData.size(); i3++ ) {
                Object elementAt = this.cellData.elementAt( i3 );
                if( elementAt == null || ( elementAt != null && !elementAt.equals( "<>" ) ) ) {
                    z = false;
                }
            }
            if( z ) {
                return renderSimpleCrossTab( crossTab2, this.beanBuffer );
            }
        }
        return renderCrossTab( crossTab2, this.beanBuffer );
    }

    /**
     * Draws a merged border line as one segment from its top-left to its bottom-right corner,
     * shifted by the section's y; a null line draws nothing.
     */
    private final void renderLine( Line line, BinaryWriter binaryWriter ) throws ReportException {
        if( line == null ) {
            return;
        }
        CrossTabBorderLine crossTabBorderLine = new CrossTabBorderLine( this );
        crossTabBorderLine.foreColor = line.foreColor;
        crossTabBorderLine.leftLineStyle = line.leftLineStyle;
        crossTabBorderLine.topLineStyle = line.topLineStyle;
        crossTabBorderLine.minHeight = line.minHeight;
        int i = this.crossTab.section.y;
        drawLineSegment( line.x, line.y + i, line.x + line.width, line.y + line.height + i, crossTabBorderLine, false );
    }

    /**
     * Largest top plus bottom offset among the elements, or -1 for an empty array.
     */
    private final int maxElementBottom( Element[] elementArr ) {
        int i = -1;
        for( int i2 = 0; i2 < elementArr.length; i2++ ) {
            i = Math.max( i, elementArr[i2].getBottomOffset() + elementArr[i2].getTopOffset() );
        }
        return i;
    }

    /**
     * For each body row, every merged cell gets the row's largest field padding as its span index,
     * so spacing is the same across the row.
     */
    private final void alignFieldRows() {
        for( int i = getRowLabelCount( this.crossTab ) - 1; i < countHeaderRows(); i++ ) {
            int i2 = -1;
            for( int i3 = getColumnLabelCount( this.crossTab ) - 1; i3 < countHeaderColumns(); i3++ ) {
                i2 = Math.max( maxElementBottom( ( (CrossTabMergedCell) this.grid[i][i3] ).leftFields ), i2 );
            }
            for( int i4 = getColumnLabelCount( this.crossTab ) - 1; i4 < countHeaderColumns(); i4++ ) {
                ( (CrossTabMergedCell) this.grid[i][i4] ).setSpanIndex( i2 );
            }
        }
    }

    /**
     * For single-field cells, each body row finds the largest top and largest bottom offset of the
     * field; every merged cell gets their sum as span index, the top in startRow and the bottom in
     * startColumn. Rows where no cell has a field are left unchanged.
     */
    private final void alignFieldCells() {
        for( int i = getRowLabelCount( this.crossTab ) - 1; i < countHeaderRows(); i++ ) {
            int[] iArr = { -1, -1 };
            for( int i2 = getColumnLabelCount( this.crossTab ) - 1; i2 < countHeaderColumns(); i2++ ) {
                CrossTabMergedCell crossTabMergedCell = (CrossTabMergedCell) this.grid[i][i2];
                if( crossTabMergedCell.leftFields[0] != null ) {
                    iArr[0] = Math.max( iArr[0], crossTabMergedCell.leftFields[0].getTopOffset() );
                    iArr[1] = Math.max( iArr[1], crossTabMergedCell.leftFields[0].getBottomOffset() );
                }
            }
            if( iArr[0] != -1 && iArr[1] != -1 ) {
                int i3 = iArr[0] + iArr[1];
                for( int i4 = getColumnLabelCount( this.crossTab ) - 1; i4 < countHeaderColumns(); i4++ ) {
                    CrossTabMergedCell crossTabMergedCell2 = (CrossTabMergedCell) this.grid[i][i4];
                    crossTabMergedCell2.setSpanIndex( i3 );
                    crossTabMergedCell2.startRow = iArr[0];
                    crossTabMergedCell2.startColumn = iArr[1];
                }
            }
        }
    }

    /**
     * Lays out one cell's content at its position: type 201 cells are CrossTabMergedCell values,
     * 202 PromptCell texts and 204 CrossTabPromptCell labels; type 206 cells are not positioned,
     * and other types draw nothing here.
     */
    private final void renderCell( CellBase cellBase, int width, int height, int row, int col, BinaryWriter binaryWriter ) throws ReportException {
        cellBase.inCrossTab = true;
        if( cellBase.type != 206 ) {
            positionElement( cellBase.x, cellBase.y, width, height, cellBase );
        }
        switch( cellBase.type ) {
            case 201:
                CrossTabMergedCell crossTabMergedCell = (CrossTabMergedCell) cellBase;
                // Fields stack downward: each is placed the span index below the running position,
                // which then moves past the field's height and another span index.
                int topBorderWidth = crossTabMergedCell.leftFields[0].y = cellBase.y + this.crossTab.getMarginY() + cellBase.getMarginY();
                for( int i5 = 0; i5 < crossTabMergedCell.leftFields.length; i5++ ) {
                    int spanIndex = topBorderWidth + crossTabMergedCell.getSpanIndex();
                    FieldElement fieldElement = crossTabMergedCell.leftFields[i5];
                    fieldElement.setSuppressIfDuplicated( false );
                    fieldElement.setSuppressIfDuplicatedFormula( null );
                    int leftOffset = cellBase.getLeftOffset();
                    int leftOffset2 = cellBase.getLeftOffset() + cellBase.getRightOffset();
                    // With cell margins hidden and a padding recorded for the column, that padding
                    // replaces the cell's offsets, split evenly on both sides. Example: padding 60
                    // gives 30 on the left and 60 in total.
                    if( !this.crossTab.getShowCellMargins() && this.colPadding[col] != 0 ) {
                        leftOffset2 = this.colPadding[col];
                        leftOffset = leftOffset2 / 2;
                    }
                    fieldElement.y = spanIndex;
                    fieldElement.x = cellBase.x + this.crossTab.getMarginX() + cellBase.getMarginX() + leftOffset;
                    fieldElement.width = cellBase.getWidth() - ( 2 * ( this.crossTab.getMarginX() + cellBase.getMarginX() ) ) - leftOffset2;
                    // A single field fills the cell height minus margins, startRow and the bottom
                    // offset, and starts startRow below the margins.
                    if( crossTabMergedCell.leftFields.length == 1 ) {
                        fieldElement.height = crossTabMergedCell.getHeight() - ( 2 * ( this.crossTab.getMarginY() + cellBase.getMarginY() ) ) - crossTabMergedCell.startRow - crossTabMergedCell.getBottomOffset();
                        fieldElement.y -= crossTabMergedCell.getSpanIndex();
                        fieldElement.y += crossTabMergedCell.startRow;
                    }
                    fieldElement.inCrossTab = true;
                    topBorderWidth = spanIndex + ( crossTabMergedCell.getSpanIndex() + fieldElement.height );
                    applyCellMargins( fieldElement );
                    if( !fieldElement.evaluateSuppress( this ) ) {
                        layoutFieldElement( fieldElement, fieldElement.height );
                    }
                }
                return;
            case 202:
                PromptCell promptCell = (PromptCell) cellBase;
                Text text = promptCell.layoutText();
                text.inCrossTab = true;
                if( !text.evaluateSuppress( this ) ) {
                    int i6 = text.y;
                    int i7 = text.height;
                    int topOffset = promptCell.getTopOffset();
                    int bottomOffset = promptCell.getBottomOffset();
                    int min = Math.min( topOffset, bottomOffset );
                    int i8 = 0;
                    if( bottomOffset < min ) {
                        i8 = 0 + ( min - bottomOffset );
                    }
                    if( topOffset < min ) {
                        text.y += min - topOffset;
                        i8 += min - topOffset;
                    }
                    text.height -= i8;
                    applyCellMargins( text );
                    layoutText( text, text.height );
                    // y and height are put back after layout, so a later render of the same cell
                    // starts from the unshifted values.
                    text.y = i6;
                    text.height = i7;
                }
                return;
            case 204:
                CrossTabPromptCell crossTabPromptCell = (CrossTabPromptCell) cellBase;
                FieldElement fieldElement2 = crossTabPromptCell.toFieldElement();
                fieldElement2.inCrossTab = true;
                if( !fieldElement2.evaluateSuppress( this ) ) {
                    int i9 = fieldElement2.y;
                    int i10 = fieldElement2.height;
                    // Group labels are inset by half of rowPaddingMax at top and bottom for this
                    // layout only, then restored.
                    fieldElement2.y += this.rowPaddingMax / 2;
                    fieldElement2.height -= this.rowPaddingMax;
                    applyCellMargins( fieldElement2 );
                    layoutFieldElement( fieldElement2, fieldElement2.height );
                    fieldElement2.y = i9;
                    fieldElement2.height = i10;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Shrinks an element inside its own borders: a left border moves it 35 right and narrows it by
     * 20, top, right and bottom borders take 20 each, and a drop shadow takes 15 on a right or
     * bottom side without a border.
     */
    private void applyCellMargins( Element element ) {
        if( BorderUtil.getLeftBorderStyle( element ) != 0 ) {
            element.x += 35;
            element.width -= 20;
        }
        if( BorderUtil.getTopBorderStyle( element ) != 0 ) {
            element.y += 20;
            element.height -= 20;
        }
        if( BorderUtil.getRightBorderStyle( element ) != 0 ) {
            element.width -= 20;
        }
        if( BorderUtil.getRightBorderStyle( element ) == 0 && BorderUtil.hasDropShadow( element ) ) {
            element.width -= 15;
        }
        if( BorderUtil.getBottomBorderStyle( element ) != 0 ) {
            element.height -= 20;
        }
        if( BorderUtil.getBottomBorderStyle( element ) == 0 && BorderUtil.hasDropShadow( element ) ) {
            element.height -= 15;
        }
    }

    /**
     * Renders a page: cells column by column from the top while left borders merge into vertical
     * runs, then top borders merge row by row into horizontal runs. Lines are drawn after all
     * cells from three lists: inner vertical lines, inner horizontal lines, then the lines at the
     * header boundaries and the page's ends.
     */
    protected void renderGrid( CellBase[][] xs, BinaryWriter binaryWriter ) throws ReportException {
        ObjectList objectList = new ObjectList();
        ObjectList objectList2 = new ObjectList();
        ObjectList objectList3 = new ObjectList();
        int rowHeaderIndex = getRowHeaderIndex( this.crossTab ) - 1;
        int columnHeaderIndex = getColumnHeaderIndex( this.crossTab ) - 1;
        // A page without a corner cell at its top-left has no label column boundary.
        if( !( xs[0][0] instanceof CrossTabCornerCell ) ) {
            columnHeaderIndex = 0;
        }
        // Cells reaching the page's bottom or right edge use their plain height or width field
        // instead of getHeight or getWidth.
        int i3 = xs[xs.length - 1][0].y - xs[0][0].y;
        if( xs[xs.length - 1][0].topBorder != null ) {
            i3 += xs[xs.length - 1][0].topBorder.getLineWidth();
        }
        int i4 = xs[0][xs[0].length - 1].x - xs[0][0].x;
        if( xs[0][xs[0].length - 1].leftBorder != null ) {
            i4 += xs[0][xs[0].length - 1].leftBorder.getLineWidth();
        }
        int i5 = 0;
        int i12 = 0;
        Object obj = null;
        Line line = null;
        for( int i6 = 0; i6 < xs[0].length; i6++ ) {
            Line line3 = null;
            for( int i7 = 0; i7 < xs.length; i7++ ) {
                int width = xs[i7][i6].getWidth();
                int height = xs[i7][i6].getHeight();
                if( xs[i7][i6].x + width >= i4 ) {
                    width = xs[i7][i6].width;
                }
                if( xs[i7][i6].y + height >= i3 ) {
                    height = xs[i7][i6].height;
                }
                if( xs[i7][i6].leftBorder != null ) {
                    // In header rows link cells are skipped, while a PromptCell closes the current
                    // run with 15 added, files it and renders at once.
                    if( i7 < rowHeaderIndex ) {
                        if( xs[i7][i6] instanceof CrossTabLinkElement ) {
                            continue;
                        }
                        if( xs[i7][i6] instanceof PromptCell ) {
                            if( line3 == null ) {
                                line3 = (Line) xs[i7][i6].leftBorder.clone();
                            } else {
                                line3.height += xs[i7][i6].leftBorder.height;
                            }
                            line3.height += 15;
                            if( i6 == columnHeaderIndex ) {
                                objectList3.addElement( line3 );
                            } else {
                                objectList.addElement( line3 );
                            }
                            line3 = null;
                            renderCell( xs[i7][i6], width, height, i7, i6, binaryWriter );
                            continue;
                        }
                    }
                    if( line3 == null ) {
                        line3 = (Line) xs[i7][i6].leftBorder.clone();
                    } else if( i7 == rowHeaderIndex ) {
                        line3.height += 15;
                        if( i6 == columnHeaderIndex ) {
                            objectList3.addElement( line3 );
                        } else {
                            objectList.addElement( line3 );
                        }
                        line3 = (Line) xs[i7][i6].leftBorder.clone();
                    } else {
                        line3.height += xs[i7][i6].leftBorder.height;
                    }
                } else if( line3 != null ) {
                    if( i7 < rowHeaderIndex ) {
                        line3.height += 15;
                    }
                    if( i6 <= columnHeaderIndex ) {
                        if( xs[i7][i6] instanceof CrossTabLinkElement && !( xs[i7][i6].getLinkTarget() instanceof PromptCell ) ) {
                            continue;
                        }
                        if( i6 != 0 && i6 != columnHeaderIndex ) {
                            objectList.addElement( line3 );
                        } else {
                            objectList3.addElement( line3 );
                        }
                    } else {
                        objectList3.addElement( line3 );
                    }
                    line3 = null;
                }
                renderCell( xs[i7][i6], width, height, i7, i6, binaryWriter );
                // When the first body row is reached in the page's first value column, the
                // description section is drawn in the area of grid[0][0].
                if( i7 == rowHeaderIndex && columnHeaderIndex > 0 && i6 == columnHeaderIndex ) {
                    renderDescriptionSection( xs[0][0].x + this.currentSection.getX(), xs[0][0].y + this.currentSection.getY(), this.grid[0][0].getWidth(), this.grid[0][0].getHeight() );
                }
            }
            if( line3 != null ) {
                objectList3.addElement( line3 );
                line3 = null;
            }
        }
        // Top borders merge along each row; link cells add no width, and the run splits at the
        // label column boundary with 15 added.
        for( int i8 = 0; i8 < xs.length; i8++ ) {
            line = null;
            for( int i9 = 0; i9 < xs[0].length; i9++ ) {
                if( xs[i8][i9].topBorder != null ) {
                    if( line == null ) {
                        line = (Line) xs[i8][i9].topBorder.clone();
                    } else if( i9 == columnHeaderIndex ) {
                        line.width += 15;
                        if( i8 == xs.length - 1 ) {
                            objectList3.addElement( line );
                        } else {
                            objectList2.addElement( line );
                        }
                        line = (Line) xs[i8][i9].topBorder.clone();
                    } else if( !( xs[i8][i9] instanceof CrossTabLinkElement ) ) {
                        line.width += xs[i8][i9].topBorder.width;
                    }
                } else if( line != null ) {
                    if( i8 == rowHeaderIndex || i8 == xs.length - 1 ) {
                        objectList3.addElement( line );
                    } else {
                        objectList2.addElement( line );
                    }
                    line = null;
                }
            }
            if( line != null ) {
                if( i8 == rowHeaderIndex ) {
                    objectList3.addElement( line );
                } else {
                    objectList2.addElement( line );
                }
                line = null;
            }
        }
        if( line != null ) {
            objectList3.addElement( line );
        }
        // Drawing order: inner vertical lines, inner horizontal lines, then the third list last.
        for( int i10 = 0; i10 < objectList.size(); i10++ ) {
            renderLine( (Line) objectList.elementAt( i10 ), binaryWriter );
        }
        for( int i11 = 0; i11 < objectList2.size(); i11++ ) {
            renderLine( (Line) objectList2.elementAt( i11 ), binaryWriter );
        }
        for( int i13 = 0; i13 < objectList3.size(); i13++ ) {
            renderLine( (Line) objectList3.elementAt( i13 ), binaryWriter );
        }
    }

    /**
     * Draws the cross tab's description section elements whose origin lies within the given box,
     * with currentX and currentY temporarily set to the box's corner and restored afterwards.
     * Growth is turned off for each element, and element types are dispatched to the matching
     * layout call for text, field, line, other line element, picture, database picture and bean.
     */
    private final void renderDescriptionSection( int x, int y, int width, int height ) throws ReportException {
        int i2 = this.currentY;
        int i3 = this.currentX;
        this.currentX = x;
        this.currentY = y;
        Element[] elements = this.crossTab.getDescriptionSection().getElements();
        for( int i4 = 0; i4 < elements.length; i4++ ) {
            Element element = elements[i4];
            element.setCanGrow( false );
            if( element.getX() <= width && element.getY() <= height ) {
                switch( element.type ) {
                    case 35:
                        Text text = (Text) element;
                        // A text without paragraphs gets an empty one before layout.
                        if( text.paragraphs.length == 0 ) {
                            text.addParagraph().addTextPart( "" );
                        }
                        layoutText( text, height );
                        break;
                    case 36:
                        layoutFieldElement( (FieldElement) element, height - element.y );
                        break;
                    case 37:
                    case 38:
                        AbstractLineElement lineElement = (AbstractLineElement) element;
                        if( lineElement.type == 37 ) {
                            drawLine( y, (Line) element );
                            break;
                        }
                        drawLineElement( y, lineElement );
                        break;
                    case 46:
                        layoutPicture( (Picture) element );
                        break;
                    case 48:
                        layoutDatabasePicture( (DatabasePicture) element );
                        break;
                    case 68:
                        renderBean( (JavaBean) element, height - element.y );
                        break;
                    default:
                        break;
                }
            }
        }
        this.currentY = i2;
        this.currentX = i3;
    }
}
