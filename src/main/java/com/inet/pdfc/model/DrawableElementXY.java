package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * Drawable element on a page that stores its position as x and y coordinates.
 */
@JsonData
@InternalApi
public abstract class DrawableElementXY extends DrawableElement {

    /**
     * Serial version id. Please be aware of backward compatibility of saved elements when a change here is done.
     */
    static final long serialVersionUID = -6271035189410477L;

    private double x;

    private double y;

    /**
     * Create an element at the position 0,0.
     *
     * @param pageIndex the index of the page of the element
     * @param id the identifier of the element
     */
    public DrawableElementXY( int pageIndex, @Nonnull ElementID id ) {
        super( pageIndex, id );
    }

    @Override
    public void setX( double x ) {
        this.x = x;
    }

    @Override
    public void setY( double y ) {
        this.y = y;
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }
}
