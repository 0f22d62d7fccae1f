package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;

import java.awt.geom.Rectangle2D;

/**
 * An object can have bounds. If an object can have bounds it is possible to use it as an element from the element tree or a text word. For
 * example the {@link Page} does not have bounds.
 */
@InternalApi
public interface HasBounds
{

  /**
   * Get the bounds representing the whole clip. The clip can contain more than one element.
   * 
   * @return The bounds of this clip.
   * @see BoundsHelper#getBounds(HasBounds)
   * @see BoundsHelper#getRect(HasBounds)
   */
  Rectangle2D getBounds();
  
  /**
   * Returns the bounds of this object, but also ensures positive width and height.
   * @return bounds that have width >= 0 and height >= 0
   */
  default Rectangle2D getNormBounds()
  {
    // Null bounds stay null.
    Rectangle2D pBounds = getBounds();
    if (pBounds == null)
      return null;
 
    if( pBounds.getWidth() >= 0 && pBounds.getHeight() >= 0 )
      return pBounds;
    
    // A negative width means x is the right edge, so getMaxX gives the left edge; example: x 10
    // width -4 gives minX 6, maxX 10, width 4.
    double minX = pBounds.getWidth() < 0 ? pBounds.getMaxX() : pBounds.getX();
    double minY = pBounds.getHeight() < 0 ? pBounds.getMaxY() : pBounds.getY();
    double maxX = pBounds.getWidth() > 0 ? pBounds.getMaxX() : pBounds.getX();
    double maxY = pBounds.getHeight() > 0 ? pBounds.getMaxY() : pBounds.getY();
    return new Rectangle2D.Double( minX, minY , maxX-minX, maxY-minY);
  }
}
