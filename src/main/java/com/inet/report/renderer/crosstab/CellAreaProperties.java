/*
 * Stores the layout settings of one crosstab or table area: values per column and row, summary
 * layout, four outer borders, two inner gridlines, cell margins and whether gridline widths count.
 * Border getters pass a format through getBorder, which turns a null format or a style of 0 into
 * null. Size getters pass it through getGridlineSize, which also returns 0 when ignoreGridlineSize
 * is set. Cell areas read margins and value counts from it at construction and call
 * getGridlineSize for each cell border. All fields are final.
 */
package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTabGridLineFormat;

/**
 * Simple class which holds all informations about a crosstab/ table area. Rows, columns are dependent from type.
 * A simple base value object class for storing the properties of one  crosstab/table.
 *
 */
public class CellAreaProperties {

    private final int valuesByColumnCount;
    private final int valuesByRowCount;
    private final int summaryCount;
    private final boolean summaryHorizontal;
    private final CrossTabGridLineFormat leftBorder;
    private final CrossTabGridLineFormat rightBorder;
    private final CrossTabGridLineFormat topBorder;
    private final CrossTabGridLineFormat bottomBorder;
    private final CrossTabGridLineFormat innerVerticalLine;
    private final CrossTabGridLineFormat innerHorizontalLine;
    private final boolean showCellMargins;
    private final int horizontalMargin;
    private final int verticalMargin;
    private final boolean ignoreGridlineSize;

    /**
     * Cell properties
     *
     * @param valuesByColumnCount
     * @param valuesByRowCount
     * @param summaryCount
     * @param summaryHorizontal
     * @param leftBorder
     * @param rightBorder
     * @param topBorder
     * @param bottomBorder
     * @param innerVerticalLine
     * @param innerHorizontalLine
     * @param showCellMargins
     * @param horizontalMargin
     * @param verticalMargin
     * @param ignoreGridlineSize
     */
    public CellAreaProperties(final int valuesByColumnCount, final int valuesByRowCount, final int summaryCount,
            final boolean summaryHorizontal, CrossTabGridLineFormat leftBorder, CrossTabGridLineFormat rightBorder,
            final CrossTabGridLineFormat topBorder, final CrossTabGridLineFormat bottomBorder,
            final CrossTabGridLineFormat innerVerticalLine, final CrossTabGridLineFormat innerHorizontalLine,
            final boolean showCellMargins, final int horizontalMargin, final int verticalMargin,
            final boolean ignoreGridlineSize) {
        this.valuesByColumnCount = valuesByColumnCount;
        this.valuesByRowCount = valuesByRowCount;
        this.summaryCount = summaryCount;
        this.summaryHorizontal = summaryHorizontal;
        this.leftBorder = leftBorder;
        this.rightBorder = rightBorder;
        this.topBorder = topBorder;
        this.bottomBorder = bottomBorder;
        this.innerVerticalLine = innerVerticalLine;
        this.innerHorizontalLine = innerHorizontalLine;
        this.showCellMargins = showCellMargins;
        this.horizontalMargin = horizontalMargin;
        this.verticalMargin = verticalMargin;
        this.ignoreGridlineSize = ignoreGridlineSize;
    }

    /**
     * A format whose style is 0 is returned as null, the same as a missing one, so callers need
     * only a null check.
     */
    static CrossTabGridLineFormat getBorder(CrossTabGridLineFormat gridLineFormat) {
        if (gridLineFormat != null && gridLineFormat.style != 0) {
            return gridLineFormat;
        }
        return null;
    }

    /**
     * Width counts only when sizes are not ignored and the format is non-null with a non-zero
     * style: width 2 gives 2, but with ignoreGridlineSize set it gives 0.
     */
    int getGridlineSize(CrossTabGridLineFormat gridLineFormat) {
        if (!ignoreGridlineSize && gridLineFormat != null
            && gridLineFormat.style != 0) {
            return gridLineFormat.width;
        }
        return 0;
    }

    CrossTabGridLineFormat getLeftBorder() {
        return getBorder(leftBorder);
    }

    CrossTabGridLineFormat getRightBorder() {
        return getBorder(rightBorder);
    }

    CrossTabGridLineFormat getTopBorder() {
        return getBorder(topBorder);
    }

    CrossTabGridLineFormat getBottomBorder() {
        return getBorder(bottomBorder);
    }

    /**
     * Passes the raw field, since getGridlineSize applies the same null and style filter as
     * getBorder.
     */
    int getLeftBorderSize() {
        return getGridlineSize(leftBorder);
    }

    int getRightBorderSize() {
        return getGridlineSize(rightBorder);
    }

    int getTopBorderSize() {
        return getGridlineSize(topBorder);
    }

    int getBottomBorderSize() {
        return getGridlineSize(bottomBorder);
    }


    /**
     * Inner gridlines follow the same rules as the outer borders: 0 or null when absent, of style
     * 0, or when sizes are ignored.
     */
    int getInnerVerticalLineSize() {
        return getGridlineSize(innerVerticalLine);
    }

    int getInnerHorizontalLineSize() {
        return getGridlineSize(innerHorizontalLine);
    }

    CrossTabGridLineFormat getInnerVerticalLine() {
        return getBorder(innerVerticalLine);
    }

    CrossTabGridLineFormat getInnerHorizontalLine() {
        return getBorder(innerHorizontalLine);
    }

    boolean isShowCellMargins() {
        return showCellMargins;
    }

    int getHorizontalMargin() {
        return horizontalMargin;
    }

    int getVerticalMargin() {
        return verticalMargin;
    }

    int getSummaryCount() {
        return summaryCount;
    }

    boolean isSummaryHorizontal() {
        return summaryHorizontal;
    }

    /**
     * Multiplied by the physical column count in the cell area's getColumnCount, as the row value
     * is in getRowCount.
     */
    public int getValuesByColumnCount() {
        return valuesByColumnCount;
    }

    public int getValuesByRowCount() {
        return valuesByRowCount;
    }

    public boolean isIgnoreGridlineSize() {
        return ignoreGridlineSize;
    }

}
