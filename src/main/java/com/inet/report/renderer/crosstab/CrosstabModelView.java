package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;

import java.io.PrintStream;
import java.util.Arrays;

/**
 * This class is used to build a table view of the {@link CrosstabModel} for a given x/y start, width and height.
 */
class CrosstabModelView {

    /**
     * The whole crosstab being split into views; this view only covers part of it, selected by
     * start, width and height.
     */
    private final CrosstabModel model;

    private final int startRow;

    private final int startColumn;

    private final boolean repeatLeftLabels;

    private final boolean repeatTopLabels;

    private final int destPosX;

    private final int destPosY;

    private final int maxWidth;

    private final int maxHeight;

    /**
     * Zero when this view does not show the left header, so view column 0 is then a body column.
     */
    private int leftHeaderColumnCount;

    /**
     * Zero when this view does not show the top header, so view row 0 is then a body row.
     */
    private int topHeaderRowCount;

    private final int bodyColumnCount;

    private final int bodyRowCount;

    /**
     * Left header widths followed by the body column widths of this view; null when not even one
     * body column fits.
     */
    private int[] columnWidths;

    private int width;

    /**
     * Top header heights followed by the body row heights of this view; null when not even one
     * body row fits.
     */
    private int[] rowHeights;

    private int height;

    private int columnCount;

    private int rowCount;

    /**
     * Start row for the following view, or -1 when no view follows.
     */
    private int nextRow = -1;

    private int nextColumn = -1;

    private final CrossTabGridLineFormat leftHeaderTopBorder;

    private final CrossTabGridLineFormat leftHeaderBottomBorder;

    private final CrossTabGridLineFormat topHeaderLeftBorder;

    private final CrossTabGridLineFormat topHeaderRightBorder;

    private final CrossTabGridLineFormat bodyLeftBorder;

    private final CrossTabGridLineFormat bodyRightBorder;

    private final CrossTabGridLineFormat bodyTopBorder;

    private final CrossTabGridLineFormat bodyBottomBorder;

    private final int bodyLeftBorderSize;

    private final int bodyRightBorderSize;

    private final int bodyTopBorderSize;

    private final int bodyBottomBorderSize;

    private boolean crosstabToWideError;

    private boolean crosstabToHeightError;

    /**
     * Set when body rows remain below this view, independent of where the next view starts.
     */
    private boolean morePagesBottom;


    /**
     * Create a new view for a {@link CrosstabModel}
     * 
     * @param model The CrossTab model
     * @param startColumn x start to page
     * @param startRow y start to page
     * @param destPosX x position for the view on the page
     * @param destPosY y position for the view on the page
     * @param maxWidth max width of the view
     * @param maxHeight max height of the view
     * @throws ReportException
     */
    CrosstabModelView(CrosstabModel model, int startColumn, int startRow, int destPosX, int destPosY, int maxWidth,
            int maxHeight) throws ReportException {
        this.model = model;
        this.startColumn = startColumn;
        this.startRow = startRow;
        this.destPosX = destPosX;
        this.destPosY = destPosY;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;

        CrosstabModelBody body = model.getBody();
        bodyColumnCount = body.getColumnCount();
        bodyRowCount = body.getRowCount();

        CellAreaProperties leftHeaderCellAreaProperties = model.getLeftHeader().getCellAreaProperties();
        leftHeaderTopBorder = leftHeaderCellAreaProperties.getTopBorder();
        leftHeaderBottomBorder = leftHeaderCellAreaProperties.getBottomBorder();

        CellAreaProperties topHeaderCellAreaProperties = model.getTopHeader().getCellAreaProperties();
        topHeaderLeftBorder = topHeaderCellAreaProperties.getLeftBorder();
        topHeaderRightBorder = topHeaderCellAreaProperties.getRightBorder();

        CellAreaProperties bodyCellAreaProperties = body.getCellAreaProperties();
        bodyTopBorder = bodyCellAreaProperties.getTopBorder();
        bodyTopBorderSize = bodyCellAreaProperties.getTopBorderSize();
        bodyLeftBorder = bodyCellAreaProperties.getLeftBorder();
        bodyLeftBorderSize = bodyCellAreaProperties.getLeftBorderSize();
        bodyBottomBorder = bodyCellAreaProperties.getBottomBorder();
        bodyBottomBorderSize = bodyCellAreaProperties.getBottomBorderSize();
        bodyRightBorder = bodyCellAreaProperties.getRightBorder();
        bodyRightBorderSize = bodyCellAreaProperties.getRightBorderSize();

        CrosstabModelProperties properties = model.getModelProperties();
        this.repeatLeftLabels = properties.isRepeatLeftLabels();
        this.repeatTopLabels = properties.isRepeatTopLabels();
        // Must run last, because it reads the border sizes and repeat flags set above.
        initialize();
    }

