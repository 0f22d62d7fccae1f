package com.inet.report.renderer.base;

import java.awt.Point;
import java.util.Arrays;

/**
 * This class returns the best starting points for concurrent renderers.
 */
public final class PositionTracker
{

    /**
     * The best positions by section group
     */
    private final Point[] positions;

    /**
     * Create instance that tracks the section row indexes of the given section line list
     *
     * @param sections the section line list
     */
    public PositionTracker( SectionLine[] sections )
    {
        // compute the row indexes
        for( int i = 0; i < sections.length; i++ )
        {
            // Null entries are skipped and their position slots stay unused.
            SectionLine line = sections[i];
            if( line != null )
            {
                SectionGroup group = line.getGroup();
                int row;
                // Area type 0 always maps to row 0, type 1 to the next index, and any other type
                // to the index itself. A linked group always gets the index itself.
                switch( group.getArea().getType() )
                {
                    case 0:
                        row = 0;
                        break;
                    case 1:
                        row = i + 1;
                        break;
                    default:
                        row = i;
                }
                group.setRowIndex( row );
                group = line.getLinkedGroup();
                if( group != null )
                {
                    group.setRowIndex( i );
                }
            }
        }
        // One slot per section line plus one for the next index of the last line, addressed by the row indexes set above.
        this.positions = new Point[sections.length + 1];
    }

    /**
     * Clear all positions
     */
    public void reset()
    {
        Arrays.fill( this.positions, null );
    }

    /**
     * Update the position returned by the renderer
     * 
     * @param x the x start of a section, local to the group
     * @param y the y start of a section, local to an empty page
     * @param group the renderer of the section
     */
    public void record( int x, int y, SectionRenderer group )
    {
        int i = group.getParentGroup().getRowIndex();
        Point best = this.positions[i];
        if( best != null )
        {
            // The stored point is kept only if it is at least as far in both x and y. For example,
            // stored (10,5) is replaced by (8,9). Replacement mutates the stored Point in place.
            if( best.y >= y && best.x >= x )
            {
                // this position is worse, or equals, keep the old
                return;
            }
            best.setLocation( x, y );
        }
        else
        {
            this.positions[i] = new Point( x, y );
        }
    }

    /**
     * Get the farthest point and reset the positions from the index of the group upwards to null.
     *
     * @param group the group that is started
     * @return the farthest point or null
     */
    public Point pollBest( SectionGroup group )
    {
        int i = group.getRowIndex();
        Point best = null;
        // Scans from the last slot down to the group's row and clears each slot, so later polls
        // start fresh. Larger x wins, and for equal x larger y wins: (5,10) and (5,20) give
        // (5,20), and (6,0) beats both.
        for( int j = this.positions.length-1; j >= i; j-- )
        {
            Point current = this.positions[j];
            this.positions[j] = null;
            // Null slots before the first stored point leave best as null.
            if( best == null )
            {
                best = current;
            }
            else if( current != null && ( current.x > best.x || ( current.y > best.y && current.x == best.x ) ) )
            {
                best = current;
            }
        }
        return best;
    }
}
