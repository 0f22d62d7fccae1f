package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * {@link AttributeDifference} model to represent the difference in the Location of Text.
 */
@JsonData
@InternalApi
public class TextLocationDiff extends AttributeDifference<Point2D.Double>
{

  /**
   * Offsets closer than this in both x and y count as the same location, absorbing floating point
   * noise.
   */
  private static final double ROUNDINGTOLERANCE = 0.0001;

  /**
   * Creates a difference holding the offset of the right text bounds relative to the left ones.
   * 
   * @param leftPageElementTextBounds bounds of the left text
   * @param rightPageElementTextBounds bounds of the right text
   */
  public TextLocationDiff( Rectangle2D.Double leftPageElementTextBounds, Rectangle2D.Double rightPageElementTextBounds )
  {
    // The old value is always the origin and the new value is the right position minus the left
    // one. For example, left (10, 20) and right (12, 25) give (2, 5).
    super( TYPE.TEXT_LOC, new Point2D.Double( 0, 0 ),
           new Point2D.Double( rightPageElementTextBounds.getX() - leftPageElementTextBounds.getX(),
                               rightPageElementTextBounds.getY()- leftPageElementTextBounds.getY() ),
           "PostDiff.TextLocation" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object obj )
  {
    if( ! ( obj instanceof TextLocationDiff ) )
    {
      return false;
    }
    TextLocationDiff other = (TextLocationDiff)obj;
    // Only the offsets are compared, since the old value is always (0, 0).
    return ( Math.abs( getNewValue().x - ( other.getNewValue().x ) ) < ROUNDINGTOLERANCE
             && Math.abs( getNewValue().y - ( other.getNewValue().y ) ) < ROUNDINGTOLERANCE );
  }
}
