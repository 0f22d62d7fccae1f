/*
 * Repeatedly merges adjacent positions of a PositionMap that lie close together compared with the
 * size of the shapes on them. Each pass makes at most one merge. A pass walks the positions in
 * ascending order and collects every position whose next neighbour counts as near. It sorts them
 * and merges the first candidate that succeeds. Passes stop when one makes no merge, or after as
 * many passes as the map had positions at the start.
 */
package com.inet.report.renderer.doc.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PositionMerger {
    /** The list with the internal positions */
    private final PositionMap pm;

    public PositionMerger( final PositionMap pm )
    {
        this.pm = pm;
    }

    /**
     * Try to merge positions that are very near by.
     */
    public void run()
    {
        // The count is read once before any merge, so it caps the number of passes even when
        // merges keep succeeding.
        int maxMerges = pm.getPositionCount();
        for( int i = 0; i < maxMerges; i++ )
        {
            boolean ok = collapseNearEdge();
            if( !ok )
            {
                break;
            }
        }
    }

    private boolean collapseNearEdge()
    {
        PositionPoint left = pm.getFirstPosition();
        List<PositionPoint> nextPPs = new ArrayList<PositionPoint>();
        while( left != null )
        {
            if( pm.isNearNext( left ) )
            {
                nextPPs.add( left );
            }
            left = pm.getNextPosition( left );
        }
        // sort by position
        Collections.sort( nextPPs );
        for( PositionPoint pp : nextPPs )
        {
            // A merge can fail, for example when both positions are immobile, so the next
            // candidate is tried; after one success the map has changed and the collected list is
            // stale, so the pass ends.
            if( pm.mergeWithNext( pp ) )
            {
                return true;
            }
        }
        return false;
    }

}
