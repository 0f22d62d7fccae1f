/*
 * Collects per-column and per-row layout maxima for one rectangular block of a crosstab and turns
 * them into column widths and row heights. Subclasses allocate the arrays with createColumns and
 * createRows and feed each value through the setMax* methods, which only ever raise a slot. They
 * then call updateGrid, which sets each width to left + element width + right and each height to
 * top + element height + bottom. The same maxima give each cell its insets through
 * getInsets(column, row), and gridline widths are resolved through the shared CellAreaProperties.
 * Width, height and count queries return 0 while the size arrays are unallocated.
 */
package com.inet.report.renderer.crosstab;

import com.inet.report.BorderProperties;
import com.inet.report.CrossTabGridLineFormat;

import java.awt.Color;
import java.awt.Insets;
import java.io.PrintStream;
import java.util.Arrays;

import javax.annotation.Nullable;

/**
 * Base class for the arrays with values of summary columns, grand total columns or
 * values/totals of a dimension group with/without totals at the end.
 *
 */
abstract class AbstractCrosstabModelCellArea {
    /**
     * The constructor accepts null and then leaves margins and value counts at 0, but
     * getGridlineSize dereferences this field unconditionally.
     */
    private final CellAreaProperties cellAreaProperties;
    /**
     * updateGrid loops over columnWidths.length and indexes the inset and width maxima with the
     * same index, so those arrays must be at least as long.
     */
    private int[] columnWidths;
    private int[] rowHeights;
    private int[] maxTopElementInset;
    private int[] maxLeftElementInset;
    private int[] maxBottomElementInset;
    private int[] maxRightElementInset;
    private int[] maxElementWidth;
    private int[] maxElementHeight;
    private int horizontalMargin;
    private int verticalMargin;
    /**
     * Multipliers in getRowCount and getColumnCount; both are 0 when no properties were given,
     * which makes those counts 0.
     */
    private int valuesByRowCount;
    private int valuesByColumnCount;

    private CrosstabModel crosstabModel;
    /**
     * Copied once at construction; without a model there is no mixing and the background is white.
     */
    private final boolean mixBackgroundColor;
    private final int backgroundColor;

    AbstractCrosstabModelCellArea(CellAreaProperties cellAreaProperties, CrosstabModel crosstabModel) {
        this.cellAreaProperties = cellAreaProperties;
        this.crosstabModel = crosstabModel;
        if (cellAreaProperties != null) {
            this.horizontalMargin = cellAreaProperties.getHorizontalMargin();
            this.verticalMargin = cellAreaProperties.getVerticalMargin();
            this.valuesByRowCount = cellAreaProperties.getValuesByRowCount();
            this.valuesByColumnCount = cellAreaProperties.getValuesByColumnCount();
        }
        if (crosstabModel != null) {
            this.mixBackgroundColor = crosstabModel.isMixBackgroundColor();
            this.backgroundColor = crosstabModel.getBackgroundColor();
        } else {
            this.mixBackgroundColor = false;
            this.backgroundColor = Color.WHITE.getRGB();
        }
    }

    /**
     * interface method to set properties of the cells
     *
     */
    abstract void setCellProperties();

    /**
     * interface method to set column widths/ row heights
     *
     */
    abstract void setColumnsAndRows();

    /**
     * update grid resets the values from before and is necessary then to call for later updates
     *
     */
    public void updateGrid() {
        // Overwrites any widths set before, so it belongs after all setMax* calls: left 2, width
        // 50 and right 3 give a column width of 55.
        if (columnWidths != null) {
            for (int i = 0; i < columnWidths.length; i++) {
                columnWidths[i] =
                    maxLeftElementInset[i] + maxElementWidth[i] + maxRightElementInset[i];
            }
        }
        // Same for heights, from the row's top inset, tallest element and bottom inset.
        if (rowHeights != null) {
            for (int i = 0; i < rowHeights.length; i++) {
                rowHeights[i] =
                    maxTopElementInset[i] + maxElementHeight[i] + maxBottomElementInset[i];
            }
        }
    }

    void setMaxTopElementInset(CrosstabModelResultValue resultValue, int offset) {
        // Top inset is the element's top offset plus the top border size plus the vertical margin
        // when flagged: offset 1, border 2 and margin 3 give 6, and the slot keeps the largest
        // value seen.
        int topOffset = resultValue.getElementTopOffset((BorderProperties)resultValue.getElement())
            + resultValue.getTopBorderSize();
        if (resultValue.hasTopMargin()) {
            topOffset += verticalMargin;
        }
        if (maxTopElementInset[offset] < topOffset) {
            maxTopElementInset[offset] = topOffset;
        }
    }

