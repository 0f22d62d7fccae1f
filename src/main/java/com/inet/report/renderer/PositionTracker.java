package com.inet.report.renderer;

import java.awt.Point;
import java.util.Arrays;

/**
 * This class is a positions tracker. It is used to trach positions of areas for calculating the max position of an
 * group section within the group tree. The group tree is given with the {@link AreaLayout#getOrder()} of each area.
 */
public final class PositionTracker {

    private final Point[] positions;

    /**
     * @param groups all groups of the report
     * @see AreaLayout#getOrder()
     */
    public PositionTracker( GroupLayout[] groups ) {
        for( int i = 0; i < groups.length; i++ ) {
            GroupLayout group = groups[i];
            if( group != null ) {
                AreaLayout header = group.getHeader();
                int order;
                // Order is the slot in the positions array. With type 0 the header shares slot 0,
                // type 1 uses the slot after its group (group 2 gives order 3), and any other type
                // uses the group index itself.
                switch( header == null ? -1 : header.getArea().getType() ) {
                    case 0:
                        order = 0;
                        break;
                    case 1:
                        // For the last group this gives groups.length, the extra last slot.
                        order = i + 1;
                        break;
                    default:
                        order = i;
                }
                if( header != null ) {
                    header.setOrder( order );
                }
                AreaLayout footer = group.getFooter();
                if( footer != null ) {
                    // Footers always share the slot of their own group index.
                    footer.setOrder( i );
                }
            }
        }
        // One slot per group plus one for the next order of the last group; a slot stays null until something is recorded for it.
        positions = new Point[groups.length + 1];
    }

    /**
     * Clear all tracked positions.
     */
    public void clear() {
        Arrays.fill( positions, null );
    }

    /**
     * Record the position (if no larger position is tracked).
     * 
     * @param x the x position
     * @param y the y position
     * @param area the tracked area
     * @see #takeMaxPosition(AreaLayout)
     */
    public void recordPosition( int x, int y, AreaSection area ) {
        int order = area.getArea().getOrder();
        Point point = positions[order];
        if( point != null ) {
            // The point is replaced when either coordinate is larger, so the result is not an
            // exact maximum: (10,50) followed by (20,40) keeps (20,40).
            if( point.y < y || point.x < x ) {
                point.setLocation( x, y );
            }
        } else {
            positions[order] = new Point( x, y );
        }
    }

    /**
     * Delete the hole located positions of the group tree and give the max position of this.
     */
    public Point takeMaxPosition( AreaLayout outerGroup ) {
        Point maxPosition = null;
        int order = outerGroup.getOrder();
        // Walks from the innermost order out to the given one and empties each slot, so positions
        // of nested groups are consumed together with the outer group.
        for( int i = positions.length - 1; i >= order; i-- ) {
            Point position = positions[i];
            positions[i] = null;
            // The first slot visited is taken even when it is null; a later non-null slot then
            // replaces it only through the branch below.
            if( maxPosition == null ) {
                maxPosition = position;
            } else if( position != null && (position.y > maxPosition.y || position.x > maxPosition.x) ) {
                maxPosition = position;
            }
        }
        return maxPosition;
    }
}
