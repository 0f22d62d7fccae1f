/*
 * Wraps a Shape and passes every geometry query to it, adding only an Integer tag that getTag
 * returns. A null shape is replaced by a rectangle spanning half the double range on each side of
 * zero, so queries on a tagged null shape behave as for a region that covers any practical
 * coordinate. equals and hashCode are taken from the wrapped shape alone, so the tag plays no part
 * in comparisons.
 */
package com.inet.graphics.buffered;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Same behavior as the wrapped {@link Shape} except of possible additional tag.
 */
public class TaggedShape implements Shape {

    private Shape shape;

    /**
     * May be null; it is stored as given and never examined here.
     */
    private Integer tag;

    /**
     * @param shape {@link Shape}
     * @param tag Integer
     */
    public TaggedShape( Shape shape, Integer tag ) {
        this.shape = shape;
        if (shape == null) {
            // Width and height of Double.MAX_VALUE starting at -MAX_VALUE/2 reach exactly to
            // +MAX_VALUE/2 without overflowing to infinity.
            this.shape = new Rectangle2D.Double( -Double.MAX_VALUE / 2, -Double.MAX_VALUE / 2, Double.MAX_VALUE,
                                                 Double.MAX_VALUE );
        }
        this.tag = tag;

    }

    /** @inheritDoc */
    @Override
    public Rectangle getBounds() {
        return shape.getBounds();
    }

    /** @inheritDoc */
    @Override
    public Rectangle2D getBounds2D() {
        return shape.getBounds2D();
    }

    /** @inheritDoc */
    @Override
    public boolean contains( double x, double y ) {
        return shape.contains( x, y );
    }

    /** @inheritDoc */
    @Override
    public boolean contains( Point2D p ) {
        return shape.contains( p );
    }

    /** @inheritDoc */
    @Override
    public boolean intersects( double x, double y, double w, double h ) {
        return shape.intersects( x, y, w, h );
    }

    /** @inheritDoc */
    @Override
    public boolean intersects( Rectangle2D r ) {
        return shape.intersects( r );
    }

    /** @inheritDoc */
    @Override
    public boolean contains( double x, double y, double w, double h ) {
        return shape.contains( x, y, w, h );
    }

    /** @inheritDoc */
    @Override
    public boolean contains( Rectangle2D r ) {
        return shape.contains( r );
    }

    /** @inheritDoc */
    @Override
    public PathIterator getPathIterator( AffineTransform at ) {
        return shape.getPathIterator( at );
    }

    /** @inheritDoc */
    @Override
    public PathIterator getPathIterator( AffineTransform at, double flatness ) {
        return shape.getPathIterator( at, flatness );
    }

    /** @return {@link Integer} */
    public Integer getTag() {
        return tag;
    }

    /** @inheritDoc **/
    @Override
    public boolean equals( Object other ) {
        // The argument is handed to the wrapped shape's equals as is, and the tag is not compared.
        return shape.equals( other );
    }

    /** @inheritDoc **/
    @Override
    public int hashCode() {
        return shape.hashCode();
    }

}
