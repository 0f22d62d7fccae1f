/*
 * Supplies the shared sizing rules for a cross tab header on the top or on the left side, chosen
 * by the flag that isTop returns. When the summary setting matches the header side, positions and
 * sizes along that axis carry the settings' scale. Each method therefore divides by the scale
 * before measuring against the unscaled column widths or row heights, and multiplies the measured
 * result back where needed.
 */
package com.inet.report.renderer.crosstab;

import java.awt.Insets;

/**
 * A cross tab header which is used for the top and left side.
 * 
 *
 */
abstract class CrossTabHeader2 extends CrossTabInsetGrid
{
    private final boolean top;
    
    CrossTabHeader2( boolean top, CrossTabStyleSettings crossTabSettings, CrossTabLayoutContext context )
    {
        super( crossTabSettings, context );
        this.top = top;
    }

    /**
     * Insets are computed on the unscaled size along the scaled axis; with scale 3, a top header
     * that is 90 wide gets its left and right insets from a width of 30.
     */
    @Override
    Insets getMargins( int width, int height )
    {
        // Insets.
        boolean isVertical = getSettings().isSummaryHorizontal();
        int scale = getSettings().getScale();
        // Integer division truncates, so a width of 91 at scale 3 also becomes 30.
        if( isTop() && isVertical )
        {
            width = width / scale;
        }
        if( !isTop() && !isVertical )
        {
            height = height / scale;
        }
        int top = getTopInset( height );
        int left = getLeftInset( width );
        int bottom = getBottomInset( height );
        int right = getRightInset( width );
        return new Insets( top, left, bottom, right );
    }
    
    /**
     * Returns a width in scaled units when the summary is horizontal; with scale 2 and from 6,
     * distribution starts at column 3 and a distributed width of 40 is returned as 80.
     */
    int computeWidth( int from, int to, int leftProtection, int rightProtection )
    {
        CrossTabStyleSettings crossTabSettings = getSettings();
        int scale = crossTabSettings.getScale();
        boolean isVertical = crossTabSettings.isSummaryHorizontal();
        if( isVertical )
        {
            from = from / scale;
        }
        int width = CrossTabArrays.distribute( getColumnWidths(), from, to, crossTabSettings.getLeftMargin(),
                                               crossTabSettings.getLeftPadding(), crossTabSettings.getRightMargin(),
                                               leftProtection, rightProtection );
        if( isVertical )
        {
            width = width * scale;
        }
        return width;
    }

    /**
     * Mirrors computeWidth for rows, but it scales only when the summary is not horizontal, which
     * is the case where the left header carries the scale.
     */
    int computeHeight( int from, int to, int topProtection, int bottomProtection )
    {
        CrossTabStyleSettings crossTabSettings = getSettings();
        int scale = crossTabSettings.getScale();
        boolean isVertical = crossTabSettings.isSummaryHorizontal();
        if( !isVertical )
        {
            from = from / scale;
        }
        int height = CrossTabArrays.distribute( getRowHeights(), from, to, crossTabSettings.getTopMargin(),
                                                crossTabSettings.getTopPadding(), crossTabSettings.getBottomMargin(),
                                                topProtection, bottomProtection );
        if( !isVertical )
        {
            height = height * scale;
        }
        return height;
    }

    boolean isTop()
    {
        return top;
    }
}
