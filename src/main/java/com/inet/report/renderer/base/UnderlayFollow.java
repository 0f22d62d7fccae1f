package com.inet.report.renderer.base;

import java.awt.Point;
import java.util.Arrays;

/**
 * Help class to find the next underlay follow position
 */
public final class UnderlayFollow
{

    /**
     * Indexed by underlay-follow level, from 0 to groupLevels.length inclusive. A higher index
     * means a deeper group level.
     */
    private final Point[] positions;

    /**
     * Create a new instance
     * 
     * @param groupLevels the area pairs
     */
    public UnderlayFollow( AreaPairState[] groupLevels )
    {
        super();
        for( int i = 0; i < groupLevels.length; i++ )
        {
            AreaPairState pair = groupLevels[i];
            if( pair == null )
            {
                continue;
            }

            // group header should react on report header and group footers as group header
            int underlayFollowStart;
            int underlayFollowEnd;

            AreaState header = pair.getHeader();
            switch( header.getModel().getType() )
            {
                // report header does not react on group header
                case 0:
                    underlayFollowStart = 0;
                    underlayFollowEnd = i + 1;
                    break;
                // page react on every group header
                case 1:
                    // Page header uses level 1 and its footer level 0, so the page header picks up
                    // positions from every group level.
                    underlayFollowStart = 1;
                    underlayFollowEnd = 0;
                    break;
                // group header react on when header and footer, ot self
                default:
                    underlayFollowStart = underlayFollowEnd = i + 1;
                    break;
            }
            header.setUnderlayFollowLevel( underlayFollowStart );
            AreaState footer = pair.getFooter();
            if( footer != null )
            {
                footer.setUnderlayFollowLevel( underlayFollowEnd );
            }
        }
        // One slot more than the number of levels, because levels are computed as i + 1.
        positions = new Point[groupLevels.length + 1];
    }

    /**
     * reset all positions
     */
    public void reset()
    {
        Arrays.fill( positions, null );
    }

    /**
     * Set the next underlay follow position
     * 
     * @param x the x position
     * @param y the y position after an section is handled
     * @param section the section that is rendered
     */
    public void setNextPosition( int x, int y, SectionState section )
    {
        // calculate for the "level" inverted priority
        int level = section.getParent().getUnderlayFollowLevel();
        Point point = positions[level];
        // The stored point is replaced by any new point that has a larger x or a larger y. For
        // example, a stored point (5,10) followed by (3,12) becomes (3,12).
        if( point != null )
        {
            // keep the position that is more lean
            if( point.y >= y && point.x >= x )
            {
                return;
            }
            point.setLocation( x, y );
        }
        else
        {
            positions[level] = new Point( x, y );
        }
    }

    /**
     * get the matched underlay follow position for the area based on the underlay follow level and clear all values of
     * lower priority
     * 
     * @param area the area
     * @return the next Position or null if the position was not found or if this level is the first used in the group
     *         tree
     */
    public Point getNextPosition( AreaState area )
    {
        Point point = null;
        int level = area.getUnderlayFollowLevel();
        // Scans from the deepest level up to the area's own level, clearing every slot it reads.
        // The winner has the largest x, with y breaking ties.
        for( int i = positions.length - 1; i >= level; i-- )
        { // find max level
            Point p = positions[i];
            positions[i] = null;
            if( point == null )
            {
                // The first slot is taken even if it is null, and the comparison on the next line
                // only runs once a point exists.
                point = p;
                continue;
            }
            if( p != null && ( p.x > point.x || ( p.y > point.y && p.x == point.x ) ) )
            {
                point = p;
            }
        }
        return point;
    }
}
