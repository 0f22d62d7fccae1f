package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.RenderContext;

/**
 * A Cross-Tab grid.
 */
class CrossTabGrid
{

    /**
     * crosstab data
     */
    private final CrossTabModel    model;

    /**
     * 0-based start column in the overall matrix
     */
    private final int              startColumn;

    /**
     * 0-based start row in the overall matrix
     */
    private final int              startRow;

    /**
     * true if the header columns should be repeated for every column block
     */
    private final boolean          repeatColumnHeaders;

    /**
     * true if the header rows should be repeated for every row block
     */
    private final boolean          repeatRowHeaders;

    /**
     * the column limit
     */
    private final int              columnLimit;

    /**
     * the row limit
     */
    private final int              rowLimit;

    /**
     * the maximum width
     */
    private final int              maxWidth;

    /**
     * the maximum height
     */
    private final int              maxHeight;

    /**
     * the header columns
     */
    private int                    headerColumns;

    /**
     * the header rows
     */
    private int                    headerRows;

    /**
     * the total number of columns
     */
    private final int              totalColumns;

    /**
     * the total number of rows
     */
    private final int              totalRows;

    /**
     * resulting column widths.<br>
     * The header column widths come first, followed by the matrix cell widths.<br>
     * It is null if the horizontal size was insufficient to display any columns.
     */
    private int[]                  columnWidths;

    /**
     * resulting width
     */
    private int                    width;

    /**
     * resulting row heights.<br>
     * The header row heights come first, followed by the matrix cell heights.<br>
     * It is null if the vertical size was insufficient to display any rows.
     */
    private int[]                  rowHeights;

    /**
     * resulting height
     */
    private int                    height;

    /**
     * number of columns in block, including the optional header columns
     */
    private int                    columnCount;

    /**
     * number of rows in block, including optional header rows
     */
    private int                    rowCount;

    /**
     * the row where the next grid needs to start or -1 if no split occurred
     */
    private int                    splitRow                    = -1;

    /**
     * the column where the next grid needs to start or -1 if no split occurred
     */
    private int                    splitColumn                 = -1;

    /**
     * the display format of the top row header cells
     */
    private final CrossTabGridLineFormat topHeaderFormat;

    /**
     * the display format of the bottom row header cells
     */
    private final CrossTabGridLineFormat bottomHeaderFormat;

    /**
     * the display format of the left column header cells
     */
    private final CrossTabGridLineFormat leftHeaderFormat;

    /**
     * the display format of the right column header cells
     */
    private final CrossTabGridLineFormat rightHeaderFormat;

    /**
     * the display format of the left matrix cells
     */
    private final CrossTabGridLineFormat leftCellFormat;

    /**
     * the display format for the right matrix cells
     */
    private final CrossTabGridLineFormat rightCellFormat;

    /**
     * the display format for the top matrix cells
     */
    private final CrossTabGridLineFormat topCellFormat;

    /**
     * the display format for the bottom matrix cells
     */
    private final CrossTabGridLineFormat bottomCellFormat;

    /**
     * the left matrix padding
     */
    private final int              leftPadding;

    /**
     * the right matrix padding
     */
    private final int              rightPadding;

    /**
     * the top matrix padding
     */
    private final int              topPadding;

    /**
     * the bottom matrix padding
     */
    private final int              bottomPadding;

    /**
     * true if there was not enough horizontal space to display any column
     */
    private boolean                columnsOverflow;

    /**
     * true if there was not enough vertical space to display any row
     */
    private boolean                rowsOverflow;

    /**
     * true if there are more rows but we could not display them
     */
    private boolean                hasMoreRows;

    /**
     * Creates a new grid
     *
     * @param model the crosstab
     * @param startColumn the 0-based start column in the matrix
     * @param startRow the 0-based start row in the matrix
     * @param columnLimit the column limit
     * @param rowLimit the row limit
     * @param maxWidth the maximum block width
     * @param maxHeight the maximum block height
     * @throws ReportException if the grid cannot be calculated
     */
    CrossTabGrid( CrossTabModel model, int startColumn, int startRow, int columnLimit, int rowLimit, int maxWidth,
                  int maxHeight )
        throws ReportException
    {
        this.model = model;
        this.startColumn = startColumn;
        this.startRow = startRow;
        this.columnLimit = columnLimit;
        this.rowLimit = rowLimit;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        CrossTabMatrix matrix = model.getMatrix();
        totalColumns = matrix.getColumnCount();
        totalRows = matrix.getRowCount();

        CrossTabFormat format = model.getRowAxis().getFormat();
        topHeaderFormat = format.getTopLineFormat();
        bottomHeaderFormat = format.getBottomLineFormat();

        format = model.getColumnAxis().getFormat();
        leftHeaderFormat = format.getLeftLineFormat();
        rightHeaderFormat = format.getRightLineFormat();

        format = matrix.getFormat();
        topCellFormat = format.getTopLineFormat();
        topPadding = format.getTopPadding();

        leftCellFormat = format.getLeftLineFormat();
        leftPadding = format.getLeftPadding();

        bottomCellFormat = format.getBottomLineFormat();
        bottomPadding = format.getBottomPadding();

        rightCellFormat = format.getRightLineFormat();
        rightPadding = format.getRightPadding();

        CrossTabOptions options = model.getOptions();
        repeatColumnHeaders = options.isRepeatColumnHeaders();
        repeatRowHeaders = options.isRepeatRowHeaders();

        initialize();
    }

