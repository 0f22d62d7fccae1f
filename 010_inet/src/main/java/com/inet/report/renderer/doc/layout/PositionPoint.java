/*
 * A single coordinate on one axis, together with the shapes that have an edge or extra position
 * there. Equality, hash code and ordering use only the coordinate, so two instances with the same
 * value count as the same edge. The smallest positive width or height of its shapes gives the
 * scale for judging nearness. The point is movable only while all its shapes are resizable.
 */
package com.inet.report.renderer.doc.layout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PositionPoint implements Comparable {
    /** All directly grouped shapes on this position */
    private List<Shape2> shapes = new ArrayList<Shape2>();
    private final int position;

    public PositionPoint( int position )
    {
        this.position = position;
    }
    
    /**
     * Adds half the absolute distance to this position, truncated, so the result lies between the
     * two only when this is the lower one; e.g. 100 with 151 gives 100 + 25 = 125.
     */
    int midpointWith( PositionPoint other )
    {
        float delta = Math.abs( position - other.getPosition() );
        return position + (int)( delta / 2f );
    }
    
    int getMinWidth()
    {
        // Zero and negative sizes are skipped; e.g. widths 0, 40 and 25 give 25, and if no shape
        // has a positive width the result is 0.
        int minWidth = Integer.MAX_VALUE;
        for( Shape2 shape2 : shapes )
        {
            int width = shape2.getWidth();
            if( width > 0 && width < minWidth )
            {
                minWidth = width;
            }
        }
        if( minWidth == Integer.MAX_VALUE )
        {
            minWidth = 0;
        }
        return minWidth;
    }

    /**
     * Same rule as for widths, applied to the heights.
     */
    int getMinHeight()
    {
        int minHeight = Integer.MAX_VALUE;
        for( Shape2 shape2 : shapes )
        {
            int height = shape2.getHeight();
            if( height > 0 && height < minHeight )
            {
                minHeight = height;
            }
        }
        if( minHeight == Integer.MAX_VALUE )
        {
            minHeight = 0;
        }
        return minHeight;
    }

    /**
     * True when one of this point's shapes has its left or right edge at the given point, i.e.
     * both points bound the same shape.
     */
    boolean touchesX( PositionPoint position )
    {
        for( Shape2 shape : shapes )
        {
            if( shape.touchesX( position ) )
            {
                return true;
            }
        }
        return false;
    }

    boolean touchesY( PositionPoint position )
    {
        for( Shape2 shape : shapes )
        {
            if( shape.touchesY( position ) )
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * An empty point counts as movable; a single non-resizable shape makes the whole point
     * immobile.
     */
    public boolean isMovable()
    {
        if( shapes == null )
        {
            return true;
        }
        for( Shape2 shape : shapes )
        {
            if( !shape.isResizable() )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Get the position value
     * @return the position
     */
    int getPosition()
    {
        return position;
    }

    /**
     * The hash is the coordinate itself, matching equals, which compares only the coordinate.
     */
    @Override
    public int hashCode()
    {
        return position;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        if( getClass() != obj.getClass() )
            return false;
        PositionPoint other = (PositionPoint)obj;
        if( position != other.position )
            return false;
        return true;
    }

    public int comparePosition( PositionPoint o )
    {
        if( position < o.getPosition() )
        {
            return -1;
        }
        if( position > o.getPosition() )
        {
            return 1;
        }
        return 0;
    }

    public void addShape( Shape2 shape )
    {
        shapes.add( shape );
    }
    
    public void removeShape( Shape2 shape )
    {
        shapes.remove( shape );
    }
    
    public boolean isEmpty()
    {
        return shapes.isEmpty();
    }
    
    public Iterator<Shape2> iterator()
    {
        return shapes.iterator();
    }

    /**
     * A raw Comparable; passing anything other than a PositionPoint throws ClassCastException.
     */
    @Override
    public int compareTo( Object o )
    {
        return comparePosition( (PositionPoint)o );
    }

}
