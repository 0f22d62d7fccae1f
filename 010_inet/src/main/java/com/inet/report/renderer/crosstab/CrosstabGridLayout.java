/*
 * Computes which slice of a crosstab fits into a given width and height, starting at a given body
 * column and row, and then answers cell lookups for that slice. The constructor reads the body
 * counts and grid line formats from the model and then calls initialize. initialize builds the
 * column widths and row heights of the slice, with the header sizes in front when they belong to
 * it, and works out where the next slice must start. cellAt maps slice positions to the
 * description cell, an axis label or a body cell, trimming spanning labels to the slice and adding
 * grid lines through the apply methods. The painter reads sizes, the next start position and the
 * overflow flags through the getters.
 */
package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DocStyle;

/**
 * The layout of the part of a crosstab that fits into the available area.
 */
class CrosstabGridLayout {

    private final CrossTabModel model;
    private final int startRow;
    private final int startColumn;
    private final boolean wrapColumns;
    private final boolean wrapRows;
    private final int rowLimit;
    private final int columnLimit;
    private final int maxWidth;
    private final int maxHeight;

    /**
     * Number of leading header columns and rows in this slice. Both stay 0 unless initialize adds
     * the header sizes, which it does for the first slice in that direction or when the matching
     * wrap flag is set.
     */
    private int headerColumnCount;
    private int headerRowCount;
    private final int totalColumnCount;
    private final int totalRowCount;

    private int[] columnWidths;
    private int width;
    private int[] rowHeights;
    private int height;

    /**
     * Total columns and rows of the slice including headers; the apply methods compare against
     * these to find the last column or row.
     */
    private int columnSpanCount;
    private int rowSpanCount;

    /**
     * These stay -1 when initialize finds neither columns nor rows left after this slice.
     */
    private int nextRow = -1;
    private int nextColumn = -1;

    private final CrossTabGridLineFormat topGridLine;
    private final CrossTabGridLineFormat bottomGridLine;
    private final CrossTabGridLineFormat leftGridLine;
    private final CrossTabGridLineFormat rightGridLine;
    private final CrossTabGridLineFormat innerLeftGridLine;
    private final CrossTabGridLineFormat innerRightGridLine;
    private final CrossTabGridLineFormat innerTopGridLine;
    private final CrossTabGridLineFormat innerBottomGridLine;

    /**
     * Taken from the body grid line widths and passed to computeWidth and computeHeight as their
     * limit and fallback arguments.
     */
    private final int columnSpanLimit;
    private final int columnSpanFallback;
    private final int rowSpanLimit;
    private final int rowSpanFallback;

    /**
     * Set when the computed body column or row count is not positive; the matching widths or
     * heights array then stays null.
     */
    private boolean columnsOverflow;
    private boolean rowsOverflow;
    private boolean hasMoreRows;

    /**
     * Creates a new layout from the given parameters.
     *
     * @param columnIndex
     *            the start column index of the part to render.
     * @param rowIndex
     *            the start row index of the part to render.
     * @param rowLimit
     *            an upper row limit to use
     * @param columnLimit
     *            an upper column limit to use
     * @param availableWidth
     *            the width available for the crosstab
     * @param availableHeight
     *            the height available for the crosstab
     * @throws ReportException
     *             if the crosstab could not be calculated
     */
    CrosstabGridLayout( CrossTabModel model, int columnIndex, int rowIndex, int rowLimit, int columnLimit,
                        int availableWidth, int availableHeight ) throws ReportException {
        this.model = model;
        startColumn = columnIndex;
        startRow = rowIndex;
        this.rowLimit = rowLimit;
        this.columnLimit = columnLimit;
        maxWidth = availableWidth;
        maxHeight = availableHeight;
        CrossTabBodyModel bodyModel = model.getBodyModel();
        totalColumnCount = bodyModel.getColumnCount();
        totalRowCount = bodyModel.getRowCount();
        CrossTabGridConfig columnGridConfig = model.getColumnModel().getGridConfig();
        topGridLine = columnGridConfig.getTopLine();
        bottomGridLine = columnGridConfig.getBottomLine();
        CrossTabGridConfig rowGridConfig = model.getRowModel().getGridConfig();
        leftGridLine = rowGridConfig.getLeftLine();
        rightGridLine = rowGridConfig.getRightLine();
        CrossTabGridConfig bodyGridConfig = bodyModel.getGridConfig();
        innerTopGridLine = bodyGridConfig.getTopLine();
        rowSpanLimit = bodyGridConfig.getTopLineWidth();
        innerLeftGridLine = bodyGridConfig.getLeftLine();
        columnSpanLimit = bodyGridConfig.getLeftLineWidth();
        innerBottomGridLine = bodyGridConfig.getBottomLine();
        rowSpanFallback = bodyGridConfig.getBottomLineWidth();
        innerRightGridLine = bodyGridConfig.getRightLine();
        columnSpanFallback = bodyGridConfig.getRightLineWidth();
        CrossTabOptions2 settings = model.getSettings();
        // The two wrap flags decide in initialize whether header sizes are repeated in slices that
        // do not start at column 0 or row 0.
        wrapColumns = settings.isHasSummary();
        wrapRows = settings.isShowSummaries();
        // initialize reads every field assigned above, so it must stay the last step.
        initialize();
    }

