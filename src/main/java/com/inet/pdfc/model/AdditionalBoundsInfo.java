package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/**
 * Container for additional infos to bounds in the page element tree
 */
@JsonData
@InternalApi
public class AdditionalBoundsInfo implements Serializable
{

    private Rectangle2D.Double bounds;

    private int breakOffset;

    /**
     * @param bounds the bounds
     * @param breakOffset the offset if area is break in lines
     */
    public AdditionalBoundsInfo( Rectangle2D.Double bounds, int breakOffset )
    {
        this.bounds = bounds;
        this.breakOffset = breakOffset;
    }

    /**
     * Move this bound.
     * 
     * @param offsetX delta x to move
     * @param offsetY delta y to move
     */
    public void move( double offsetX, double offsetY )
    {
        // Changes the shared rectangle in place; anyone holding the object from getBounds sees the
        // move.
        bounds.setRect( bounds.getX() + offsetX, bounds.getY() + offsetY, bounds.getWidth(), bounds.getHeight() );
    }

    /**
     * Get the bounds of this object.
     * 
     * @return the bounds
     */
    public Rectangle2D.Double getBounds()
    {
        return bounds;
    }

    /**
     * Get the offset if a area is break in lines.
     * 
     * @return the breakOffset the offset if area is break in lines
     */
    public int getBreakOffset()
    {
        return breakOffset;
    }

}
