package com.inet.report.renderer.doc.layout;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds intermediate positions so that no gap between neighbouring positions is much wider than the
 * minimum cell size.
 */
public class PositionSplitter {
    /** The list with the internal positions */
    private final PositionMap pm;
    /** The minimum spacing between two cells */
    private final int spacing;


    public PositionSplitter( final PositionMap pm, final int minCellSize )
    {
        this.pm = pm;
        this.spacing = minCellSize;
    }
    
    /**
     * Divide the distance between adjacent positions into parts of at least the minimum spacing by adding intermediate
     * positions.
     */
    public void run()
    {
        PositionPoint left = pm.getFirstPosition();
        PositionPoint right = pm.getNextPosition( left );
        while( right != null )
        {
            // The newly created positions all lie strictly between left and right, so the walk
            // never revisits them; the next step still starts from the old right neighbour.
            int[] expandPositions = splitRange( left.getPosition(), right.getPosition(), spacing );
            if( expandPositions != null )
            {
                for( int i = 0; i < expandPositions.length; i++ )
                {
                    pm.getOrCreatePosition( expandPositions[i] );
                }
            }
            left = right;
            right = pm.getNextPosition( left );
        }
    }

    /**
     * Computes intermediate split positions for a range. The range is divided by the minimum distance to get the number of
     * cells; the remainder is distributed evenly to the step size of all cells.
     *
     * @param start
     *            is the start border value of the given range.
     * @param end
     *            is the end border value of the given range.
     * @param minDistance
     *            is the minimum distance between two cells.
     * @return the additional positions, or {@code null} if fewer than two cells fit into the given range.
     */
    static int[] splitRange( int start, int end, final int minDistance )
    {
        // Example: start 0, end 250, minDistance 100 gives 2 cells, free space 50, 25 extra per
        // cell, step 125 and one new position at 125.
        int range = end - start;
        int maxCells = range / minDistance;
        // A range with fewer than two whole cells is left as it is; a zero minDistance throws
        // ArithmeticException.
        if( maxCells <= 1 )
        {
            return null;
        }
        int freeSpace = range - maxCells * minDistance;
        int neededSpace = freeSpace / maxCells;
        int actSpacing = minDistance + neededSpace;
        List<Integer> expandPos= new ArrayList<>( maxCells - 1 );
        int actPos = start;
        // Only maxCells - 1 positions are added because the end border already exists; any
        // remainder of the division lands in the last cell.
        for( int i = 0; i < maxCells - 1; i++ )
        {
            actPos += actSpacing;
            expandPos.add( actPos );
        }
        return IntCollections.toIntArray( expandPos );
    }
}
