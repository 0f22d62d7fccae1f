package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;

/**
 * Stores layout data for a cross tab section on a Page.
 */
class CrossTabSectionLayout
{
    /**
     * All page geometry is computed once in the constructor; the getters only return those
     * results.
     */
    private final CrossTabLayoutContext context;

    private final int startRow;

    private final int startColumn;

    private final boolean repeatColumnHeader;

    private final boolean repeatRowHeader;

    /**
     * The column limit passed on creation.
     */
    private final int columnLimit;

    /**
     * The row limit passed on creation.
     */
    private final int rowLimit;

    /**
     * The available width left on the page
     */
    private final int availableWidth;

    /**
     * The available height left on the page.
     */
    private final int availableHeight;

    /**
     * The number of columns in the column header (only first one on page).
     */
    private int headerColumnCount;

    /**
     * The number of rows in the row header (only first one on page).
     */
    private int headerRowCount;

    /**
     * The number of columns in the grid model.
     */
    private final int columnCount;

    /**
     * The number of rows in the grid model.
     */
    private final int rowCount;

    /**
     * The width of each printable column.
     */
    private int[] columnWidths;

    /**
     * The overall width of the grid
     */
    private int width;

    /**
     * The height of each printable row.
     */
    private int[] rowHeights;

    /**
     * The overall height of the grid
     */
    private int totalHeight;

    /**
     * The number of columns on this page.
     */
    private int spanColumns;

    /**
     * The number of rows on this page.
     */
    private int spanRows;

    /**
     * The top row of the next page or -1 if no split occurs.
     */
    private int splitRow = -1;

    /**
     * The left column of the next page or -1 if no split occurs.
     */
    private int splitColumn = -1;

    /**
     * The formatting as defined for the column header cells.
     */
    private final CrossTabGridLineFormat outerTopBorder;

    /**
     * The formatting as defined for the column header cells.
     */
    private final CrossTabGridLineFormat outerBottomBorder;

    /**
     * The formatting as defined for the row header cells.
     */
    private final CrossTabGridLineFormat outerLeftBorder;

    /**
     * The formatting as defined for the row header cells.
     */
    private final CrossTabGridLineFormat outerRightBorder;

    /**
     * The formatting as defined for the grid body cells.
     */
    private final CrossTabGridLineFormat innerLeftBorder;

    /**
     * The formatting as defined for the grid body cells.
     */
    private final CrossTabGridLineFormat innerRightBorder;

    /**
     * The formatting as defined for the grid body cells.
     */
    private final CrossTabGridLineFormat innerTopBorder;

    /**
     * The formatting as defined for the grid body cells.
     */
    private final CrossTabGridLineFormat innerBottomBorder;

    /**
     * The padding to apply left of cell values.
     */
    private final int columnPaddingStart;

    /**
     * The padding to apply right of cell values.
     */
    private final int columnPaddingEnd;

    /**
     * The padding to apply above of cell values.
     */
    private final int rowPaddingStart;

    /**
     * The padding to apply below of cell values.
     */
    private final int rowPaddingEnd;

    /**
     * Set when no columns could be added.
     */
    private boolean noColumns;

    /**
     * Set when no rows could be added.
     */
    private boolean noRows;

    /**
     * Set when this page needs to continue on a separate page.
     */
    private boolean hasRowsBelow;

