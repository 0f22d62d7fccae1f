package com.inet.report.renderer.doc.layout;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import javax.annotation.Nonnull;

import com.inet.report.renderer.doc.LayoutType;

/**
 * Sorted set of unique edge positions along one axis, each holding the shapes whose edges lie on
 * it.
 */
public abstract class PositionMap {

    private final Shape2 root;
    private final NavigableMap<Integer, PositionPoint> positionMap = new TreeMap<Integer, PositionPoint>();
    private final double threshold;

    public PositionMap(Shape2 root, LayoutType layoutType)
    {
        this.root = root;
        // registerShape runs from the superclass constructor, before any subclass fields are
        // initialised.
        addShapeTree( root );
        // A single-cell layout merges positions up to 15 percent of the nearby size apart, all
        // others up to 5 percent; a null layoutType throws NullPointerException.
        switch( layoutType )
        {
            case singlecell:
                threshold = 0.15;
                break;
            default:
                threshold = 0.05;
        }
    }

    private void addShapeTree( Shape2 currentShape )
    {
        if( currentShape == null )
        {
            return;
        }
        registerShape( currentShape );
        List<Shape2> children = currentShape.getChildren();
        if( children != null )
        {
            for( Shape2 child : children )
            {
                addShapeTree( child );
            }
        }
    }

    abstract void registerShape( Shape2 shape );

    /**
     * Get an array with the deltas between the expanded positions
     * 
     * @return the deltas between the positions or {@code null} if there are no positions
     */
    public int[] getPositionDeltas()
    {
        List<PositionPoint> pps = getPositionList();
        if( pps == null || pps.isEmpty() )
        {
            return null;
        }
        return toDeltas( pps );
    }

    static int[] toDeltas( List<PositionPoint> positions )
    {
        // An empty list would give a negative array size, so callers must pass at least one
        // position; one position gives an empty array.
        int[] result = new int[positions.size() - 1];
        for( int i = 0; i < result.length; i++ )
        {
            result[i] = positions.get( i + 1 ).getPosition() - positions.get( i ).getPosition();
        }
        return result;
    }

    public void print( final PrintStream out )
    {
        root.dump( out, 0 );
    }

    /**
     * Get a copy of the internal positions, sorted by position
     * 
     * @return the list of positions
     */
    public List<PositionPoint> getPositionList()
    {
        return new ArrayList<PositionPoint>( positionMap.values() );
    }

    /**
     * Internally add or get a position to the position map.
     * 
     * @param position is the position value
     * @return the {@link PositionPoint}
     */
    public PositionPoint getOrCreatePosition( int position )
    {
        // Positions are unique per value; repeated calls with the same value return the same
        // PositionPoint.
        return getOrCreate( positionMap, position );
    }

    /**
     * Get the {@link PositionPoint} from the given {@link NavigableMap} or creates a new one and add it to the map.
     * 
     * @param map with the {@link PositionPoint}
     * @param key of the given position
     * @return the {@link PositionPoint}
     */
    public PositionPoint getOrCreate( NavigableMap<Integer, PositionPoint> map, int key )
    {
        PositionPoint result = map.get( key );
        if( result == null )
        {
            result = new PositionPoint( key );
            map.put( key, result );
        }
        return result;
    }

    int getPositionCount()
    {
        if( positionMap != null )
        {
            return positionMap.size();
        }
        return 0;
    }

    public PositionPoint getFirstPosition()
    {
        Map.Entry<Integer, PositionPoint> first = positionMap.firstEntry();
        if( first != null )
        {
            return first.getValue();
        }
        return null;
    }

    public PositionPoint getNextPosition( PositionPoint actPos )
    {
        if( actPos == null )
        {
            return null;
        }
        Map.Entry<Integer, PositionPoint> next = positionMap.higherEntry( actPos.getPosition() );
        if( next != null )
        {
            return next.getValue();
        }
        return null;
    }

    boolean isNearNext( @Nonnull PositionPoint position )
    {
        PositionPoint nextPP = getNextPosition( position );
        // Positions that already share a shape edge are never merged, as that would collapse the
        // shape.
        if( nextPP == null || isCloseTo( position, nextPP ) )
        {
            return false;
        }
        // Example: delta 20, smallest shape size 0 plus 500 gives 0.04, which is below 0.05 so the
        // positions count as near.
        double delta = Math.abs( nextPP.getPosition() - position.getPosition() );
        int size = Math.min( getSize( position ), getSize( nextPP ) );
        // The 500 offset keeps positions with only zero-sized shapes from dividing by zero and
        // damps merging of small shapes.
        size += 500;
        return delta / size < threshold;
    }

    abstract boolean isCloseTo( @Nonnull PositionPoint first, @Nonnull PositionPoint second );

    abstract int getSize( @Nonnull PositionPoint position );

    /**
     * Try to merge the given position with the next position.
     * 
     * @param position is the base position
     * @return true: positions could be merged, false: otherwise
     */
    boolean mergeWithNext( PositionPoint position )
    {
        PositionPoint next = getNextPosition( position );
        if( next == null )
        {
            return false;
        }
        PositionPoint merged = mergeEdges( position, next );
        if( merged != null )
        {
            // empty positions are no longer needed
            if( position.isEmpty() )
            {
                positionMap.remove( position.getPosition() );
            }
            if( next.isEmpty() )
            {
                positionMap.remove( next.getPosition() );
            }
            // Merging both movable positions adds the new middle point to the map here.
            positionMap.put( merged.getPosition(), merged );
            return true;
        }
        return false;
    }

    /**
     * Remove the given position if it has no more shapes
     * 
     * @param position is the {@link PositionPoint} to remove if empty
     * @return true: position was empty and is removed, false: otherwise
     */
    boolean removeIfEmpty( PositionPoint position )
    {
        if( position.isEmpty() )
        {
            positionMap.remove( position.getPosition() );
            return true;
        }
        return false;
    }

    /**
     * Merge the edges of the given position to one position:
     * <li>If both positions are movable:There will be one new position in the middle of both. The edges from both position are
     * moved to the new positions which are then returned.
     * <li>If one position is movable: all edges of this position are moved to the immobile position which is returned in this
     * case.
     * <li>If both positions are immobile: nothing is merged.
     *
     * @param left the lower position
     * @param right the following position
     * @return the position that now holds the edges of both positions, or {@code null} if the positions could not be merged.
     */
    abstract PositionPoint mergeEdges( PositionPoint left, PositionPoint right );

    public Shape2 getRoot()
    {
        return root;
    }

}