    /**
     * Initialize all needed data for the view
     * 
     * @throws ReportException
     */
    private void initialize() throws ReportException {
        // The header sizes are taken off these copies, so maxWidth and maxHeight keep the full
        // size of the view.
        int newMaxWidth = maxWidth;
        int newMaxHeight = maxHeight;

        CrosstabModelHeader leftHeader = model.getLeftHeader();
        CrosstabModelHeader topHeader = model.getTopHeader();

        // Render the left header only on the first column page or if the left labels repeat on every page.
        int[] finalLeftHeaderWidth = null;
        if(startColumn == 0 || repeatLeftLabels) {
            newMaxWidth -= leftHeader.getWidth();
            finalLeftHeaderWidth = leftHeader.getColumnWidths();
            leftHeaderColumnCount = leftHeader.getColumnCount();
        }

        // Render the top header only on the first row page or if the top labels repeat on every page.
        int[] finalTopHeaderHeight = null;
        if(startRow == 0 || repeatTopLabels) {
            newMaxHeight -= topHeader.getHeight();
            finalTopHeaderHeight = topHeader.getRowHeights();
            topHeaderRowCount = topHeader.getRowCount();
        }

        int rendererColumnEndIndex = 0;
        int rendererRowEndIndex = 0;
        CrosstabModelDescriptionSection descriptionSection = model.getDescriptionSection();
        // With no header shown on the first page, only the description section gets drawn, as a
        // single cell.
        if (leftHeaderColumnCount > 0 && topHeaderRowCount > 0 || startColumn != 0 || startRow != 0) {
            CrosstabModelBody body = model.getBody();
            // An end index of 0 means not even one body column fits next to the left header.
            rendererColumnEndIndex = topHeader.getColumnEndIndexBySize(startColumn, newMaxWidth, bodyLeftBorderSize,
                    bodyRightBorderSize);
            if (rendererColumnEndIndex > 0) {
                // The result goes into columnWidths for the whole view; appendArray receives null
                // when the left header is omitted.
                columnWidths = CrosstabModelHelper.appendArray(finalLeftHeaderWidth,
                        body.getColumnWidthsByIndex(startColumn, rendererColumnEndIndex));
            } else {
                crosstabToWideError = true;
            }
            rendererRowEndIndex = leftHeader.getRowEndIndexBySize(startRow, newMaxHeight, bodyTopBorderSize,
                    bodyBottomBorderSize);
            if (rendererRowEndIndex > 0) {
                rowHeights = CrosstabModelHelper.appendArray(finalTopHeaderHeight,
                        body.getRowHeightsByIndex(startRow, rendererRowEndIndex));
            } else {
                crosstabToHeightError = true;
            }
        } else {
            columnWidths = new int[] { descriptionSection.getWidth() };
            rowHeights = new int[] { descriptionSection.getHeight() };
        }

        // With a too wide or too high error one array stays null, so width, height and the counts
        // remain 0.
        if (columnWidths != null && rowHeights != null) {
            width = CrosstabModelHelper.calculateSum(columnWidths, 0, columnWidths.length);
            height = CrosstabModelHelper.calculateSum(rowHeights, 0, rowHeights.length);
            columnCount = columnWidths.length;
            rowCount = rowHeights.length;
        }

        // Rows are finished before columns: a new row band starts only after its last column has
        // been placed.
        if (rendererColumnEndIndex >= bodyColumnCount) {
            if (rendererRowEndIndex < bodyRowCount) {
                // The page break is vertical, so the next column is zero.
                nextColumn = 0;
                nextRow = rendererRowEndIndex;
            }
        } else {
            // The page break is horizontal, so the next view continues in the same rows.
            nextColumn = rendererColumnEndIndex;
            nextRow = startRow;
        }

        // More rows remain below this view
        if (rendererRowEndIndex < bodyRowCount) {
            morePagesBottom = true;
        }
    }

