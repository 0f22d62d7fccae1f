package com.inet.pdfc.generator.model.forms;

import com.inet.annotations.JsonData;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.ShapeElement;

import java.awt.Shape;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Rectangle2D;

import javax.annotation.Nonnull;

/**
 * {@link java.awt.geom.CubicCurve2D} shape contains information about end points and control points of the curve.
 */
@JsonData
public class CubicCurveShape extends GeomShape
{
  private CubicCurve2D curveC;

  /**
   * Caches the bounds after the first call. A null curve leaves it null, so later calls retry and
   * getBounds() can return null.
   */
  private Rectangle2D bounds = null;

  /**
   * Constructor
   * 
   * @param curve curve
   * @param source CurveElement from where the CubicCurveShape was created
   * @param id ID
   */
  public CubicCurveShape( CubicCurve2D curve, @Nonnull ShapeElement source, @Nonnull ElementID id )
  {
    super( source.getStrokePaint(), source.getFillPaint(), source.getStroke(), source.getPageIndex(), source, id );
    this.curveC = curve;
  }

  @Override
  public Rectangle2D getBounds()
  {
    if( bounds != null )
    {
      return bounds;
    }
    if( curveC != null )
    {
      // The result is the mutable cached rectangle itself, so callers such as setX and setY change
      // the cache in place.
      bounds = curveC.getBounds2D();
    }
    return bounds;
  }

  /**
   * returns curve (as CubicCurve2D)
   * 
   * @return curve
   */
  public CubicCurve2D getCurveC()
  {
    return curveC;
  }

  /**
   * @return 1
   */
  @Override
  public int getCompareHash()
  {
    // Every curve has the same compare hash, so this hash never tells two curves apart.
    return 1;
  }

  @Override
  public ElementType getType()
  {
    return ElementType.Curve;
  }

  /**
   * {@inheritDoc}
   * 
   * @return {@link CubicCurve2D}
   */
  @Override
  public Shape getShape()
  {
    return curveC;
  }

  /**
   * Returns x-coordinate of the start point
   * 
   * @return x-coordinate of the start point
   */
  @Override
  public double getX1()
  {
    // This and the other coordinate getters throw a NullPointerException if the curve is null.
    return curveC.getX1();
  }

  @Override
  public double getY1()
  {
    return curveC.getY1();
  }

  @Override
  public double getX2()
  {
    return curveC.getX2();

  }

  @Override
  public double getY2()
  {
    return curveC.getY2();
  }
}
