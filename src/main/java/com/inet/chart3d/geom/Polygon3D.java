/*
 * Holds the corner points of a 3D polygon with an optional paint and a distance point, which this
 * class only stores; Graphics3D.convertToShape reads the points in list order.
 */
package com.inet.chart3d.geom;

import java.awt.Paint;
import java.util.Arrays;
import java.util.List;

public class Polygon3D
{

  private List points;

  private Paint paint;

  private Point3D distancePoint;

  public Polygon3D()
  {
    this( new Point3D[0] );
  }

  public Polygon3D( Point3D... points )
  {
    // Arrays.asList keeps the array as the list's backing store, so the list is fixed-size and
    // reflects later changes to the array.
    this( Arrays.asList( points ), null );
  }

  public Polygon3D( Point3D[] points, Paint paint )
  {
    this( Arrays.asList( points ), paint );
  }

  public Polygon3D( List points )
  {
    this( points, null );
  }

  public Polygon3D( List points, Paint paint )
  {
    this.points = points;
    this.paint = paint;
  }

  public List getPoints()
  {
    return points;
  }

  public void setPaint( Paint paint )
  {
    this.paint = paint;
  }

  public Paint getPaint()
  {
    return paint;
  }

  public void setDistancePoint( Point3D distancePoint )
  {
    this.distancePoint = distancePoint;
  }

  public Point3D getDistancePoint()
  {
    return distancePoint;
  }

}