    void setMaxLeftElementInset(CrosstabModelResultValue resultValue, int offset) {
        int leftOffset = resultValue.getElementLeftOffset((BorderProperties)resultValue.getElement())
            + resultValue.getLeftBorderSize();
        if (resultValue.hasLeftMargin()) {
            leftOffset += horizontalMargin;
        }
        if (maxLeftElementInset[offset] < leftOffset) {
            maxLeftElementInset[offset] = leftOffset;
        }
    }

    void setMaxBottomElementInset(CrosstabModelResultValue resultValue, int offset) {
        // Unlike top and left, the bottom and right insets add no border size, only the element
        // offset and the optional margin.
        int bottomOffset = resultValue.getElementBottomOffset((BorderProperties)resultValue.getElement());
        if (resultValue.hasBottomMargin()) {
            bottomOffset += verticalMargin;
        }
        if (maxBottomElementInset[offset] < bottomOffset) {
            maxBottomElementInset[offset] = bottomOffset;
        }
    }

    void setMaxRightElementInset(CrosstabModelResultValue resultValue, int offset) {
        int rightOffset = resultValue.getElementRightOffset((BorderProperties)resultValue.getElement());
        if (resultValue.hasRightMargin()) {
            rightOffset += horizontalMargin;
        }
        if (maxRightElementInset[offset] < rightOffset) {
            maxRightElementInset[offset] = rightOffset;
        }
    }

    void setMaxElementWidth(CrosstabModelResultValue resultValue, int offset) {
        int elementWidth = resultValue.getElementWidth();
        setMaxElementWidth(elementWidth, offset);
    }

    void setMaxElementHeight(CrosstabModelResultValue resultValue, int offset) {
        int elementHeight = resultValue.getElementHeight();
        setMaxElementHeight(elementHeight, offset);
    }

    /**
     * Slots start at 0 from new int[], so zero or negative sizes never change them; only a larger
     * value replaces the stored one.
     */
    void setMaxElementWidth(int elementWidth, int offset) {
        if (maxElementWidth[offset] < elementWidth) {
            maxElementWidth[offset] = elementWidth;
        }
    }

    void setMaxElementHeight(int elementHeight, int offset) {
        if (maxElementHeight[offset] < elementHeight) {
            maxElementHeight[offset] = elementHeight;
        }
    }

    /**
     * Returns a new Insets on each call, so a cell may change its copy without touching these
     * maxima; the arrays must be allocated and the indices in range.
     */
    Insets getInsets(int column, int row) {
        int top = maxTopElementInset[row];
        int left = maxLeftElementInset[column];
        int bottom = maxBottomElementInset[row];
        int right = maxRightElementInset[column];
        return new Insets(top, left, bottom, right);
    }

    int getGridlineSize(CrossTabGridLineFormat gridLineFormat) {
        return cellAreaProperties.getGridlineSize(gridLineFormat);
    }

    /**
     * Reallocating drops every earlier maximum back to 0, so this has to come before any setMax*
     * or getInsets call for columns.
     */
    protected void createColumns(int columnCount) {
        this.columnWidths = new int[columnCount];
        this.maxLeftElementInset = new int[columnCount];
        this.maxRightElementInset = new int[columnCount];
        this.maxElementWidth = new int[columnCount];
    }

    protected void createRows(int rowCount) {
        this.rowHeights = new int[rowCount];
        this.maxTopElementInset = new int[rowCount];
        this.maxBottomElementInset = new int[rowCount];
        this.maxElementHeight = new int[rowCount];
    }

    void print(String buffer,
               PrintStream ps) {
        // Debug dump of class name plus the given suffix, the logical counts and the raw size
        // arrays, with 0 shown as length when an array is unallocated.
        ps.println(this.getClass().getSimpleName() + buffer);

        ps.println("\tcolumnCount: " + this.getColumnCount());
        ps.println("\trowCount: " + this.getRowCount());

        int columnWidthCount = 0;
        if (columnWidths != null) {
            columnWidthCount = columnWidths.length;
        }
        int rowHeightCount = 0;
        if (rowHeights != null) {
            rowHeightCount = rowHeights.length;
        }
        ps.println("\tcolumnWidths[" + columnWidthCount + "]: " + Arrays.toString(columnWidths));
        ps.println("\trowHeights[" + rowHeightCount + "]: " + Arrays.toString(rowHeights));
    }

