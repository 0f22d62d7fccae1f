/*
 * Turns side flags from ColorGradientPanel into points on the panel's edge, one for the start and
 * one for the end of a gradient. The west/east bits choose x, the north/south bits choose y, and
 * an axis with neither bit set falls to the middle. Each call builds a new Point from the panel's
 * current size, which subclasses then shift.
 */
package com.inet.lib.swing.gradient;

import java.awt.Point;

/**
 *  This implementation of {@link GradientPosition} can create {@link Point}s at the border of
 *  the {@link ColorGradientPanel}.
 */
public class BorderGradientPosition implements GradientPosition
{
    private int start, end;

    public BorderGradientPosition( int start, int end )
    {
        this.start = start;
        this.end = end;
    }

    public int getStart()
    {
        return start;
    }

    public int getEnd()
    {
        return end;
    }

    @Override
    public Point getStart( ColorGradientPanel panel )
    {
        return new Point( xFor( panel, start ), yFor( panel, start ) );
    }

    @Override
    public Point getEnd( ColorGradientPanel panel )
    {
        return new Point( xFor( panel, end ), yFor( panel, end ) );
    }

    private static int xFor( ColorGradientPanel panel, int side )
    {
        // West is tested first, so a value carrying both the west and east bits yields x = 0.
        if( ( side & ColorGradientPanel.POS_WEST ) != 0 )
        {
            return 0;
        }
        if( ( side & ColorGradientPanel.POS_EAST ) != 0 )
        {
            return panel.getWidth();
        }
        // Reached when neither bit is set, as for POS_CENTER; a width of 101 gives 50 by integer
        // division.
        return panel.getWidth() / 2;
    }

    private static int yFor( ColorGradientPanel panel, int side )
    {
        if( ( side & ColorGradientPanel.POS_NORTH ) != 0 )
        {
            return 0;
        }
        if( ( side & ColorGradientPanel.POS_SOUTH ) != 0 )
        {
            return panel.getHeight();
        }
        return panel.getHeight() / 2;
    }

}