    /**
     * This method return for the given index for colum and row the corresponding cell of the {@link CrosstabModel}.
     * Index is always relative to the current view.<br>
     * For example if an four column header and a 5er data matrix is included it looks like the index 0,0 is always
     * the top left cell if the model is shown in multiple pages or layed out on one. If only the data matrix is shown
     * the index 0,0 is the the fist cell in the data matrix e.g. 5,5 in the model.
     * 
     * @param columnIndex the column index relative to the view
     * @param rowIndex the row index relative to the view
     * @return The corresponding {@link AbstractCrosstabModelCell}
     */
    AbstractCrosstabModelCell getCellByIndex(int columnIndex, int rowIndex) {
        AbstractCrosstabModelCell returnCell = null;
        // View indices are checked against the header counts first; the remainder is translated
        // into body coordinates below.
        boolean isLeftHeaderCell = (columnIndex >= 0 && columnIndex < leftHeaderColumnCount) ? true : false;
        boolean isTopHeaderCell = (rowIndex >= 0 && rowIndex < topHeaderRowCount) ? true : false;
        // Matches the description-only case in initialize, so 0,0 returns the description cell and
        // all other indices return null.
        boolean isEmptyOrDescription = ((leftHeaderColumnCount > 0 && topHeaderRowCount > 0)
                || (startColumn != 0 || startRow != 0)) ? false : true;
        int columnIndexModel = startColumn + columnIndex;
        int rowIndexModel = startRow + rowIndex;
        // Because startColumn counts body columns, subtracting the header count gives the body
        // index, e.g. start 5, header 2, view column 3 gives body column 6.
        int bodyColumnIndexModel = columnIndexModel - leftHeaderColumnCount;
        int bodyRowIndexModel = rowIndexModel - topHeaderRowCount;
        if ((isLeftHeaderCell && isTopHeaderCell) || isEmptyOrDescription) {
            if (columnIndex == 0 && rowIndex == 0) {
                returnCell = model.getDescriptionSection().getCellByIndex(0, 0);
            }
        } else if (isLeftHeaderCell) {
            CrosstabModelHeader leftHeader = model.getLeftHeader();
            CrosstabModelLabel labelCell = (CrosstabModelLabel) leftHeader.getCellByIndex(columnIndex,
                    bodyRowIndexModel);
            // The first body row of a follow-up page may begin inside a label spanning from a
            // previous page, so the cut part is looked up.
            if (labelCell == null && rowIndex == topHeaderRowCount) {
                labelCell = (CrosstabModelLabel) leftHeader.getTopCuttedCellByIndex(columnIndex, bodyRowIndexModel);
            }
            if (labelCell != null) {
                // The span is shortened where the label runs past the last row of the view, e.g.
                // row 8 with span 4 in a 10-row view gives diffToEnd 2 and span 2.
                int diffToEnd = rowIndex + (labelCell.getRowSpan() - 1) - (rowCount - 1);
                if (diffToEnd > 0) {
                    int newRowSpan = labelCell.getRowSpan() - diffToEnd;
                    labelCell = labelCell.cutLabel(labelCell.getColumn(), labelCell.getRow(), labelCell.getColumnSpan(),
                            newRowSpan);
                }
                returnCell = updateTopAndBottomBorder(labelCell, rowIndex);
            }
        } else if (isTopHeaderCell) {
            CrosstabModelHeader topHeader = model.getTopHeader();
            CrosstabModelLabel labelCell = (CrosstabModelLabel) topHeader.getCellByIndex(bodyColumnIndexModel,
                    rowIndex);
            // Same as the left header: the first body column may start inside a label spanning
            // from an earlier page.
            if (labelCell == null && columnIndex == leftHeaderColumnCount) {
                labelCell = (CrosstabModelLabel) topHeader.getLeftCuttedCellByIndex(bodyColumnIndexModel, rowIndex);
            }
            if (labelCell != null) {
                // Shortens the column span where it runs past the last column of the view.
                int diffToEnd = columnIndex + (labelCell.getColumnSpan() - 1) - (columnCount - 1);
                if (diffToEnd > 0) {
                    int newColumnSpan = labelCell.getColumnSpan() - diffToEnd;
                    labelCell = labelCell.cutLabel(labelCell.getColumn(), labelCell.getRow(), newColumnSpan,
                            labelCell.getRowSpan());
                }
                returnCell = updateLeftAndRightBorder(labelCell, columnIndex);
            }
        } else {
            CrosstabModelBody body = model.getBody();
            returnCell = body.getCellByIndex(bodyColumnIndexModel, bodyRowIndexModel);
            if (returnCell != null) {
                returnCell = updateAllBorders(returnCell, columnIndex, rowIndex);
            }
        }
        return returnCell;
    }

