/*
 * Builds the header grid for one side of a cross tab from its span cells and the grid settings. It
 * chooses six border formats from the settings' grid line array, using indices 6 to 11 when
 * isVertical is set and 0 to 5 otherwise, and it applies the parallel size as the scale along one
 * axis. It returns a flat grid with spaces when the matching totals option is on, and a
 * hierarchical header otherwise.
 */
package com.inet.report.renderer.crosstab;

import com.inet.report.BaseUtils;
import com.inet.report.CrossTabGridLineFormat;

import java.util.List;

/**
 * Factory for creating {@link CrossTabHeader2}.
 * 
 *
 */
class CrossTabHeaderFactory
{
    static CrossTabHeader2 create( List<CrossTabSpanCell> items, boolean isVertical, int parallelSize,
                                   CrossTabGridSettings crossTabGridSettings, CrossTabLayoutContext context, boolean suppressEmpty)
    {
        // Create style settings.
        boolean autoSize = false;
        int maxWidth = 0;
        int maxHeight = 0;
        // Without shrink to fit, auto sizing stays off and both maximum sizes stay 0.
        if( crossTabGridSettings.isShrinkToFit() )
        {
            maxWidth = crossTabGridSettings.getHeaderWidth();
            maxHeight = crossTabGridSettings.getHeaderHeight();
            autoSize = true;
        }
        CrossTabGridLineFormat top = null;
        CrossTabGridLineFormat right = null;
        CrossTabGridLineFormat bottom = null;
        CrossTabGridLineFormat left = null;
        CrossTabGridLineFormat innerBorderH = null;
        CrossTabGridLineFormat innerBorderV = null;
        // With the grid hidden, every border format stays null.
        if( crossTabGridSettings.isShowGrid() )
        {
            CrossTabGridLineFormat[] gridLines = crossTabGridSettings.getGridLines();
            if( isVertical )
            {
                top = gridLines[10];
                right = gridLines[11];
                bottom = gridLines[8];
                left = gridLines[9];
                innerBorderH = gridLines[6];
                innerBorderV = gridLines[7];
            }
            else
            {
                top = gridLines[4];
                right = gridLines[5];
                bottom = gridLines[2];
                left = gridLines[3];
                innerBorderH = gridLines[0];
                innerBorderV = gridLines[1];
            }
        }
        int scaleH = 1;
        int scaleV = 1;
        // A plain header with spaces is used instead of a hierarchical one.
        boolean showSpaces = false;
        int spaceSize = 0;
        // Only one axis takes the parallel size as its scale; for example, a parallel size of 3
        // with isVertical set gives scaleH 3 and scaleV 1. The space size comes from the minimum
        // row height on this side and from the cell padding on the other.
        if( isVertical )
        {
            scaleH = parallelSize;
            if(crossTabGridSettings.isShowRowTotals())
            {
                showSpaces = true;
                spaceSize = crossTabGridSettings.getMinRowHeight();
            }
        }
        else
        {
            scaleV = parallelSize;
            if(crossTabGridSettings.isShowColumnTotals())
            {
                showSpaces = true;
                spaceSize = crossTabGridSettings.getCellPadding();
            }
        }
        CrossTabStyleSettings crossTabSettings = new CrossTabStyleSettings( scaleH, scaleV, parallelSize, crossTabGridSettings
            .isSummaryHorizontal(), top, right, bottom, left, innerBorderH, innerBorderV, autoSize, maxWidth, maxHeight, suppressEmpty );
        CrossTabHeader2 grid;
        // Turning on the totals for this side swaps the grid type, so both kinds of grid receive
        // the same style settings.
        if( showSpaces )
        {
            grid = new CrossTabFlatGrid( items, isVertical, spaceSize, crossTabSettings, context );
        }
        else
        {
            grid = new HierarchicalHeader( items, isVertical, crossTabSettings, context );
        }
        
        // Debug
        if( BaseUtils.isDebug() )
        {
            // The dump label joins the grid kind with Top when isVertical is set and with Left
            // otherwise, for example PlainHeaderLeft.
            String name = "HierarchicalHeader";
            String name2 = "PlainHeader";
            if( showSpaces )
            {
                name = name2;
            }
            String test;
            if( isVertical )
            {
                test = name + "Top";
            }
            else
            {
                test = name + "Left";
            }
            
            grid.dump( test, BaseUtils.getLogStream() );
        }
        
        return grid;
    }
}
