/*
 * Builds the left or top header area of a crosstab from its labels and properties. Margins and
 * grid line formats go into the CellAreaProperties only when the matching property is on. The
 * header spans summaryCount cells along its own side. Indented labels give a
 * CrosstabModelPlainHeader, otherwise a CrosstabModelHierarchicalHeader, and in debug mode the
 * result is printed under a name such as "PlainHeaderTop".
 */
package com.inet.report.renderer.crosstab;

import com.inet.report.BaseUtils;
import com.inet.report.CrossTabGridLineFormat;

import java.util.List;

/**
 * Factory for CrosstabHeader
 *
 */
class CrosstabModelHeaderFactory {

    static CrosstabModelHeader create( List<CrosstabModelLabel> labels, boolean topHeader, int summaryCount, CrosstabModelProperties properties, CrosstabModel crosstabModel, boolean keepTogether ) {
        // the cellAreaProperties for header
        boolean showCellMargins = false;
        CrossTabGridLineFormat topBorder = null;
        CrossTabGridLineFormat leftBorder = null;
        CrossTabGridLineFormat rightBorder = null;
        CrossTabGridLineFormat bottomBorder = null;
        CrossTabGridLineFormat innerHorizontalLine = null;
        CrossTabGridLineFormat innerVerticalLine = null;
        int horizontalMargin = 0;
        int verticalMargin = 0;
        // Without cell margins both margins stay 0 and showCellMargins stays false.
        if( properties.isShowCellMargins() ) {
            showCellMargins = true;
            horizontalMargin = properties.getHorizontalMargin();
            verticalMargin = properties.getVerticalMargin();
        }
        // With the grid off, all six formats stay null. The top header reads entries 6 to 11 of
        // the grid line array and the left header entries 0 to 5, in the same inner horizontal,
        // inner vertical, left, right, top, bottom order, so the array needs at least 12 entries.
        if( properties.isShowGrid() ) {
            CrossTabGridLineFormat[] gridLines = properties.getGridLines();
            if( topHeader ) {
                topBorder = gridLines[10];
                bottomBorder = gridLines[11];
                leftBorder = gridLines[8];
                rightBorder = gridLines[9];
                innerHorizontalLine = gridLines[6];
                innerVerticalLine = gridLines[7];
            } else {
                topBorder = gridLines[4];
                bottomBorder = gridLines[5];
                leftBorder = gridLines[2];
                rightBorder = gridLines[3];
                innerHorizontalLine = gridLines[0];
                innerVerticalLine = gridLines[1];
            }
        }
        //horizontalSpan and verticalSpan is for general header
        int horizontalSpan = 1;
        int verticalSpan = 1;
        //indention is only for top header and left header
        int indentationSize = 0;
        int indentation = 0;
        // A top header gets a horizontal span of summaryCount and a left header a vertical span of
        // summaryCount, e.g. 3 summaries give the top header a horizontal span of 3.
        if( topHeader ) {
            horizontalSpan = summaryCount;
            if( properties.isIndentTopLabel() ) {
                indentation = 1;
                indentationSize = properties.getIndentTopLabelSize();
            }
        } else {
            verticalSpan = summaryCount;
            if( properties.isIndentLeftLabel() ) {
                indentation = 1;
                indentationSize = properties.getIndentLeftLabelSize();
            }
        }
        CellAreaProperties cellAreaProperties = new CellAreaProperties( horizontalSpan, verticalSpan, summaryCount, properties.isSummaryHorizontal(), topBorder, bottomBorder, leftBorder, rightBorder, innerHorizontalLine, innerVerticalLine, showCellMargins, horizontalMargin, verticalMargin, keepTogether );

        CrosstabModelHeader result = null;
        // Any enabled indentation selects the plain header with the chosen indentation size, even
        // when that size is 0.
        if( indentation != 0 ) {
            result = new CrosstabModelPlainHeader( labels, topHeader, indentationSize, cellAreaProperties, crosstabModel );
        } else {
            result = new CrosstabModelHierarchicalHeader( labels, topHeader, cellAreaProperties, crosstabModel );
        }
        if( BaseUtils.isDebug() ) {
            String fileName = null;
            if( indentation != 0 ) {
                fileName = "PlainHeader";
            } else {
                fileName = "HierarchicalHeader";
            }
            if( topHeader ) {
                fileName = fileName + "Top";
            } else {
                fileName = fileName + "Left";
            }
            result.print( fileName, BaseUtils.getLogStream() );
        }
        return result;
    }
}
