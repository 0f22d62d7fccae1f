/*
 * Base for the left and top header areas of a crosstab, adding handling of the summary count that
 * depends on orientation on top of AbstractCrosstabModelCellArea. Insets are measured against one
 * summary slot when summaries run along the header's direction. The end index lookups convert
 * indexes to summary groups around CrosstabModelHelper.getEndIndexBySize and scale the result
 * back.
 */
package com.inet.report.renderer.crosstab;

import java.awt.Insets;

/**
 * The header contain left or top headers
 *
 */
abstract class CrosstabModelHeader extends AbstractCrosstabModelCellArea {

    private final boolean horizontal;

    CrosstabModelHeader( boolean horizontal, CellAreaProperties cellAreaProperties, CrosstabModel crosstabModel ) {
        super( cellAreaProperties, crosstabModel );
        this.horizontal = horizontal;
    }

    @Override
    Insets getInsets( int columnWidth, int rowHeight ) {
        boolean summaryHorizontal = getCellAreaProperties().isSummaryHorizontal();
        int summaryCount = getCellAreaProperties().getSummaryCount();
        // the insets in the label should consider the summary
        if( isHorizontal() && summaryHorizontal ) {
            columnWidth = columnWidth / summaryCount;
        }
        if( !isHorizontal() && !summaryHorizontal ) {
            rowHeight = rowHeight / summaryCount;
        }

        int top = getMaxTopElementInset( rowHeight );
        int left = getMaxLeftElementInset( columnWidth );
        int bottom = getMaxBottomElementInset( rowHeight );
        int right = getMaxRightElementInset( columnWidth );
        return new Insets( top, left, bottom, right );
    }

    /**
     * When summaries are horizontal, numberOfColumn is divided by the summary count, the end index
     * is looked up over the column widths with the left, inner vertical and right line sizes, and
     * the result is multiplied back; e.g. 6 columns with summaryCount 2 become 3, and a result of
     * 2 becomes index 4.
     */
    int getColumnEndIndexBySize( int numberOfColumn, int numberOfRow, int startPosition, int maxValue ) {
        CellAreaProperties cellAreaProperties = getCellAreaProperties();
        int summaryCount = cellAreaProperties.getSummaryCount();
        boolean summaryHorizontal = cellAreaProperties.isSummaryHorizontal();
        if( summaryHorizontal ) {
            numberOfColumn = numberOfColumn / summaryCount;
        }
        int index = CrosstabModelHelper.getEndIndexBySize( getColumnWidths(), numberOfColumn, numberOfRow, cellAreaProperties.getLeftBorderSize(), cellAreaProperties.getInnerVerticalLineSize(), cellAreaProperties.getRightBorderSize(), startPosition, maxValue );
        if( summaryHorizontal ) {
            index = index * summaryCount;
        }
        return index;
    }

    /**
     * Same scheme over row heights with the top, inner horizontal and bottom line sizes, applied
     * when summaries are vertical; numberOfColumn is the value divided, and numberOfRow is passed
     * on unchanged.
     */
    int getRowEndIndexBySize( int numberOfColumn, int numberOfRow, int startPosition, int maxValue ) {
        CellAreaProperties cellAreaProperties = getCellAreaProperties();
        int summaryCount = cellAreaProperties.getSummaryCount();
        boolean summaryHorizontal = cellAreaProperties.isSummaryHorizontal();
        if( !summaryHorizontal ) {
            numberOfColumn = numberOfColumn / summaryCount;
        }
        int index = CrosstabModelHelper.getEndIndexBySize( getRowHeights(), numberOfColumn, numberOfRow, cellAreaProperties.getTopBorderSize(), cellAreaProperties.getInnerHorizontalLineSize(), cellAreaProperties.getBottomBorderSize(), startPosition, maxValue );
        if( !summaryHorizontal ) {
            index = index * summaryCount;
        }
        return index;
    }

    boolean isHorizontal() {
        return this.horizontal;
    }
}