    /**
     * Initializes the width and height of the grid, may produce a grid which only contains the corner in the extreme
     * case. Calculates the next split row and column to be used for an additional block.
     *
     * @throws ReportException if the grid cannot be calculated
     */
    private void initialize() throws ReportException
    {
        // Shadows the field so that header reservations shrink only the space of this block and
        // leave the configured maximum unchanged.
        int maxWidth = this.maxWidth;
        int maxHeight = this.maxHeight;
        int[] columnHeaderWidths = null;
        int[] rowHeaderHeights = null;
        CrossTabAxis rowAxis = model.getRowAxis();
        CrossTabAxis colAxis = model.getColumnAxis();

        /*
         * reserve the space of the headers that are shown in this block
         */
        if( startColumn == 0 || repeatColumnHeaders )
        {
            // The row axis supplies the header columns on the left, so its width is taken from the
            // horizontal budget before any matrix column is fitted.
            maxWidth -= rowAxis.getWidth();
            columnHeaderWidths = rowAxis.getColumnWidths();
            headerColumns = rowAxis.getColumnCount();
        }
        if( startRow == 0 || repeatRowHeaders )
        {
            // The column axis supplies the header rows on top, so its height is taken from the
            // vertical budget before any matrix row is fitted.
            maxHeight -= colAxis.getHeight();
            rowHeaderHeights = colAxis.getRowHeights();
            headerRows = colAxis.getRowCount();
        }

        /*
         * this code calculates the number of columns and rows that will fit into the
         * grid
         */
        int appendColumns = 0;
        int appendRows = 0;
        CrossTabCorner corner = model.getCorner();
        // A first block that lacks header columns or header rows shows only the corner; any later
        // block, or one with both headers, fits matrix cells.
        if( (headerColumns > 0 && headerRows > 0) || startColumn != 0 || startRow != 0 )
        {
            CrossTabMatrix matrix = model.getMatrix();

            // Fitting starts at startColumn and includes the matrix paddings; zero means not even
            // one column fits in the remaining width.
            appendColumns = colAxis.fitColumns( startColumn, maxWidth, leftPadding, rightPadding );
            if( appendColumns > 0 )
            {
                // Header widths come first so that grid column indices line up with getCell, where
                // indices below headerColumns address the row header.
                columnWidths = ArrayUtil.concat( columnHeaderWidths,
                        matrix.getColumnWidths( startColumn, appendColumns ) );
            }
            else
            {
                // columnWidths stays null here, so width, height and the counts remain 0 and the
                // renderer gets an empty grid.
                columnsOverflow = true;
            }

            // Same rule vertically: zero fitted rows marks a vertical overflow and leaves
            // rowHeights null.
            appendRows = rowAxis.fitRows( startRow, maxHeight, topPadding, bottomPadding );
            if( appendRows > 0 )
            {
                rowHeights = ArrayUtil.concat( rowHeaderHeights, matrix.getRowHeights( startRow,
                        appendRows ) );
            }
            else
            {
                rowsOverflow = true;
            }
        }
        else
        {
            // first block without both column and row headers -> only the corner is
            // displayed
            columnWidths = new int[]
                    { corner.getWidth() };
            rowHeights = new int[]
                    { corner.getHeight() };
        }

        // Sizes are only derived when both directions fit; if either is null the block measures 0
        // by 0, which callers read as nothing rendered.
        if( columnWidths != null && rowHeights != null )
        {
            width = ArrayUtil.sum( columnWidths, 0, columnWidths.length );
            height = ArrayUtil.sum( rowHeights, 0, rowHeights.length );
            columnCount = columnWidths.length;
            rowCount = rowHeights.length;
        }

        // The split compares the position reached in this block, startColumn or startRow plus the
        // fitted count, with the matrix total. For example, with 10 total columns, starting at 4
        // and fitting 6 gives 10 >= 10 true, so all columns are done.
        if( startColumn + appendColumns >= totalColumns )
        {
            // we processed all columns, check if there are more rows
            if( startRow + appendRows < totalRows )
            {
                // cross-tab has more rows to render, continue at the first column
                splitColumn = 0;
                // After all columns are done the next block wraps back to column 0; splitRow is
                // startRow plus the count of rows fitted here.
                splitRow = startRow + appendRows;
            }
        }
        else
        {
            // cross-tab does not display all available columns, continue with the same rows
            splitColumn = startColumn + appendColumns;
            // Columns remain, so the next block stays on the same rows and continues to the right.
            splitRow = startRow;
        }

        // This is set independently of the split, so it can be true even when columns remain.
        if( startRow + appendRows < totalRows )
        {
            hasMoreRows = true;
        }
    }

