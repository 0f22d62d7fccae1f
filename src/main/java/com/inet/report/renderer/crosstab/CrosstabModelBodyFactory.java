package com.inet.report.renderer.crosstab;

import com.inet.report.BaseUtils;
import com.inet.report.CrossTabGridLineFormat;

/**
 * This creates and initializes a new <code>CrosstabModelBody</code> instance.
 */
class CrosstabModelBodyFactory {

    /**
     * Creates a new <code>CrosstabModelBody</code> instance and initializes it with the given data.
     * 
     * @param results the results of the body cells
     * @param summaryCount the count of summaries
     * @param modelProperties the layout properties of the cross-tab report
     * @param model the parent cross-tab model
     * @param ignoreCrosstabGridLineWidth true, if the widths of the grid lines are ignored
     * @return the created body
     */
    static CrosstabModelBody create( CrosstabModelResult[][] results, int summaryCount,
            CrosstabModelProperties modelProperties, CrosstabModel model, final boolean ignoreCrosstabGridLineWidth ) {
        int leftMargin = 0;
        int topMargin = 0;
        final boolean showCellMargin = modelProperties.isShowCellMargins();
        // When margins are hidden, both margins stay 0.
        if( showCellMargin ) {
            //calculate margins
            leftMargin = modelProperties.getHorizontalMargin();
            topMargin = modelProperties.getVerticalMargin();
        }
        //line formats
        CrossTabGridLineFormat topBorder = null;
        CrossTabGridLineFormat leftBorder = null;
        CrossTabGridLineFormat bottomBorder = null;
        CrossTabGridLineFormat rightBorder = null;
        CrossTabGridLineFormat innerHorizontalLine = null;
        CrossTabGridLineFormat innerVerticalLine = null;
        if( modelProperties.isShowGrid() ) {
            CrossTabGridLineFormat[] gridLines = modelProperties.getGridLines();
            // These are fixed slots in the grid line array for the body's outer borders and inner
            // lines. When the grid is off, all of them stay null.
            topBorder = gridLines[5];
            leftBorder = gridLines[15];
            bottomBorder = gridLines[9];
            rightBorder = gridLines[14];
            innerHorizontalLine = gridLines[12];
            innerVerticalLine = gridLines[13];
        }
        //create properties for cell area
        CellAreaProperties cellAreaProperties = new CellAreaProperties( 1, 1, summaryCount,
                modelProperties.isSummaryHorizontal(), topBorder, leftBorder, bottomBorder, rightBorder, innerHorizontalLine, innerVerticalLine,
                showCellMargin, leftMargin, topMargin, ignoreCrosstabGridLineWidth );
        //create body with given data
        CrosstabModelBody body = new CrosstabModelBody( results, cellAreaProperties, model );
        if( BaseUtils.isDebug() ) {
            body.print( "Body", BaseUtils.getLogStream() );
        }
        return body;
    }
}
