package com.inet.report.renderer.doc.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Removes small horizontal overlaps between sibling shapes by moving the touching edges onto one
 * position.
 */
public class ShapeOverlapResolver
{

    private final PositionMap positions;
    private final double tolerance;

    public ShapeOverlapResolver( final PositionMap pm, double skew )
    {
        this.positions = pm;
        // Overlaps larger than this ratio of a shape's width are kept as they are.
        this.tolerance = skew;
    }

    public void run()
    {
        Shape2 root = positions.getRoot();
        if( root != null )
        {
            resolveOverlaps( root.getChildren() );
        }
    }

    void resolveOverlaps( List<Shape2> children )
    {
        if( children == null )
        {
            return;
        }
        // Children are resolved first so that nested shapes are settled before their siblings are
        // compared.
        for( Shape2 shape : children )
        {
            resolveOverlaps( shape.getChildren() );
        }
        boolean moved;
        // Passes repeat until one finds nothing to fix; this ends only if each applied fix removes
        // its overlap.
        do
        {
            moved = resolveOnePass( children );
        }
        while( !moved );
    }

    /**
     * Find all overlapping shapes in the list, sort them ascending according to their overlap and resolve the first one
     * in the list (which overlaps less than others)
     * 
     * @param children the list with shapes to analyze
     * @return true: no overlapping shapes were found that could be resolved, false: one overlap was handled
     */
    boolean resolveOnePass( List<Shape2> children )
    {
        int size = children.size();
        List<OverlapCandidate> overlapping = new ArrayList<OverlapCandidate>();
        // All pairs are compared, so one pass costs quadratic time in the number of children.
        for( int i = 0; i < size - 1; i++ )
        {
            for( int j = i + 1; j < size; j++ )
            {
                OverlapCandidate candidate = findOverlap( children.get( i ), children.get( j ) );
                if( candidate != null )
                {
                    overlapping.add( candidate );
                }
            }
        }
        if( !overlapping.isEmpty() )
        {
            // The smallest overlap is fixed first, since each fix changes the edges of other
            // pairs.
            Collections.sort( overlapping );
            OverlapCandidate oc = overlapping.get( 0 );
            applyOverlap( oc.getFirst(), oc.getSecond() );
            return false;
        }
        return true;
    }

    /**
     * Check if the given shapes overlap in a way that can be resolved.
     * 
     * @param first
     * @param second
     * @return the overlap candidate or {@code null}
     */
    OverlapCandidate findOverlap( Shape2 first, Shape2 second )
    {
        if( !first.isPrintable() || !second.isPrintable() )
        {
            // only printable elements could be merged
            return null;
        }
        double overlap = Math.max( first.overlapRatio( second ), second.overlapRatio( first ) );
        if( overlap == 0 || overlap > tolerance )
        {
            // no overlap or overlap larger than the tolerance
            return null;
        }
        // find shapes that can be moved to fix the problem
        if( !first.isResizable() && !second.isResizable() )
        {
            // cannot make anything: do not return overlapping shapes
            return null;
        }
        // return overlapping shapes
        Shape2 one;
        Shape2 two;
        // Orders the pair by x1 so that first is the left shape, as applyOverlap expects.
        if( first.getX1() < second.getX1() )
        {
            one = first;
            two = second;
        }
        else
        {
            one = second;
            two = first;
        }
        return new OverlapCandidate( one, two, overlap );
    }
    
    /**
     * Resolve the overlap. Add one position in the middle of the two shapes and move at least one of the shapes
     * 
     * @param first of the two overlapping shapes is the shape with the smaller x1 position
     * @param second of the two overlapping shapes
     */
    void applyOverlap( Shape2 first, Shape2 second )
    {
        if( first.isResizable() && second.isResizable() )
        {
            // both horizontal edges will be changed
            int posCapital = second.getLeftEdge().midpointWith( first.getRightEdge() );
            PositionPoint middle = positions.getOrCreatePosition( posCapital );
            PositionPoint oldPosition = first.getRightEdge();
            // Second is only moved when first moved; otherwise the new middle point is dropped
            // again.
            if( first.replaceXEdge( oldPosition, middle ) )
            {
                oldPosition.removeShape( first );
                if( oldPosition.isEmpty() )
                {
                    // the old position is unused: remove it
                    positions.removeIfEmpty( oldPosition );
                }
                oldPosition = second.getLeftEdge();
                if( second.replaceXEdge( oldPosition, middle ) )
                {
                    oldPosition.removeShape( second );
                    if( oldPosition.isEmpty() )
                    {
                        // the old position is unused: remove it
                        positions.removeIfEmpty( oldPosition );
                    }
                }
                else
                {
                    // the new position is unused: remove it
                    positions.removeIfEmpty( middle );
                }
            }
            else
            {
                // the new position is unused: remove it
                positions.removeIfEmpty( middle );
            }
        }
        else if( first.isResizable() )
        {
            // Only first can move, so its right edge is moved onto second's left edge.
            PositionPoint middle = second.getLeftEdge();
            PositionPoint oldPosition = first.getRightEdge();
            if( first.replaceXEdge( oldPosition, middle ) )
            {
                oldPosition.removeShape( first );
                if( oldPosition.isEmpty() )
                {
                    // the old position is unused: remove it
                    positions.removeIfEmpty( oldPosition );
                }
            }
        }
        else if( second.isResizable() )
        {
            PositionPoint middle = first.getRightEdge();
            PositionPoint oldPosition = second.getLeftEdge();
            if( second.replaceXEdge( oldPosition, middle ) )
            {
                oldPosition.removeShape( second );
                if( oldPosition.isEmpty() )
                {
                    // the old position is unused: remove it
                    positions.removeIfEmpty( oldPosition );
                }
            }
        }
    }

    /**
     * Pair of overlapping shapes ordered by ascending overlap ratio.
     */
    private class OverlapCandidate implements Comparable
    {
        private final Shape2 first, second;
        private final double overlap;

        public OverlapCandidate( Shape2 first, Shape2 second, double overlap )
        {
            this.first = first;
            this.second = second;
            this.overlap = overlap;
        }

        public int compareByOverlap( OverlapCandidate other )
        {
            double thisOverlap = this.overlap;
            double otherOverlap = other.getOverlap();
            return thisOverlap < otherOverlap ? -1 : thisOverlap == otherOverlap ? 0 : 1;
        }

        /**
         * Get the left shape
         * 
         * @return the first
         */
        public Shape2 getFirst()
        {
            return first;
        }

        /**
         * Get the right shape
         * 
         * @return the second
         */
        public Shape2 getSecond()
        {
            return second;
        }

        /**
         * Get the overlap
         * 
         * @return the overlap
         */
        public double getOverlap()
        {
            return overlap;
        }

        @Override
        public int compareTo( Object candidate )
        {
            return compareByOverlap( (OverlapCandidate)candidate );
        }
    }

}
