package com.inet.report.layout.richhtml;

import com.inet.html.ViewPainter;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * View painter that paints only views that fit into the clip and remembers the y-coordinate where painting stopped.
 *
 */
public class HtmlViewPainter implements ViewPainter
{

  private int nextY = Integer.MAX_VALUE;

  private boolean painted;

  /*
   * (non-Javadoc)
   * @see com.inet.html.ViewPainter#paint(java.awt.Graphics, java.awt.Shape)
   */
  @Override
  public boolean paint( Graphics g, Shape bounds )
  {
    // Paints at most once per painter instance. Every later call is refused.
    if( painted )
    {
      return false;
    }
    Rectangle rect = (Rectangle)bounds;

    // empty rectangles are never painted
    if( rect.width == 0 || rect.height == 0 )
    {
      return false;
    }
    Rectangle r = g.getClipBounds();
    // Only vertical fit counts, because the clip's own x and width are used. A null clip always
    // paints.
    if( r == null || r.contains( r.x, rect.y, r.width, rect.height ) )
    {
      painted = true;
      nextY = Integer.MAX_VALUE;
      return true;
    }
    // A view starting at or above the clip top is painted but not marked, so it can be painted
    // again in a later part.
    if( r.y >= rect.y )
    {
      nextY = Integer.MAX_VALUE;
      return true;
    }
    // The view starts inside the clip but does not fit below. It is skipped, and its top is where
    // the next part should start.
    nextY = rect.y;
    return false;
  }

  /**
   * The y-coordinate of the first view that did not fit into the clip.
   *
   * @return the y-coordinate or <code>Integer.MAX_VALUE</code>
   */
  public int getNextY()
  {
    return nextY;
  }

  /**
   * Whether the view has been painted.
   *
   * @return <code>true</code> if the view is painted, otherwise <code>false</code>
   */
  public boolean isPainted()
  {
    return painted;
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#clone()
   */
  @Override
  public Object clone() throws CloneNotSupportedException
  {
    // Returns fresh state, not a copy of painted and nextY.
    return new HtmlViewPainter();
  }

}