    /**
     * In case that the parent of this view splitted or cutted the {@link CrosstabModelLabel} vertically and the
     * original cell in the parent {@link CrosstabModel} had visible top or bottom border then we need to update the
     * border for the head or tail part of the {@link CrosstabModelLabel}.
     * 
     * @param labelCell the {@link CrosstabModelLabel} in the {@link CrosstabModelHeader}
     * @param rowIndex the row index of the {@link CrosstabModelLabel}
     * @return The (cloned) {@link CrosstabModelLabel} with maybe updated borders
     */
    CrosstabModelLabel updateTopAndBottomBorder(CrosstabModelLabel labelCell, int rowIndex) {
        CrosstabModelLabel newLabelCell = labelCell;
        // The label is cloned before the border is set, so the shared model cell is not changed
        // for other views.
        if (rowIndex == topHeaderRowCount) {
            newLabelCell = (CrosstabModelLabel) newLabelCell.clone();
            newLabelCell.updateTopBorder(leftHeaderTopBorder);
        }
        // Uses the span of the original label; a span shortened in getCellByIndex makes this hold
        // at the bottom edge of the view.
        if (rowIndex + labelCell.getRowSpan() == rowCount) {
            newLabelCell = (CrosstabModelLabel) newLabelCell.clone();
            newLabelCell.updateBottomBorder(leftHeaderBottomBorder);
        }
        return newLabelCell;
    }

    /**
     * In case that the parent of this view splitted or cutted the {@link CrosstabModelLabel} horizontal and the
     * original cell in the parent {@link CrosstabModel} had visible left or right border then we need to update the
     * border for the head or tail part of the {@link CrosstabModelLabel}.
     * 
     * @param labelCell the {@link CrosstabModelLabel} in the {@link CrosstabModelHeader}
     * @param columnIndex the column index of the {@link CrosstabModelLabel}
     * @return The (cloned) {@link CrosstabModelLabel} with maybe updated boarder
     */
    CrosstabModelLabel updateLeftAndRightBorder(CrosstabModelLabel labelCell, int columnIndex) {
        CrosstabModelLabel newLabelCell = labelCell;
        if (columnIndex == leftHeaderColumnCount) {
            newLabelCell = (CrosstabModelLabel) newLabelCell.clone();
            newLabelCell.updateLeftBorder(topHeaderLeftBorder);
        }
        if (columnIndex + labelCell.getColumnSpan() == columnCount) {
            newLabelCell = (CrosstabModelLabel) newLabelCell.clone();
            newLabelCell.updateRightBorder(topHeaderRightBorder);
        }
        return newLabelCell;
    }

