package com.inet.graphics.buffered;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Wraps a Shape together with an index and delegates all Shape methods to the wrapped Shape. The wrapped Shape object
 * is not changed. A null shape is replaced by a very large rectangle.
 */
public class ShapeWrapper implements Shape
{
    /**
     * Never null after construction.
     */
    private Shape shape;

    private Integer index;

    public ShapeWrapper( Shape shape, Integer index )
    {
        this.shape = shape;
        if( shape == null )
        {
            // A null shape stands for "no restriction". The rectangle is centred on the origin,
            // and its width of MAX_VALUE stays finite because each half is MAX_VALUE / 2.
            this.shape = new Rectangle2D.Double( -Double.MAX_VALUE / 2, -Double.MAX_VALUE / 2, Double.MAX_VALUE, Double.MAX_VALUE );
        }
        this.index = index;
    }

    /**
     * @see java.awt.Shape#getBounds()
     */
    @Override
    public Rectangle getBounds()
    {
        return shape.getBounds();
    }

    @Override
    public Rectangle2D getBounds2D()
    {
        return shape.getBounds2D();
    }

    @Override
    public boolean contains( double x, double y )
    {
        return shape.contains( x, y );
    }

    @Override
    public boolean contains( Point2D p )
    {
        return shape.contains( p );
    }

    @Override
    public boolean intersects( double x, double y, double w, double h )
    {
        return shape.intersects( x, y, w, h );
    }

    @Override
    public boolean intersects( Rectangle2D r )
    {
        return shape.intersects( r );
    }

    @Override
    public boolean contains( double x, double y, double w, double h )
    {
        return shape.contains( x, y, w, h );
    }

    @Override
    public boolean contains( Rectangle2D r )
    {
        return shape.contains( r );
    }

    @Override
    public PathIterator getPathIterator( AffineTransform at )
    {
        return shape.getPathIterator( at );
    }

    @Override
    public PathIterator getPathIterator( AffineTransform at, double flatness )
    {
        return shape.getPathIterator( at, flatness );
    }

    /**
     * Get the index given at construction.
     * 
     * @return the index
     */
    public Integer getIndex()
    {
        return index;
    }

    /**
     * Equality and hash code come from the wrapped shape only. Two wrappers with different indices
     * are equal if their shapes are equal, and the relation is not symmetric with a bare shape.
     */
    @Override
    public boolean equals( Object obj )
    {
        return shape.equals( obj );
    }

    @Override
    public int hashCode()
    {
        return shape.hashCode();
    }
}
