package com.inet.lib.swing.gradient;

import java.awt.Point;

/**
 *  This implementation of {@link GradientPosition} can create {@link Point}s at the border of
 *  the {@link ColorGradientPanel}. At a given side of the border the gradient is projected only
 *  by half an effect. The side for half effect can be set with the availible constants from
 *  {@link ColorGradientPanel}
 *
 */
public class HalfBorderGradientPosition extends BorderGradientPosition
{

    /**
     * A ColorGradientPanel POS_* value; the half effect applies only when start or end equals it
     * exactly.
     */
    private int halfSide;

    public HalfBorderGradientPosition( int start, int end, int halfSide )
    {
        super( start, end );
        this.halfSide = halfSide;
    }

    @Override
    public Point getStart( ColorGradientPanel panel )
    {
        // Mirror the start point through itself, away from the end, so the gradient spans twice
        // the distance. Example: start x 0, end x 100 gives start x -100, so only half the ramp is
        // visible.
        if( getStart() != halfSide )
        {
            return super.getStart( panel );
        }

        Point startPos = super.getStart( panel );
        Point endPos = super.getEnd( panel );

        // half effect: move behind the start position
        int diffX = endPos.x - startPos.x;
        int diffY = endPos.y - startPos.y;

        startPos.x = startPos.x - diffX;
        startPos.y = startPos.y - diffY;

        return startPos;
    }

    @Override
    public Point getEnd( ColorGradientPanel panel )
    {
        if( getEnd() != halfSide )
        {
            return super.getEnd( panel );
        }

        Point startPos = super.getStart( panel );
        Point endPos = super.getEnd( panel );

        // half effect: move beyond the end position
        int diffX = endPos.x - startPos.x;
        int diffY = endPos.y - startPos.y;

        // Push the end past the panel by the same distance. Start x 0, end x 100 gives end x 200.
        endPos.x = endPos.x + diffX;
        endPos.y = endPos.y + diffY;

        return endPos;
    }
}