    /**
     * In case that the parent of this view splitted or cutted the {@link AbstractCrosstabModelCell} from the
     * {@link CrosstabModelBody} vertical and/or horizontal and the original cell in the parent {@link CrosstabModel}
     * had visible borders an all side then we need to update the border for the {@link AbstractCrosstabModelCell}.
     * 
     * @param bodyCell The cell from the {@link CrosstabModelBody}
     * @param columnIndex the column index of the cell
     * @param rowIndex the row index of the cell
     * @return The (cloned) cell with updated boarder
     */
    AbstractCrosstabModelCell updateAllBorders(AbstractCrosstabModelCell bodyCell, int columnIndex, int rowIndex) {
        AbstractCrosstabModelCell retriveBodyCell = null;
        // Body cells on the outer edge of this view get the outer body borders, so each page draws
        // a closed frame.
        if (rowIndex == topHeaderRowCount) {
            retriveBodyCell = bodyCell.clone();
            retriveBodyCell.updateTopBorder(bodyTopBorder);
        }
        if (rowIndex == rowCount - 1) {
            if (retriveBodyCell == null) {
                retriveBodyCell = bodyCell.clone();
            }
            retriveBodyCell.updateBottomBorder(bodyBottomBorder);
        }
        if (columnIndex == leftHeaderColumnCount) {
            if (retriveBodyCell == null) {
                retriveBodyCell = bodyCell.clone();
            }
            retriveBodyCell.updateLeftBorder(bodyLeftBorder);
        }
        if (columnIndex == columnCount - 1) {
            if (retriveBodyCell == null) {
                retriveBodyCell = bodyCell.clone();
            }
            retriveBodyCell.updateRightBorder(bodyRightBorder);
        }
        // Cells inside the view are returned uncloned as model instances.
        if (retriveBodyCell == null) {
            retriveBodyCell = bodyCell;
        }
        return retriveBodyCell;
    }

    /**
     * Debug output of the view's column widths and row heights.
     */
    void print(PrintStream out) {
        out.println("CrosstabModelView");
        int columnWidthsNum = 0;
        if (columnWidths != null) {
            columnWidthsNum = columnWidths.length;
        }
        int rowHeightsNum = 0;
        if (rowHeights != null) {
            rowHeightsNum = rowHeights.length;
        }
        out.println("\tcolumnWidths[" + columnWidthsNum + "]: " + Arrays.toString(columnWidths));
        out.println("\trowHeights[" + rowHeightsNum + "]: " + Arrays.toString(rowHeights));
    }

    /**
     * @return The overall height of the view
     */
    public int getHeight() {
        return height;
    }

    /**
     * @return The {@link Adornment}
     */
    public Adornment getAdornment() {
        return model.getAdornment();
    }

    /**
     * @return <code>true</code> if the left labels will repeat on every view page or <code>false</code> if only on the
     *         left pages of the view.
     */
    boolean isRepeatLeftLabels() {
        return repeatLeftLabels;
    }

    /**
     * @return <code>true</code> if the top labels will repeat on every view page or <code>false</code> if only on the
     *         top pages of the view.
     */
    boolean isRepeatTopLabels() {
        return repeatTopLabels;
    }

    /**
     * @return the matrixStartRow
     */
    int getMatrixStartRow() {
        return startRow;
    }

    /**
     * @return the matrixStartColumn
     */
    int getMatrixStartColumn() {
        return startColumn;
    }

    /**
     * @return the destPosX
     */
    int getDestPosX() {
        return destPosX;
    }

    /**
     * @return the destPosY
     */
    int getDestPosY() {
        return destPosY;
    }

    /**
     * @return the column widths
     */
    int[] getColumnWidths() {
        return columnWidths;
    }

    /**
     * @return the row heights
     */
    int[] getRowHeights() {
        return rowHeights;
    }

    /**
     * @return the nextRow
     */
    int getNextRow() {
        return nextRow;
    }

    /**
     * @return the nextColumn
     */
    int getNextColumn() {
        return nextColumn;
    }

    /**
     * @return the width of the view
     */
    int getWidth() {
        return width;
    }

    /**
     * @return true if not even one body column fits into the available width or false if not.
     */
    boolean isCrosstabToWideError() {
        return crosstabToWideError;
    }

    /**
     * @return true if not even one body row fits into the available height or false if not.
     */
    boolean isCrosstabToHeightError() {
        return crosstabToHeightError;
    }

    /**
     * @return true if the crosstab by height has more pages on the bottom or false if not.
     */
    boolean hasMorePagesBottom() {
        return morePagesBottom;
    }
}
