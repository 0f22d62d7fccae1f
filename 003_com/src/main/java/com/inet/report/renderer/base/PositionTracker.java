package com.inet.report.renderer.base;

import java.awt.Point;
import java.util.Arrays;

/**
 * Tracks the maximum position for each page index.
 */
public final class PositionTracker {

    /**
     * Bookkeping for the max position.
     */
    private final Point[] positions;

    /**
     * Creates a new instance and assigns the page indices of the header and footer bands.
     * 
     * @param groups the groups that have header area or footer area sections, entries may be <code>null</code>.
     */
    public PositionTracker( GroupBands[] groups ) {
        for( int i = 0; i < groups.length; i++ ) {
            GroupBands group = groups[i];
            if( group != null ) {
                // determine page index
                AreaRenderer header = group.getHeaderBand();
                int index;
                // Header page index: area type 0 maps to index 0, type 1 to i + 1, and any other
                // type to i. Footers always use i.
                switch( header == null ? -1 : header.getArea().getType() ) {
                    case 0:
                        index = 0;
                        break;
                    case 1:
                        index = i + 1;
                        break;
                    default:
                        index = i;
                        break;
                }
                if( header != null ) {
                    header.setPageIndex( index );
                }

                AreaRenderer footer = group.getFooterBand();
                if( footer != null ) {
                    footer.setPageIndex( i );
                }
            }
        }
        // One slot per group entry, so every assigned page index must be below groups.length.
        positions = new Point[groups.length + 1];
    }

    /**
     * Clears all recorded positions.
     */
    public void reset() {
        Arrays.fill( positions, null );
    }

    /**
     * Updates the max page position from a band. Gathers the max position for each page, until a page is finished.
     * 
     * @param x the x position.
     * @param y the y position.
     * @param band the band whose group determines the page index.
     */
    public void updatePosition( int x, int y, RenderBand band ) {
        int pageIndex = band.getSectionGroup().getPageIndex();
        Point point = positions[pageIndex];
        if( point != null ) {
            // The whole point is replaced when either coordinate is larger, so x and y always come
            // from one update. For example, (10,50) followed by (20,40) becomes (20,40).
            if( point.y < y || point.x < x ) {
                point.setLocation( x, y );
            }
        } else {
            positions[pageIndex] = new Point( x, y );
        }
    }

    /**
     * Returns and removes the max position.
     * 
     * @param group the group whose page index is included in the result and removal, subsequent indices are also
     *            included in the computation of the result.
     * @return the position.
     */
    public Point takeMaxPosition( AreaRenderer group ) {
        int pageIndex = group.getPageIndex();
        Point v = null;
        // Scans from the last index down to pageIndex and clears each slot, keeping the point with
        // the greatest y. Ties keep the higher index, the result is null if all slots are empty,
        // and lower indices are left untouched.
        for( int i = positions.length - 1; i >= pageIndex; i-- ) {
            Point p = positions[i];
            positions[i] = null;
            if( v == null ) {
                v = p;
            } else if( p != null && p.y > v.y ) {
                v = p;
            }
        }
        return v;
    }
}
