package com.inet.report.renderer.doc;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A clipping surface that is used to render the background.
 */
public class BGClip implements Shape {

    private Shape representation;

    private Integer id;

    /**
     * Creates a {@link BGClip}
     * @param shape the clip of the background
     * @param id the unique id of this clip
     */
    public BGClip( Shape shape, Integer id ) {
        representation = shape;
        // A null shape becomes a huge rectangle centered on the origin, which acts as no clipping.
        if( representation == null ) {
            // Halving keeps x + width within double range: -MAX/2 + MAX = MAX/2.
            representation = new Rectangle2D.Double( -Double.MAX_VALUE / 2, -Double.MAX_VALUE / 2, Double.MAX_VALUE, Double.MAX_VALUE );
        }
        // The id is not part of equals or hashCode.
        this.id = id;
    }

    @Override
    public Rectangle getBounds() {
        return representation.getBounds();
    }

    @Override
    public Rectangle2D getBounds2D() {
        return representation.getBounds2D();
    }

    @Override
    public boolean contains( double x, double y ) {
        return representation.contains( x, y );
    }

    @Override
    public boolean contains( Point2D p ) {
        return representation.contains( p );
    }

    @Override
    public boolean intersects( double x, double y, double w, double h ) {
        return representation.intersects( x, y, w, h );
    }

    @Override
    public boolean intersects( Rectangle2D r ) {
        return representation.intersects( r );
    }

    @Override
    public boolean contains( double x, double y, double w, double h ) {
        return representation.contains( x, y, w, h );
    }

    @Override
    public boolean contains( Rectangle2D r ) {
        return representation.contains( r );
    }

    @Override
    public PathIterator getPathIterator( AffineTransform at ) {
        return representation.getPathIterator( at );
    }

    @Override
    public PathIterator getPathIterator( AffineTransform at, double flatness ) {
        return representation.getPathIterator( at, flatness );
    }

    /**
     * @return the unique id which is used
     */
    public Integer getId() {
        return id;
    }

    @Override
    public boolean equals( Object o ) {
        // Delegates to the wrapped shape, so the result is not symmetric: a BGClip can equal its
        // raw shape while the shape does not equal the BGClip. Another BGClip is compared by its
        // wrapped shape.
        if( o instanceof BGClip ) {
            o = ((BGClip)o).representation;
        }
        return representation.equals( o );
    }

    @Override
    public int hashCode() {
        // Matches the wrapped shape's hash code, in line with equals.
        return representation.hashCode();
    }
}