    /**
     * Prepares rendering by calculating the fragment dimensions.
     */
    private void initialize() throws ReportException {
        // Leftover space starts at the full available size and loses the header width or height
        // when the headers are part of this slice.
        int leftoverWidth = maxWidth;
        int leftoverHeight = maxHeight;
        CrossTabAxis columnModel = model.getColumnModel();
        CrossTabAxis rowModel = model.getRowModel();
        int[] fragmentColumnWidths = null;
        if ( startColumn == 0 || wrapColumns ) {
            leftoverWidth -= columnModel.getWidth();
            fragmentColumnWidths = columnModel.getColumnWidths();
            headerColumnCount = columnModel.getColumnCount();
        }
        int[] fragmentRowHeights = null;
        if ( startRow == 0 || wrapRows ) {
            leftoverHeight -= rowModel.getHeight();
            fragmentRowHeights = rowModel.getRowHeights();
            headerRowCount = rowModel.getRowCount();
        }

        int tempColumnCount = 0;
        int tempRowCount = 0;
        CrossTabDescriptionModel descriptionModel = model.getDescriptionModel();
        // Body columns and rows are laid out when both headers are present or the slice does not
        // start at 0,0. Otherwise the slice holds only the description cell, with its own width
        // and height.
        if ( ( headerColumnCount > 0 && headerRowCount > 0 ) || startColumn != 0 || startRow != 0 ) {
            CrossTabBodyModel bodyModel = model.getBodyModel();
            // computeWidth gives how many body columns from startColumn fit into the leftover
            // width. The header widths, which may be null, are put in front of the body bounds.
            tempColumnCount = rowModel.computeWidth( startColumn, leftoverWidth, columnSpanLimit, columnSpanFallback );
            if ( tempColumnCount > 0 ) {
                columnWidths = CrossTabArrays.concat( fragmentColumnWidths, bodyModel.getColumnBounds( startColumn, tempColumnCount ) );
            } else {
                columnsOverflow = true;
            }
            tempRowCount = columnModel.computeHeight( startRow, leftoverHeight, rowSpanLimit, rowSpanFallback );
            // Add rowHeights
            if ( tempRowCount > 0 ) {
                rowHeights = CrossTabArrays.concat( fragmentRowHeights, bodyModel.getRowBounds( startRow, tempRowCount ) );
            } else {
                rowsOverflow = true;
            }
        } else {
            columnWidths = new int[]{ descriptionModel.getWidth() };
            rowHeights = new int[]{ descriptionModel.getHeight() };
        }
        // If either direction overflowed, width, height and both span counts stay 0.
        if ( columnWidths != null && rowHeights != null ) {
            width = CrossTabArrays.sum( columnWidths, 0, columnWidths.length );
            height = CrossTabArrays.sum( rowHeights, 0, rowHeights.length );
            columnSpanCount = columnWidths.length;
            rowSpanCount = rowHeights.length;
        }
        // Example: with 10 body columns, a start at column 4 and 3 columns fitting, the next slice
        // starts at column 7 in the same row. If 6 fit, column 10 is reached, so the next slice
        // restarts at column 0 on the first row not yet shown, or nothing follows when all rows
        // are done.
        if ( startColumn + tempColumnCount >= totalColumnCount ) {
            if ( startRow + tempRowCount < totalRowCount ) {
                nextColumn = 0;
                nextRow = startRow + tempRowCount;
            }
        } else {
            nextColumn = startColumn + tempColumnCount;
            nextRow = startRow;
        }
        // Set whenever rows remain below this slice, whatever the column position.
        if ( startRow + tempRowCount < totalRowCount ) {
            hasMoreRows = true;
        }
    }

