package com.inet.report.renderer.doc.layout;

import java.util.Iterator;

import javax.annotation.Nonnull;

import com.inet.report.renderer.doc.LayoutType;

/**
 * Position map along the y axis, built from each shape's absolute top and bottom edges.
 */
public class VerticalPositionMap extends PositionMap {

    public VerticalPositionMap(Shape2 root, LayoutType layoutType)
    {
        super( root, layoutType );
    }

    /**
     * Add the vertical positions of the given shape to the position map.
     * 
     * @param shape is the shape to register
     */
    @Override
    void registerShape( Shape2 shape )
    {
        int capital = shape.getAbsoluteY1();
        PositionPoint top = getOrCreatePosition( capital );
        top.addShape( shape );
        shape.setTopEdge( top );
        capital = shape.getAbsoluteY2();
        // Unlike the horizontal map, a zero-height shape is added only once to its single
        // position.
        if( top.getPosition() != capital )
        {
            top = getOrCreatePosition( capital );
            top.addShape( shape );
        }
        shape.setBottomEdge( top );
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

    @Override
    PositionPoint mergeEdges( PositionPoint top, PositionPoint bottom )
    {
        if( !top.isMovable() && !bottom.isMovable() )
        {
            // can only merge if one edge is movable
            return null;
        }
        if( !top.isMovable() )
        {
            // if the top is not movable the bottom edges are moved to the top position
            return relocateEdge( bottom, top );
        }
        if( !bottom.isMovable() )
        {
            return relocateEdge( top, bottom );
        }
        // both are movable: use the middle as new top and bottom edge for the shapes
        int middle = top.midpointWith( bottom );
        // A negative midpoint is refused, as positions in the map are treated as non-negative.
        if( middle < 0 )
        {
            return null;
        }
        PositionPoint middlePP = new PositionPoint( middle );
        PositionPoint newLeft = relocateEdge( top, middlePP );
        return relocateEdge( bottom, newLeft );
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
        // replaceYEdge reports success whenever an edge matches, so every shape found here is
        // normally removed.
        Iterator<Shape2> iter = edge.iterator();
        while( iter.hasNext() )
        {
            Shape2 shape = iter.next();
            boolean ok = shape.replaceYEdge( edge, withPP );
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
        return first.touchesY( second );
    }

    @Override
    int getSize( @Nonnull PositionPoint pp )
    {
        return pp.getMinHeight();
    }

}
