package com.inet.report.renderer.doc.layout;

import java.util.Iterator;

import javax.annotation.Nonnull;

import com.inet.report.renderer.doc.LayoutType;

/**
 * Position map along the x axis, built from each shape's absolute left and right edges.
 */
public class HorizontalPositionMap extends PositionMap {

    public HorizontalPositionMap(Shape2 root, LayoutType layoutType)
    {
        super( root, layoutType );
    }
    
    /**
     * Add the horizontal positions of the given shape to the position map.
     * 
     * @param shape is the shape to register
     */
    @Override
    void registerShape( Shape2 shape )
    {
        // A zero-width shape gets the same PositionPoint for both edges and is added to it twice.
        PositionPoint left = getOrCreatePosition( shape.getAbsoluteX1() );
        left.addShape( shape );
        shape.setLeftEdge( left );
        PositionPoint right = getOrCreatePosition( shape.getAbsoluteX2() );
        right.addShape( shape );
        shape.setRightEdge( right );
        // Extra positions are added to the map but are not stored as edges of the shape.
        int[] extraPositions = shape.getExtraPositions();
        if( extraPositions != null )
        {
            for( int i = 0; i < extraPositions.length; i++ )
            {
                PositionPoint extra = getOrCreatePosition( extraPositions[i] );
                extra.addShape( shape );
            }
        }
    }
    
    /**
     * @param left the left position
     * @param right the right position
     * @return the merged position or {@code null} if the positions could not be merged
     */
    @Override
    PositionPoint mergeEdges( PositionPoint left, PositionPoint right )
    {
        if( !left.isMovable() && !right.isMovable() )
        {
            // can only merge if one edge is movable
            return null;
        }
        if( !left.isMovable() )
        {
            // if the left is not movable the right edges are moved to the left position
            return relocateEdge( right, left );
        }
        if( !right.isMovable() )
        {
            return relocateEdge( left, right );
        }
        // both are movable: use the middle as new left and right edge for the shapes
        int middle = left.midpointWith( right );
        // A negative midpoint is refused, as positions in the map are treated as non-negative.
        if( middle < 0 )
        {
            return null;
        }
        PositionPoint middlePP = new PositionPoint( middle );
        PositionPoint newLeft = relocateEdge( left, middlePP );
        // Both sides move onto the same middle point, which relocateEdge returns unchanged.
        return relocateEdge( right, newLeft );
    }

    PositionPoint relocateEdge( PositionPoint edge, PositionPoint withPP )
    {
        if( !edge.isMovable() )
        {
            throw new IllegalArgumentException( "ShapePosition must be movable!" );
        }
        if( edge.isEmpty() )
        {
            // nothing to change
            return withPP;
        }
        // Shapes refused by replaceXEdge stay on the old edge, so it may not become empty.
        Iterator<Shape2> iter = edge.iterator();
        while( iter.hasNext() )
        {
            Shape2 shape = iter.next();
            boolean ok = shape.replaceXEdge( edge, withPP );
            if( ok )
            {
                iter.remove();
            }
        }
        return withPP;
    }

    @Override
    boolean isCloseTo( @Nonnull PositionPoint first, @Nonnull PositionPoint second )
    {
        // True when a shape on the first position has an edge on the second.
        return first.touchesX( second );
    }

    @Override
    int getSize( @Nonnull PositionPoint pp )
    {
        return pp.getMinWidth();
    }

}
