package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Diff between 2 image locations
 */
@JsonData
@InternalApi
public class ImageLocationDiff extends AttributeDifference<Point2D.Double>
{
    private static final double ROUNDINGTOLERANCE = 0.0001;

    /**
     * A new ImageLocationDiff. The new value is the offset of the actual image to the expected image.
     * 
     * @param expBbox bbox of the expected image element
     * @param actBbox bbox of the actual image element
     */
    public ImageLocationDiff( Rectangle2D.Double expBbox, Rectangle2D.Double actBbox )
    {
        // The old value is always the origin, and the new one is the offset of actual from
        // expected; expBbox at (10,5) and actBbox at (12,5) give (2,0).
        super( TYPE.IMAGE_LOC, new Point2D.Double( 0, 0 ), new Point2D.Double( actBbox.getX() - expBbox.getX(), actBbox.getY() - expBbox.getY() ),
               "PostDiff.ImageLocation" );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof ImageLocationDiff ) )
        {
            return false;
        }
        // Only the offsets are compared, with a tolerance of 0.0001 on each axis.
        return Math.abs( getNewValue().x - ( (ImageLocationDiff)obj ).getNewValue().x ) < ROUNDINGTOLERANCE
            && Math.abs( getNewValue().y - ( (ImageLocationDiff)obj ).getNewValue().y ) < ROUNDINGTOLERANCE;
    }

}