    /**
     * Creates a new cross tab layout context for the page layout execution.
     *
     * @param context
     *            the basic layout context
     * @param startColumn
     *            the first column to display
     * @param startRow
     *            the first row to display
     * @param columnLimit
     *            the column limit
     * @param rowLimit
     *            the row limit
     * @param availableWidth
     *            the available width left on the page
     * @param availableHeight
     *            the available height left on the page
     * @throws ReportException
     *             if computing the sizes fails
     */
    CrossTabSectionLayout( CrossTabLayoutContext context, int startColumn, int startRow, int columnLimit, int rowLimit,
                           int availableWidth, int availableHeight ) throws ReportException
    {
        this.context = context;
        this.startColumn = startColumn;
        this.startRow = startRow;

        this.columnLimit = columnLimit;
        this.rowLimit = rowLimit;

        this.availableWidth = availableWidth;
        this.availableHeight = availableHeight;

        CrossTabGridModel gridModel = context.getGridModel();
        this.columnCount = gridModel.getColumnCount();
        this.rowCount = gridModel.getRowCount();

        // load header format settings
        CrossTabStyleSettings style = context.getColumnHeader().getStyleSettings();
        this.outerTopBorder = style.getTopLine();
        this.outerBottomBorder = style.getBottomLine();

        style = context.getRowHeader().getStyleSettings();
        this.outerLeftBorder = style.getLeftLine();
        this.outerRightBorder = style.getRightLine();

        // load grid settings for paddings and cell separators
        style = gridModel.getStyleSettings();
        this.innerTopBorder = style.getTopLine();
        this.rowPaddingStart = style.getRowPaddingStart();
        this.innerLeftBorder = style.getLeftLine();
        this.columnPaddingStart = style.getColumnPaddingStart();
        this.innerBottomBorder = style.getBottomLine();
        this.rowPaddingEnd = style.getRowPaddingEnd();
        this.innerRightBorder = style.getRightLine();
        this.columnPaddingEnd = style.getColumnPaddingEnd();

        CrossTabGridSettings settings = context.getSettings();
        this.repeatColumnHeader = settings.isRepeatColumnHeader();
        this.repeatRowHeader = settings.isRepeatRowHeader();

        // This must come last, after borders, paddings and repeat flags are loaded, since
        // computeSizes reads them.
        computeSizes();
    }

    /**
     * Computes the geometric sizes for the current page.
     *
     * @throws ReportException
     *             if computing the sizes fails
     */
    private void computeSizes() throws ReportException
    {
        int availableWidth = this.availableWidth;
        int availableHeight = this.availableHeight;

        CrossTabHeader2 columnHeader = context.getColumnHeader();
        CrossTabHeader2 rowHeader = context.getRowHeader();
        int[] headerColumnWidths = null;
        // A header takes its space before the grid only on the first page in its direction or when
        // repeating is on. Otherwise its count stays 0, and findCell treats every position in that
        // direction as grid.
        if( startColumn == 0 || repeatColumnHeader )
        {
            availableWidth -= columnHeader.getWidth();
            headerColumnWidths = columnHeader.getColumnWidths();
            headerColumnCount = columnHeader.getColumnCount();
        }
        int[] headerRowHeights = null;
        if( startRow == 0 || repeatRowHeader )
        {
            availableHeight -= rowHeader.getHeight();
            headerRowHeights = rowHeader.getRowHeights();
            headerRowCount = rowHeader.getRowCount();
        }
        int columnsWidth = 0;
        int rowsHeight = 0;
        CrossTabBlankCell blankCell = context.getBlankCell();
        // This must match noGrid in findCell. Without a header pair and at the top-left start,
        // only the blank cell is shown.
        if( ( headerColumnCount > 0 && headerRowCount > 0 ) || startColumn != 0 || startRow != 0 )
        {
            CrossTabGridModel gridModel = context.getGridModel();
            columnsWidth = rowHeader.computeWidth( startColumn, availableWidth, columnPaddingStart, columnPaddingEnd );
            // A non-positive result means not a single column fits the remaining width, and
            // columnWidths stays null.
            if( columnsWidth > 0 )
            {
                this.columnWidths = CrossTabArrays.mergeSizes( headerColumnWidths,
                                                               gridModel.getColumnSizes( startColumn, columnsWidth ) );
            }
            else
            {
                noColumns = true;
            }
            rowsHeight = columnHeader.computeHeight( startRow, availableHeight, rowPaddingStart, rowPaddingEnd );
            // Same along rows: a non-positive result leaves rowHeights null.
            if( rowsHeight > 0 )
            {
                this.rowHeights = CrossTabArrays.mergeSizes( headerRowHeights,
                                                             gridModel.getRowSizes( startRow, rowsHeight ) );
            }
            else
            {
                noRows = true;
            }

        }
        else
        {
            // no headers and first column on page -> show blank cell only
            this.columnWidths = new int[] { blankCell.getWidth() };
            this.rowHeights = new int[] { blankCell.getHeight() };
        }
        // If either direction got nothing, width, totalHeight and both spans stay 0, so getHeight
        // returns 0.
        if( this.columnWidths != null && this.rowHeights != null )
        {
            this.width = CrossTabArrays.sum( columnWidths, 0, columnWidths.length );
            this.totalHeight = CrossTabArrays.sum( rowHeights, 0, rowHeights.length );
            this.spanColumns = columnWidths.length;
            this.spanRows = rowHeights.length;
        }
        // Split rule: if all columns fit, the next page restarts at column 0 below the rows placed
        // here, or there is no split when the rows fit too. Otherwise the next page continues at
        // startColumn plus columnsWidth on the same start row.
        if( startColumn + columnsWidth >= columnCount )
        {
            // whole remaining grid?
            if( startRow + rowsHeight < rowCount )
            {
                splitColumn = 0;
                splitRow = startRow + rowsHeight;
            }
        }
        else
        {
            splitColumn = startColumn + columnsWidth;
            splitRow = startRow;
        }
        // This is set independently of the column split, so a page can split sideways and also
        // have rows below.
        if( startRow + rowsHeight < rowCount )
        {
            hasRowsBelow = true;
        }
    }

