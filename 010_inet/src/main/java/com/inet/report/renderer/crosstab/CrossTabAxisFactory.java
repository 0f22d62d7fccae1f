package com.inet.report.renderer.crosstab;

import com.inet.report.BaseUtils;
import com.inet.report.CrossTabGridLineFormat;

import java.util.List;

/**
 * This creates a new axis.
 */
class CrossTabAxisFactory
{

    /**
     * Creates a new {@link CrossTabAxis} based on the passed parameters.
     * 
     * @param listA
     *            the list of labels that describe the axis
     * @param horizontal
     *            is the axis horizontal or should the list be reversed into a
     *            vertical list.
     * @param repeatCount
     *            how often the axis is painted on screen e.g. in ecs mode.
     * @param crossTabOpt
     *            the options that have been set in the properties
     * @param tabModel
     *            The model that is passed to the created axis
     * @param ecsActive
     *            the column orientation passed to the grid configuration
     * @return the newly created axis or a hierarchical version if enabled and
     *         possible.
     */
    static CrossTabAxis createAxis( List<CrossTabLabel> listA, boolean horizontal, int repeatCount,
                                          CrossTabOptions2 crossTabOpt, CrossTabModel tabModel, boolean ecsActive )
    {

        // Borders and minimum column and row sizes apply only when borders are shown. Otherwise
        // the minimums stay 0.
        boolean borderMode = false;

        int minColumnWidth = 0;
        int minRowHeight = 0;

        if( crossTabOpt.isShowBorders() )
        {
            borderMode = true;
            minColumnWidth = crossTabOpt.getMinColumnWidth();
            minRowHeight = crossTabOpt.getMinRowHeight();
        }

        CrossTabGridLineFormat innerHorizontalLineFormat = null;
        CrossTabGridLineFormat innerHorizontalLineWidth = null;
        CrossTabGridLineFormat innerVerticalLineFormat = null;
        CrossTabGridLineFormat innerVerticalLineWidth = null;
        CrossTabGridLineFormat outerLineFormat = null;
        CrossTabGridLineFormat outerLineWidth = null;
        // Without a grid, all formats stay null, which addLine in the renderer treats as no line.
        // A horizontal axis reads indexes 6 to 11 of the array and a vertical one reads 0 to 5, so
        // the array needs at least 12 entries.
        if( crossTabOpt.isShowGrid() )
        {
            CrossTabGridLineFormat[] gridLines = crossTabOpt.getGridLines();
            if( horizontal )
            {
                innerHorizontalLineFormat = gridLines[10];
                innerHorizontalLineWidth = gridLines[11];
                innerVerticalLineFormat = gridLines[8];
                innerVerticalLineWidth = gridLines[9];
                outerLineFormat = gridLines[6];
                outerLineWidth = gridLines[7];
            }
            else
            {
                innerHorizontalLineFormat = gridLines[4];
                innerHorizontalLineWidth = gridLines[5];
                innerVerticalLineFormat = gridLines[2];
                innerVerticalLineWidth = gridLines[3];
                outerLineFormat = gridLines[0];
                outerLineWidth = gridLines[1];
            }
        }

        int repeatCountX = 1;
        int repeatCountY = 1;

        CrossTabModel effectiveModel = null;
        boolean hierarchy = false;
        int padLeft = 0;

        // The repeat goes to X for a horizontal axis and to Y for a vertical one; the other
        // direction stays 1. The hierarchical layout is chosen by a different option on each axis,
        // and each axis also uses a different padding value.
        if( horizontal )
        {
            repeatCountX = (repeatCount);
            if( crossTabOpt.isReverseOrder() )
            {
                hierarchy = true;
                padLeft = crossTabOpt.getMaxLevel();
            }
        }
        else
        {
            repeatCountY = (repeatCount);
            if( crossTabOpt.isHideEmpty() )
            {
                hierarchy = true;
                padLeft = crossTabOpt.getPadding();
            }
        }

        CrossTabGridConfig config = new CrossTabGridConfig( repeatCountX, repeatCountY, repeatCount,
                                                            crossTabOpt.isSummaryHorizontal(), innerHorizontalLineFormat,
                                                            innerHorizontalLineWidth, innerVerticalLineFormat,
                                                            innerVerticalLineWidth, outerLineFormat, outerLineWidth,
                                                            borderMode, minColumnWidth, minRowHeight, ecsActive );

        CrossTabAxis result;
        if( hierarchy )
        {
            result = new CrossTabLabelLayout( listA, horizontal, padLeft, config, tabModel );
        }
        else
        {
            result = new CrossTabLabelAxis( listA, horizontal, config, tabModel );
        }

        if( BaseUtils.isDebug() )
        {
            String name = null;
            String prefix = "HierarchicalHeader";
            if( hierarchy )
            {
                prefix = "PlainHeader";
            }

            if( horizontal )
            {
                name = prefix + "Top";
            }
            else
            {
                name = prefix + "Left";
            }

            result.print( name, BaseUtils.getLogStream() );
        }

        return result;
    }
}
