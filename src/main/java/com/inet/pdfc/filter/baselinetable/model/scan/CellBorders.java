/*
 * Holds an optional line shape for each side of a table cell and works out the paint each side
 * shows. setShape merges a new shape into whatever that side already holds, and clear removes it.
 * getShape and getPaint read the sides back; getPaint chooses one half of a two-sided paint from
 * the side's reversed flag and the line's direction. getUniformColor uses getPaint to report one
 * Color only when all four sides are set and their paints match along its chain of checks.
 */
package com.inet.pdfc.filter.baselinetable.model.scan;

import com.inet.pdfc.generator.model.forms.LineShape;
import com.inet.pdfc.generator.model.forms.LineShapeSegmented;
import com.inet.pdfc.generator.model.forms.TwoSidedPaint;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Line2D;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class used to encapsulate the graphical properties of a {@link ScanTable.TableCell} border at one given moment.
 */
public class CellBorders
{
  /**
   * Bottom and left start reversed, so they read the opposite half of a TwoSidedPaint from top and
   * right.
   */
  public static enum Side
  {
    top( false ),
    right( false ),
    bottom( true ),
    left( true );

    private boolean reversed;

    Side( boolean reversed )
    {
      this.reversed = reversed;
    }
  }

  /**
   * A null field means that side has no border; every accessor tolerates this.
   */
  @Nullable
  private LineShape leftShape, topShape, rightShape, bottomShape;

  public Color getUniformColor()
  {
    // If any side is missing there is no uniform color.
    if( leftShape == null || topShape == null || rightShape == null || bottomShape == null )
    {
      return null;
    }
    Color color = null;
    Paint left = getPaint( Side.left );
    Paint right = getPaint( Side.right );
    Paint top = getPaint( Side.top );
    Paint bottom = getPaint( Side.bottom );

    // Only a Color on the left can seed the result; any other Paint leaves color null.
    if( left instanceof Color )
    {
      color = (Color)left;
    }
    // Each later side is accepted if no color is set yet and it is a Color, or if it equals the
    // current color; the nesting means a mismatch on right ends the check before top and bottom
    // are looked at.
    if( color == null && right instanceof Color || Objects.equals( color, right ) )
    {
      color = (Color)right;
      if( color == null && top instanceof Color || Objects.equals( color, top ) )
      {
        color = (Color)top;
        if( color == null && bottom instanceof Color || Objects.equals( color, bottom ) )
        {
          color = (Color)bottom;
          return color;
        }
      }
    }

    return null;
  }

  public LineShape getShape( Side side )
  {
    // Any side not matched here falls through to left.
    switch( side )
    {
      case top:
        return topShape;
      case right:
        return rightShape;
      case bottom:
        return bottomShape;
    }
    return leftShape;
  }

  public Paint getPaint( Side side )
  {
    LineShape shape = getShape( side );
    if( shape == null )
    {
      return null;
    }
    return resolvePaint( shape, side.reversed );
  }

  private Paint resolvePaint( LineShape lineShape, boolean reverse )
  {
    Paint paint = lineShape.getFillPaint();
    if( paint == null )
    {
      return null;
    }
    // Plain paints are the same from both sides, so only a TwoSidedPaint needs the direction logic
    // below.
    if( !( paint instanceof TwoSidedPaint ) )
    {
      return paint;
    }
    Line2D l = lineShape.getLine();
    // A line drawn right to left or bottom to top flips the half, e.g. the left side (reversed
    // true) with a line from y=100 to y=50 ends up calling getPaint(false).
    if( l.getX2() < l.getX1() || l.getY2() < l.getY1() )
    {
      reverse = !reverse;
    }
    return ( (TwoSidedPaint)paint ).getPaint( reverse );
  }

  @Override
  @Nonnull
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    // Lists the set sides in enum order, e.g. "top left ".
    for( Side side : Side.values() )
    {
      if( getShape( side ) != null )
      {
        sb.append( side.name() ).append( ' ' );
      }
    }
    return sb.toString();
  }

  /**
   * Merges rather than replaces, so a null shape keeps the existing border; use clear to remove
   * one.
   */
  public void setShape( Side side, LineShape ls )
  {
    switch( side )
    {
      case top:
        topShape = mergeShapes( topShape, ls );
        break;
      case right:
        rightShape = mergeShapes( rightShape, ls );
        break;
      case bottom:
        bottomShape = mergeShapes( bottomShape, ls );
        break;
      default:
        leftShape = mergeShapes( leftShape, ls );
    }
  }

  /**
   * Reset a given side to not having a border
   */
  public void clear( Side side )
  {
    switch( side )
    {
      case top:
        topShape = null;
        break;
      case right:
        rightShape = null;
        break;
      case bottom:
        bottomShape = null;
        break;
      default:
        leftShape = null;
    }
  }

  /* Compute the angle between two lines */
  private static double angleBetween( Line2D l1, Line2D l2 )
  {
    // Returns the angle in radians, from 0 to pi, using the dot product of the two direction
    // vectors.
    double dx1 = l1.getX2() - l1.getX1();
    double dy1 = l1.getY2() - l1.getY1();

    double dx2 = l2.getX2() - l2.getX1();
    double dy2 = l2.getY2() - l2.getY1();

    double dotProduct = dx1 * dx2 + dy1 * dy2;
    double magnitude1 = Math.sqrt( dx1 * dx1 + dy1 * dy1 );
    double magnitude2 = Math.sqrt( dx2 * dx2 + dy2 * dy2 );
    // A zero-length line has no direction and counts as parallel.
    if( magnitude1 == 0 || magnitude2 == 0 )
    {
      return 0;
    }
    double c = dotProduct / ( magnitude1 * magnitude2 );
    // Clamping keeps acos defined when rounding pushes the cosine slightly past -1 or 1.
    return Math.acos( Math.max( -1, Math.min( 1, c ) ) );
  }

  /**
   * Create a shape combining properties of two shapes
   */
  @Nullable
  private LineShape mergeShapes( @Nullable LineShape lsOld, @Nullable LineShape lsNew )
  {
    // With only one shape present, that shape is returned unchanged.
    if( lsOld == null )
    {
      return lsNew;
    }
    if( lsNew == null )
    {
      return lsOld;
    }
    /* if the lines borders are almost parallel, make sure later generated repair paths are well combined */
    boolean alignIdentical = angleBetween( lsOld.getLine(), lsNew.getLine() ) < 0.1;

    // The result keeps the new shape's line, page index and element id; its paints, stroke and
    // source come from the segment after the old shape's properties are combined into it.
    LineShapeSegmented.Segment segment = new LineShapeSegmented.Segment( lsNew, 0, true );
    segment.combineProperties( lsOld, alignIdentical, false );
    return new LineShape( lsNew.getLine(), segment.getStrokePaint(), segment.getFillPaint(), segment.getStroke(), lsNew.getPageIndex(), segment.getSource(), lsNew.getElementID() );
  }

}
