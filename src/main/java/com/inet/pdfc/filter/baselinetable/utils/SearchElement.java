package com.inet.pdfc.filter.baselinetable.utils;

import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;

import java.awt.geom.Rectangle2D;

/**
 * Element with a fixed location used for searching.
 */
public class SearchElement extends DrawableElement {

    private Rectangle2D bounds;

    /**
     * Creates a new instance.
     * 
     * @param x
     *            x-location
     * @param y
     *            y-location
     * @param pageIndex
     *            page index
     */
    public SearchElement( double x, double y, int pageIndex ) {
        // All search elements share the dummy ID, so they carry no identity beyond their position.
        super( pageIndex, ElementID.DUMMY );
        // A 1 x 1 rectangle at the given point; its size is fixed.
        bounds = new Rectangle2D.Double( x, y, 1, 1 );

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabel() {
        return "searchElement";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ElementType getType() {
        return ElementType.Unknown;
    }

    /**
     * Does nothing, the location is fixed.
     *
     * @param x
     *            ignored
     */
    public void setX( double x ) {
        // fixed x
    }

    /**
     * Does nothing, the location is fixed.
     *
     * @param y
     *            ignored
     */
    public void setY( double y ) {
        // fixed y
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getX() {
        return bounds.getX();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getY() {
        return bounds.getY();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Rectangle2D getBounds() {
        return bounds;
    }

    /**
     * @return always 0
     */
    public int getCompareHash() {
        // dummy element that should always identical by equals
        return 0;
    }
}
