/*
 * Keeps one end of a border gradient on the panel edge, as BorderGradientPosition places it, and
 * moves the other end by a margin, so the gradient spans a band of margin pixels instead of the
 * whole panel. The side that stays put is named by noLimitSide. Each getter fetches both border
 * points and, for a single side flag, overwrites one coordinate. Corner and center flags keep the
 * plain border point.
 */
package com.inet.lib.swing.gradient;

import java.awt.Point;

/**
 *  This implementation of {@link GradientPosition} can create {@link Point}s at
 *  the border of the {@link ColorGradientPanel} which is limited by the given
 *  margin value.
 */
public class LimitedBorderGradientPosition extends BorderGradientPosition
{

    /**
     * Side flag whose point stays on the border; it is compared with == against the start and end
     * flags, so a combined flag must match exactly.
     */
    private int noLimitSide;

    private int margin;

    public LimitedBorderGradientPosition( int start, int end, int margin )
    {
        // The end side stays on the border and only the start point moves.
        this( start, end, end, margin );
    }

    public LimitedBorderGradientPosition( int start, int end, int noLimitSide, int margin )
    {
        super( start, end );
        this.noLimitSide = noLimitSide;
        this.margin = margin;
    }

    @Override
    public Point getStart( ColorGradientPanel panel )
    {
        if( getStart() == noLimitSide )
        {
            return super.getStart( panel );
        }

        Point start = super.getStart( panel );
        Point end = super.getEnd( panel );

        // Example: panel width 200, margin 30, start POS_WEST, end POS_EAST. The end x is 200, so
        // the start x becomes 170 and the gradient covers the last 30 pixels.
        switch( getStart() )
        {
            case ColorGradientPanel.POS_WEST:
                start.x = end.x - margin;
                break;

            case ColorGradientPanel.POS_EAST:
                // Measured from x = 0, not from the end point.
                start.x = margin;
                break;

            case ColorGradientPanel.POS_SOUTH:
                start.y = end.y - margin;
                break;

            case ColorGradientPanel.POS_NORTH:
                start.y = margin;
        }
        return start;
    }

    @Override
    public Point getEnd( ColorGradientPanel panel )
    {
        if( getEnd() == noLimitSide )
        {
            return super.getEnd( panel );
        }

        Point start = super.getStart( panel );
        Point end = super.getEnd( panel );

        // Example: width 200, margin 30, start POS_WEST as the unlimited side, end POS_EAST. The
        // end x becomes 30, so the gradient runs from 0 to 30.
        switch( getEnd() )
        {
            case ColorGradientPanel.POS_WEST:
                end.x = start.x - margin;
                break;

            case ColorGradientPanel.POS_EAST:
                end.x = margin;
                break;

            case ColorGradientPanel.POS_SOUTH:
                end.y = start.y - margin;
                break;

            case ColorGradientPanel.POS_NORTH:
                end.y = margin;
        }
        return end;
    }
}