    /**
     * Returns the cell at the given location (relative to this page) including headers.
     *
     * @param column
     *            the cell column relative to this page
     * @param row
     *            the cell row relative to this page
     * @return the cell stored at the given position, null if not defined
     */
    CrossTabCell findCell( int column, int row )
    {
        CrossTabCell cell = null;
        // Coordinates are page-relative. The first headerColumnCount columns and headerRowCount
        // rows are header area.
        boolean inHeaderColumns = column >= 0 && column < headerColumnCount;
        boolean inHeaderRows = row >= 0 && row < headerRowCount;
        boolean noGrid = !( ( headerColumnCount > 0 && headerRowCount > 0 ) || startColumn != 0 || startRow != 0 );

        // determine absolute row/column
        int absoluteColumn = startColumn + column;
        int absoluteRow = startRow + row;
        // shift start for header columns/rows located in blank cell area
        int gridColumn = absoluteColumn - headerColumnCount;
        int gridRow = absoluteRow - headerRowCount;

        if( ( inHeaderColumns && inHeaderRows ) || noGrid )
        {
            // corner position: retrieve blank cell
            if( column == 0 && row == 0 )
            {
                cell = context.getBlankCell().getCell( 0, 0 );
            }
        }
        else if( inHeaderColumns )
        {
            // column header
            CrossTabHeader2 columnHeader = context.getColumnHeader();
            CrossTabSpanCell spanCell = (CrossTabSpanCell)columnHeader.getCell( column, gridRow );
            // The corner fallback is tried only on the first row below the header.
            if( spanCell == null && row == headerRowCount )
            {
                // also consider corner (for first row after the header)
                spanCell = (CrossTabSpanCell)columnHeader.getCornerEnd( column, gridRow );
            }
            if( spanCell != null )
            {
                // trim row span to match last row on this page
                int overflow = ( row + spanCell.getRowSpan() - 1 ) - ( spanRows - 1 );
                if( overflow > 0 )
                {
                    int trimmed = spanCell.getRowSpan() - overflow;
                    spanCell = spanCell.withSpan( spanCell.getColumn(), spanCell.getRow(), spanCell.getColumnSpan(),
                                                  trimmed );
                }
                cell = applyRowBorders( spanCell, row );
            }
        }
        else if( inHeaderRows )
        {
            // row header
            CrossTabHeader2 rowHeader = context.getRowHeader();
            CrossTabSpanCell spanCell = (CrossTabSpanCell)rowHeader.getCell( gridColumn, row );
            // The corner fallback is tried only on the first column after the header.
            if( spanCell == null && column == headerColumnCount )
            {
                // also consider corner (for first column after the header)
                spanCell = (CrossTabSpanCell)rowHeader.getCornerStart( gridColumn, row );
            }
            if( spanCell != null )
            {
                // trim column span to match last column on this page
                int overflow = ( column + spanCell.getColumnSpan() - 1 ) - ( spanColumns - 1 );
                if( overflow > 0 )
                {
                    int trimmed = spanCell.getColumnSpan() - overflow;
                    spanCell = spanCell.withSpan( spanCell.getColumn(), spanCell.getRow(), trimmed,
                                                  spanCell.getRowSpan() );
                }
                cell = applyColumnBorders( spanCell, column );
            }
        }
        else
        {
            // grid data cell
            cell = context.getGridModel().getCell( gridColumn, gridRow );
            // Missing grid cells stay null and get no borders.
            if( cell != null )
            {
                cell = applyCellBorders( cell, column, row );
            }
        }
        return cell;
    }