    /**
     * Returns the cell at the given table coordinates.
     *
     * @param columnSpan
     *            the column position.
     * @param rowSpan
     *            the row position.
     * @return the cell for this coordinates.
     */
    CrossTabCell cellAt( int columnSpan, int rowSpan ) {
        // Positions are slice positions including the header columns and rows. Adding the start
        // gives absolute positions, and subtracting the header counts gives axis or body
        // positions. Returns null for positions with nothing to show.
        CrossTabCell result = null;
        boolean left = columnSpan >= 0 && columnSpan < headerColumnCount;
        boolean top = rowSpan >= 0 && rowSpan < headerRowCount;
        final boolean noWrap = ( headerColumnCount > 0 && headerRowCount > 0 ) || startColumn != 0 || startRow != 0;
        final int absoluteColumn = startColumn + columnSpan;
        final int absoluteRow = startRow + rowSpan;
        int fragmentColumn = absoluteColumn - headerColumnCount;
        int fragmentRow = absoluteRow - headerRowCount;
        // The corner where both headers meet, and the whole description-only slice, show the
        // description cell at position 0,0 alone.
        if ( ( top && left ) || !noWrap ) {
            if ( columnSpan == 0 && rowSpan == 0 ) {
                result = model.getDescriptionModel().getDescriptionCell( 0, 0 );
            }
        } else if ( left ) {
            CrossTabAxis columnModel = model.getColumnModel();
            CrossTabLabel columnLabel = (CrossTabLabel)columnModel.getCell( columnSpan, fragmentRow );
            // On the first row below the header, when no label is found at the position,
            // findRowSpanningCell is consulted instead.
            if ( columnLabel == null && rowSpan == headerRowCount ) {
                columnLabel = (CrossTabLabel)columnModel.findRowSpanningCell( columnSpan, fragmentRow );
            }
            if ( columnLabel != null ) {
                // A label running past the last slice row gets a shorter row span. Example: 5 rows
                // in the slice and a label at row 3 with a row span of 4 give correction 2 and a
                // new row span of 2, covering rows 3 and 4.
                int correction = rowSpan + columnLabel.getRowSpan() - 1 - ( rowSpanCount - 1 );
                if ( correction > 0 ) {
                    int follow = columnLabel.getRowSpan() - correction;
                    columnLabel = columnLabel.copyAt( columnLabel.getColumn(), columnLabel.getRow(), columnLabel.getColumnSpan(), follow );
                }
                result = applyRowGridLines( columnLabel, rowSpan );
            }
        } else if ( top ) {
            CrossTabAxis rowModel = model.getRowModel();
            CrossTabLabel rowLabel = (CrossTabLabel)rowModel.getCell( fragmentColumn, rowSpan );
            // Mirrors the left branch across columns: findColumnSpanningCell is used on the first
            // column after the headers, and a column span reaching past the last slice column is
            // reduced.
            if ( rowLabel == null && columnSpan == headerColumnCount ) {
                rowLabel = (CrossTabLabel)rowModel.findColumnSpanningCell( fragmentColumn, rowSpan );
            }
            if ( rowLabel != null ) {
                int correction = columnSpan + rowLabel.getColumnSpan() - 1 - ( columnSpanCount - 1 );
                if ( correction > 0 ) {
                    int follow = rowLabel.getColumnSpan() - correction;
                    rowLabel = rowLabel.copyAt( rowLabel.getColumn(), rowLabel.getRow(), follow, rowLabel.getRowSpan() );
                }
                result = applyColumnGridLines( rowLabel, columnSpan );
            }
        } else {
            CrossTabBodyModel bodyModel = model.getBodyModel();
            // Body cells only get grid lines when they lie on an edge of the body area.
            result = bodyModel.getCell( fragmentColumn, fragmentRow );
            if ( result != null ) {
                result = applyCellGridLines( result, columnSpan, rowSpan );
            }
        }

        return result;
    }