    /**
     * Returns the {@link CrossTabCell} located at this particular location.
     *
     * @param column the 0-based column index
     * @param row the 0-based row index
     * @return the cell or null if none could be found
     */
    CrossTabCell getCell( int column, int row )
    {
        CrossTabCell cell = null;
        // Grid indices include the header columns and header rows, so the index ranges below
        // headerColumns and headerRows select the header areas.
        boolean hasColumnHeader = column >= 0 && column < headerColumns;
        boolean hasRowHeader = row >= 0 && row < headerRows;
        // This matches the corner-only branch in initialize; only grid cell (0,0) then yields a
        // cell.
        boolean cornerOnly = (headerColumns <= 0 || headerRows <= 0)
                && startColumn == 0 && startRow == 0;

        // Subtracting the header count maps a grid index to a matrix index. For example, with
        // startColumn 3, headerColumns 2 and column 2, the target column is 3.
        int matrixColumn = startColumn + column;
        int matrixRow = startRow + row;

        // the matrix index
        int targetColumn = matrixColumn - headerColumns;
        int targetRow = matrixRow - headerRows;

        if( hasColumnHeader && hasRowHeader || cornerOnly )
        {
            // these are the corner cells where row and column header overlaps
            if( column == 0 && row == 0 )
            {
                // Only the top-left corner cell is returned; the other overlap positions yield
                // null so a spanning corner is drawn once.
                cell = model.getCorner().getCell( 0, 0 );
            }
        }
        else if( hasColumnHeader )
        {
            // cell is located in a row header
            CrossTabAxis axis = model.getRowAxis();
            CrossTabSpanCell section = (CrossTabSpanCell) axis.getCell( column,
                    targetRow );
            // On the first data row the span may have begun in an earlier block, so the cell that
            // spans into this row is looked up instead.
            if( section == null && row == headerRows )
            {
                section = (CrossTabSpanCell) axis.findRowSpanningCell( column, targetRow );
            }
            if( section != null )
            {
                // This clips a span that would run past the last row of the block. For example, at
                // row 4 with rowSpan 3 and rowCount 6, the overflow is 4+3-1-5=1 and the span
                // becomes 2.
                int overflowingRows = row + section.getRowSpan() - 1 - (rowCount - 1);
                if( overflowingRows > 0 )
                {
                    section = section.resize( section.getColumn(),
                            section.getRow(),
                            section.getColumnSpan(),
                            section.getRowSpan() - overflowingRows );
                }
                cell = applyRowBorders( section, row );
            }
        }
        else if( hasRowHeader )
        {
            // cell is located in a column header
            CrossTabAxis axis = model.getColumnAxis();
            CrossTabSpanCell section = (CrossTabSpanCell) axis.getCell( targetColumn,
                    row );
            // Same continuation lookup as for rows, used for a column span that started left of
            // this block.
            if( section == null && column == headerColumns )
            {
                section = (CrossTabSpanCell) axis.findColumnSpanningCell( targetColumn, row );
            }
            if( section != null )
            {

                // This clips the column span to the block width, using the same arithmetic as the
                // row case.
                int overflowingColumns = column + section.getColumnSpan() -1 - (columnCount - 1);
                if( overflowingColumns > 0 )
                {
                    section = section.resize( section.getColumn(),
                            section.getRow(),
                            section.getColumnSpan() - overflowingColumns,
                            section.getRowSpan() );
                }
                cell = applyColumnBorders( section, column );
            }
        }
        else
        {
            // we are located in the matrix
            cell = model.getMatrix().getCell( targetColumn, targetRow );
            if( cell != null )
            {
                cell = applyCellBorders( cell, column, row );
            }
        }
        return cell;
    }