    /**
     * Modifies the header cells by adding the page's borders at the first and last row.
     *
     * @param cell
     *            the cell to modify
     * @param row
     *            the relative start row of the cell section on this page
     * @return the modified cell or the passed cell if no border replacement was necessary
     */
    CrossTabSpanCell applyRowBorders( CrossTabSpanCell cell, int row )
    {
        CrossTabSpanCell result = cell;
        // add top line on first row
        if( row == headerRowCount )
        {
            result = (CrossTabSpanCell)result.copy();
            result.setPageTopBorder( outerTopBorder );
        }
        // add bottom line on last row
        if( row + cell.getRowSpan() == spanRows )
        {
            result = (CrossTabSpanCell)result.copy();
            result.setPageBottomBorder( outerBottomBorder );
        }
        return result;
    }

    /**
     * Modifies the header cells by adding the page's borders at the first and last column.
     *
     * @param cell
     *            the cell to modify
     * @param column
     *            the relative start column of the cell section on this page
     * @return the modified cell or the passed cell if no border replacement was necessary
     */
    CrossTabSpanCell applyColumnBorders( CrossTabSpanCell cell, int column )
    {
        CrossTabSpanCell result = cell;
        // add left line on first column
        if( column == headerColumnCount )
        {
            result = (CrossTabSpanCell)result.copy();
            result.setPageLeftBorder( outerLeftBorder );
        }
        // add right line on last column
        if( column + cell.getColumnSpan() == spanColumns )
        {
            result = (CrossTabSpanCell)result.copy();
            result.setPageRightBorder( outerRightBorder );
        }
        return result;
    }

    /**
     * Modifies data cells by adding the page's borders at the first and last row and column.
     *
     * @param cell
     *            the cell to modify
     * @param column
     *            the relative column within this page
     * @param row
     *            the relative row within this page
     * @return the modified cell or the passed cell if no border replacement was necessary
     */
    CrossTabCell applyCellBorders( CrossTabCell cell, int column, int row )
    {
        // The cell is copied at most once and can receive any combination of the four page
        // borders, e.g. all four on a one-cell page. Cells away from the edges are returned as
        // passed.
        CrossTabCell result = null;
        // add top line on first row
        if( row == headerRowCount )
        {
            result = cell.copy();
            result.setPageTopBorder( innerTopBorder );
        }
        // add bottom line on last row
        if( row == spanRows - 1 )
        {
            if( result == null )
            {
                result = cell.copy();
            }
            result.setPageBottomBorder( innerBottomBorder );
        }
        // add left line on first column
        if( column == headerColumnCount )
        {
            if( result == null )
            {
                result = cell.copy();
            }
            result.setPageLeftBorder( innerLeftBorder );
        }
        // add right line on last column
        if( column == spanColumns - 1 )
        {
            if( result == null )
            {
                result = cell.copy();
            }
            result.setPageRightBorder( innerRightBorder );
        }
        if( result == null )
        {
            result = cell;
        }
        return result;
    }

    /**
     * The final total height of this section
     *
     * @return the height
     */
    public int getHeight()
    {
        return this.totalHeight;
    }

    /**
     * Returns the document to which this section belongs.
     *
     * @return the document of this section
     */
    public Adornment getDocument()
    {
        return context.getDocument();
    }

    /**
     * Returns the widths of the columns on this page.
     *
     * @return the columnWidths
     */
    int[] getColumnWidths()
    {
        return columnWidths;
    }

    /**
     * Returns the heights of the rows on this page.
     *
     * @return the rowHeights
     */
    int[] getRowHeights()
    {
        return rowHeights;
    }

    /**
     * Returns the row at which the next page starts.
     *
     * @return the splitRow or -1 if no split occurs
     */
    int getSplitRow()
    {
        return splitRow;
    }

    /**
     * Returns the column at which the next page starts.
     *
     * @return the splitColumn or -1 if no split occurs
     */
    int getSplitColumn()
    {
        return splitColumn;
    }

    /**
     * Returns whether no columns could be added.
     *
     * @return the noColumns flag
     */
    boolean hasNoColumns()
    {
        return noColumns;
    }

    /**
     * Returns whether no rows could be added.
     *
     * @return the noRows flag
     */
    boolean hasNoRows()
    {
        return noRows;
    }

    /**
     * Returns whether this page needs to continue on a separate page.
     *
     * @return the {@code hasRowsBelow} flag
     */
    boolean hasRowsBelow()
    {
        return hasRowsBelow;
    }
}