    /**
     * Gives a label the top grid line on the first row below the header, and the bottom grid line
     * when its row span ends on the last slice row. The second copy is taken from the already
     * changed result, so both lines are kept.
     */
    CrossTabLabel applyRowGridLines( CrossTabLabel columnLabel, int rowSpan ) {
        CrossTabLabel result = columnLabel;
        if ( rowSpan == headerRowCount ) {
            result = (CrossTabLabel)result.copy();
            result.setTopLine( topGridLine );
        }
        if ( rowSpan + columnLabel.getRowSpan() == rowSpanCount ) {
            result = (CrossTabLabel)result.copy();
            result.setBottomLine( bottomGridLine );
        }
        return result;
    }

    /**
     * Mirrors applyRowGridLines across columns: left line on the first column after the header,
     * right line when the column span ends on the last slice column.
     */
    CrossTabLabel applyColumnGridLines( CrossTabLabel rowLabel, int columnSpan ) {
        CrossTabLabel result = rowLabel;
        if ( columnSpan == headerColumnCount ) {
            result = (CrossTabLabel)result.copy();
            result.setLeftLine( leftGridLine );
        }
        if ( columnSpan + rowLabel.getColumnSpan() == columnSpanCount ) {
            result = (CrossTabLabel)result.copy();
            result.setRightLine( rightGridLine );
        }
        return result;
    }

    /**
     * Calls copy at most once and sets the inner top, bottom, left or right line for each edge the
     * cell lies on; a cell inside the body comes back unchanged.
     */
    CrossTabCell applyCellGridLines( CrossTabCell bodyCell, int columnSpan, int rowSpan ) {
        CrossTabCell cell = null;
        if ( rowSpan == headerRowCount ) {
            cell = bodyCell.copy();
            cell.setTopLine( innerTopGridLine );
        }
        if ( rowSpan == rowSpanCount - 1 ) {
            if ( cell == null ) {
                cell = bodyCell.copy();
            }
            cell.setBottomLine( innerBottomGridLine );
        }
        if ( columnSpan == headerColumnCount ) {
            if ( cell == null ) {
                cell = bodyCell.copy();
            }
            cell.setLeftLine( innerLeftGridLine );
        }
        if ( columnSpan == columnSpanCount - 1 ) {
            if ( cell == null ) {
                cell = bodyCell.copy();
            }
            cell.setRightLine( innerRightGridLine );
        }
        if ( cell == null ) {
            cell = bodyCell;
        }
        return cell;
    }

    /**
     * @return the height of this part.
     */
    public int getHeight() {
        return height;
    }

    /**
     * @return the document style of the crosstab model.
     */
    public DocStyle getDocumentController() {
        // Passed to addPage by the painter as the style of the drawn slice.
        return model.getDocumentStyle();
    }

    /**
     * @return the widths of the columns of this part.
     */
    int[] getColumnWidths() {
        return columnWidths;
    }

    /**
     * @return the heights of the rows of this part.
     */
    int[] getRowHeights() {
        return rowHeights;
    }

    /**
     * @return the row to start rendering the next part from.
     */
    int getNextRow() {
        return nextRow;
    }

    /**
     * @return the column to start rendering the next part from.
     */
    int getNextColumn() {
        return nextColumn;
    }

    /**
     * @return <code>true</code> if the width of the crosstab exceeded the maximum width.
     */
    boolean hasColumnsOverflow() {
        return columnsOverflow;
    }

    /**
     * @return <code>true</code> if the height of the crosstab exceeded the maximum height.
     */
    boolean hasRowsOverflow() {
        return rowsOverflow;
    }

    /**
     * @return <code>true</code> if there are more rows left to render.
     */
    boolean hasMoreRowsPending() {
        return hasMoreRows;
    }
}
