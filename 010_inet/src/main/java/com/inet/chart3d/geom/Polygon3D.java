package com.inet.chart3d.geom;

import java.awt.Paint;
import java.util.Arrays;
import java.util.List;

/**
 * A 3D polygon, defined by a list of points.
 * Note that no checking is performed to ensure that the points
 * form a valid polygon.
 *
 * @see Point4
 */

public class Polygon3D {

  /**
   * The list is stored and returned without copying. Built from an array, it is fixed-size and
   * writes through to that array.
   */
  private List points;
  
  /**
   * The paint is null unless it is set, either in the constructor or by setPaint.
   */
  private Paint paint;
  
  /**
   * A point on the normal to the polygon's face.
   */
  private Point4 normalPoint;
  
  /**
   * Constructs a new polygon with no points
   */
  public Polygon3D ()
  {
      this(new Point4[] {});
  }
  /**
   * Constructs a new polygon from the supplied list of points. 
   *
   * @param points The points which define the polygon, as four-tuples.
   */
  public Polygon3D (Point4[] points)
  {
      this(Arrays.asList(points), null);
  }
  
  /**
   * @param pi_pointList
   */
  public Polygon3D (List pi_pointList)
  {
      this(pi_pointList, null);
  }
  
  /**
   * Constructs a new polygon from the supplied list of points with the 
   * supplied paint instance.
   *
   * @param pi_pointList The points which define the polygon, as four-tuples
   * @param pi_paint Defines the paint used to render the polygon as a Paint
   *              object (ie Color, GradientPaint)
   */
  public Polygon3D (List pi_pointList, Paint pi_paint)
  {
      points = pi_pointList;
      paint = pi_paint;

  }

  public List getPoints() {
      
      return points;
  }

  /**
   * Sets the paint to use to render the polygon
   *
   * @param pi_paint
   */
  public void setPaint (Paint pi_paint)
  {
      paint = pi_paint;
  }

  public Paint getPaint() {
      
      return paint;
  }
  
  public void setNormalPoint( Point4 pi_normal)
  {
    normalPoint = pi_normal;
  }
  
  public Point4  getNormalPoint() {
    return normalPoint;
  }
}