    abstract AbstractCrosstabModelCell getCellByIndex(int columnIndex, int rowIndex);

    abstract AbstractCrosstabModelCell getCellContainsIndex(int columnIndex, int rowIndex);

    /**
     * get the cell which is partly left of the given column index.
     */
    @Nullable
    abstract AbstractCrosstabModelCell getLeftCuttedCellByIndex(int columnIndex, int rowIndex);

    /**
     * get the cell which is partly above of the given row index.
     */
    @Nullable
    abstract AbstractCrosstabModelCell getTopCuttedCellByIndex(int columnIndex, int rowIndex);

    /**
     * Delegates to CrosstabModelHelper.calculateSum with start yIndex and count rowCount; returns
     * 0 when no rows are allocated.
     */
    int getRowHeightByIndex(int yIndex, int rowCount) {
        if (rowHeights == null) {
            return 0;
        }
        return CrosstabModelHelper.calculateSum(rowHeights, yIndex, rowCount);
    }

    int getColumnWidthByIndex(int xIndex, int columnCount) {
        if (columnWidths == null) {
            return 0;
        }
        return CrosstabModelHelper.calculateSum(columnWidths, xIndex, columnCount);
    }

    /**
     * get the physical width of all columns
     * @return the width
     */
    int getWidth() {
        if (columnWidths == null) {
            return 0;
        }
        return CrosstabModelHelper.calculateSum(columnWidths, 0, columnWidths.length);
    }

    /**
     * gets the physical height of all rows
     * @return the height
     */
    int getHeight() {
        if (rowHeights == null) {
            return 0;
        }
        return CrosstabModelHelper.calculateSum(rowHeights, 0, rowHeights.length);
    }

    /**
     * sets the physical column widths of all columns.
     * @param columnWidths the column widths
     *
     */
    protected void setColumnWidths(int[] columnWidths) {
        this.columnWidths = columnWidths;
    }

    int[] getColumnWidths() {
        return columnWidths;
    }

    int getColumnCount() {
        // Logical count, not the array length: 3 physical columns with 2 values per column give 6.
        return (columnWidths == null ? 0 : columnWidths.length) * valuesByColumnCount;
    }

    /**
     * sets the heights of all rows.
     * @param rowHeights the heights
     *
     */
    protected void setRowHeights(int[] rowHeights) {
        this.rowHeights = rowHeights;
    }

    int[] getRowHeights() {
        return rowHeights;
    }

    int getRowCount() {
        return (rowHeights == null ? 0 : rowHeights.length) * valuesByRowCount;
    }

    CellAreaProperties getCellAreaProperties() {
        return cellAreaProperties;
    }

    /**
     * Direct array read with no null or range check.
     */
    protected int getMaxTopElementInset(int offset) {
        return maxTopElementInset[offset];
    }

    protected int getMaxLeftElementInset(int offset) {
        return maxLeftElementInset[offset];
    }

    protected int getMaxBottomElementInset(int offset) {
        return maxBottomElementInset[offset];
    }

    protected int getMaxRightElementInset(int offset) {
        return maxRightElementInset[offset];
    }

    protected int getHorizontalMargin() {
        return horizontalMargin;
    }

    protected int getVerticalMargin() {
        return verticalMargin;
    }

    CrosstabModel getCrosstabModel() {
        return crosstabModel;
    }

    /**
     * These getters return the live arrays, so writes by a caller change the maxima that
     * updateGrid and getInsets use.
     */
    int[] getMaxTopElementInset() {
        return maxTopElementInset;
    }

    int[] getMaxLeftElementInset() {
        return maxLeftElementInset;
    }

    int[] getMaxBottomElementInset() {
        return maxBottomElementInset;
    }

    int[] getMaxRightElementInset() {
        return maxRightElementInset;
    }

    int[] getMaxElementWidth() {
        return maxElementWidth;
    }

    int[] getMaxElementHeight() {
        return maxElementHeight;
    }

    boolean isMixBackgroundColor() {
        return mixBackgroundColor;
    }

    int getBackgroundColor() {
        return backgroundColor;
    }
}