    /**
     * Applies the crosstab's header line formats to a row header cell if it is located in the top-most or bottom-most
     * row of that header.
     *
     * @param span the row header span cell
     * @param row the source row (0-based)
     * @return either the original cell if none of the borders are to be applied, or an applied copy
     */
    CrossTabSpanCell applyRowBorders( CrossTabSpanCell span, int row )
    {
        CrossTabSpanCell span2 = span;
        // A copy is made before setting the format so the model's shared cell is not changed; a
        // cell that is both first and last is copied twice.
        if( row == headerRows )
        {
            // if this is a top-most span cell we apply the top border
            span2 = (CrossTabSpanCell) span2.copy();
            span2.setTopLineFormat( topHeaderFormat );
        }
        // The test uses the span's original row span, which may differ from the span of span2 if
        // it was clipped before the call.
        if( row + span.getRowSpan() == rowCount )
        {
            // if this is a bottom-most span cell we apply the bottom border
            span2 = (CrossTabSpanCell) span2.copy();
            span2.setBottomLineFormat( bottomHeaderFormat );
        }
        return span2;
    }

    /**
     * Applies the crosstab's header line formats to a column header cell if it is located in the left-most or
     * right-most column of that header.
     *
     * @param span the column header span cell
     * @param column the source column (0-based)
     * @return either the original cell if none of the borders are to be applied, or an applied copy
     */
    CrossTabSpanCell applyColumnBorders( CrossTabSpanCell span, int column )
    {
        CrossTabSpanCell span2 = span;
        // The first column after the row header is the left edge of the column header.
        if( column == headerColumns )
        {
            // if this is a left-most column we apply its left border
            span2 = (CrossTabSpanCell) span2.copy();
            span2.setLeftLineFormat( leftHeaderFormat );
        }
        if( column + span.getColumnSpan() == columnCount )
        {
            // if this is a right-most column we apply its right border
            span2 = (CrossTabSpanCell) span2.copy();
            span2.setRightLineFormat( rightHeaderFormat );
        }
        return span2;
    }

    /**
     * Applies the crosstab's matrix line formats to a cell if it is located in the left-most, right-most, top-most or
     * bottom-most column or row.
     *
     * @param cell the source matrix cell
     * @param column the column the cell occupies (0-based, inclusive headers)
     * @param row the row the cell occupies (0-based, inclusive headers)
     * @return either the original cell if none of the borders are to be applied, or an applied copy
     */
    CrossTabCell applyCellBorders( CrossTabCell cell, int column, int row )
    {
        // At most one copy is made, and only if some edge applies; otherwise the model cell itself
        // is returned.
        CrossTabCell applied = null;
        if( row == headerRows )
        {
            applied = cell.copy();
            applied.setTopLineFormat( topCellFormat );
        }
        if( row == rowCount - 1 )
        {
            if( applied == null )
            {
                applied = cell.copy();
            }
            applied.setBottomLineFormat( bottomCellFormat );
        }
        if( column == headerColumns )
        {
            if( applied == null )
            {
                applied = cell.copy();
            }
            applied.setLeftLineFormat( leftCellFormat );
        }
        if( column == columnCount - 1 )
        {
            if( applied == null )
            {
                applied = cell.copy();
            }
            applied.setRightLineFormat( rightCellFormat );
        }
        if( applied == null )
        {
            applied = cell;
        }
        return applied;
    }

    /**
     * Returns the overall height
     * 
     * @return the overall height
     */
    public int getHeight()
    {
        return height;
    }

    /**
     * @return the render context of the model
     */
    public RenderContext getRenderContext()
    {
        return model.getRenderContext();
    }

    /**
     * Returns the array of column widths for this grid, the columns that the row header occupies come first, followed
     * by the columns that the matrix occupies.
     *
     * @return the array of column widths or null if no column could be added because of insufficient horizontal space
     */
    int[] getColumnWidths()
    {
        return columnWidths;
    }

    /**
     * Returns the array of row heights for this grid, the rows that the column header occupies come first, followed
     * by the rows that the matrix occupies.
     *
     * @return the array of row heights or null if no row could be added because of insufficient vertical space
     */
    int[] getRowHeights()
    {
        return rowHeights;
    }

    /**
     *
     * @return the 0-based row where the next cross-tab block has to start. In case no split occurred, -1 is returned
     */
    int getSplitRow()
    {
        return splitRow;
    }

    /**
     *
     * @return the 0-based column where the next cross-tab block has to start. In case no split occurred, -1 is
     *         returned
     */
    int getSplitColumn()
    {
        return splitColumn;
    }

    /**
     * Returns if processing this grid yielded a horizontal overflow.
     *
     * @return true if there was not enough horizontal space to display any column
     */
    boolean isColumnsOverflow()
    {
        return columnsOverflow;
    }

    /**
     * Returns if processing this grid yielded a vertical overflow.
     *
     * @return true if there was not enough vertical space to display any row
     */
    boolean isRowsOverflow()
    {
        return rowsOverflow;
    }

    /**
     * @return true if there are more rows to render but we could not display them
     */
    boolean hasMoreRowsFlag()
    {
        return hasMoreRows;
    }
}
