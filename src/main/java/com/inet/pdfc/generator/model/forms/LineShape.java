package com.inet.pdfc.generator.model.forms;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.generator.postcompare.PaintComparator;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.ShapeElement;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.annotation.Nonnull;

@JsonData
@InternalApi
public class LineShape extends GeomShape
{

  private static final double ANGLE_TOLERANCE = 0.01;

  private static final double ANGLE_TOLERANCE_PARALLEL = 0.005;

  private static final double SAME_SHAPE_ANGLE_FACTOR = 2;

  private Line2D line;

  private Line2D originalLine;

  private boolean isUnderline = false;

  @Nonnull
  private final ElementType type;

  private double rotation;

  private static final double TYPE_RATIO = 0.015;

  private static final double ANGLE_SMALL_LINE_SIZE = 10;

  private static final double ANGLE_SMALL_LINE_MIN = 0.5;

  private static final double ANGLE_SMALL_LINE_LIMIT = 0.1;

  /**
   * @param line the line
   * @param source the source element
   * @param elementID the element id
   */
  public LineShape( Line2D line, @Nonnull ShapeElement source, @Nonnull ElementID elementID )
  {
    this( line, source.getStrokePaint(), source.getFillPaint(), source.getStroke(), source.getPageIndex(), source,
          elementID );
  }

  /**
   * @param line the line
   * @param strokeColor the stroke paint
   * @param fillColor the fill paint
   * @param stroke the stroke
   * @param pageIndex the page index
   * @param source the source element
   * @param elementID the element id
   */
  public LineShape( Line2D line, Paint strokeColor, Paint fillColor, BasicStroke stroke, int pageIndex,
                    @Nonnull ShapeElement source, @Nonnull ElementID elementID )
  {
    super( strokeColor, fillColor, stroke, pageIndex, source, elementID );
    double deltaX = line.getX2() - line.getX1();
    double deltaY = line.getY2() - line.getY1();
    // A slope below TYPE_RATIO still counts as axis-aligned. For example, deltaX 100 and deltaY 1
    // give a ratio of 0.01, so the line is horizontal. The deltaX != 0 guard keeps a zero-length
    // line out of this branch and avoids the division by zero.
    if( deltaX != 0 && ( deltaY == 0 || Math.abs( deltaY / deltaX ) < TYPE_RATIO ) )
    {
      // A horizontal segment whose stroke is more than three times wider than it is long, and
      // wider than 1, is really a vertical bar. This applies only to undashed, unfilled lines. It
      // is rebuilt with length and width swapped. For example, (10,50)-(12,50) with width 20
      // becomes a vertical line at x=11 from y=40 to y=60 with stroke width 2.
      if( deltaY == 0 && stroke != null && stroke.getDashArray() == null
          && stroke.getLineWidth() > Math.abs( deltaX * 3 ) && stroke.getLineWidth() > 1 && fillColor == null )
      {
        this.type = ElementType.LineVertical;
        this.rotation = Math.PI / 2;
        float delta = stroke.getLineWidth() / 2;
        float length = (float)Math.abs( line.getX2() - line.getX1() );
        float xpos = (float)( Math.min( line.getX2(), line.getX1() ) + length / 2 );
        float ypos = (float)line.getY1();
        line = new Line2D.Float( xpos, ypos - delta, xpos, ypos + delta );
        setStroke( new BasicStroke( length, stroke.getEndCap(), stroke.getLineJoin(), stroke.getMiterLimit() ) );
      }
      else
      {
        this.type = ElementType.LineHorizontal;
        this.rotation = 0;
      }
    }
    else if( deltaY != 0 && ( deltaX == 0 || Math.abs( deltaX / deltaY ) < TYPE_RATIO ) )
    {
      // This mirrors the horizontal case. A short, thick vertical segment becomes a horizontal
      // line centred on it, with the old length as the new stroke width.
      if( deltaX == 0 && stroke != null && stroke.getDashArray() == null
          && stroke.getLineWidth() > Math.abs( deltaY * 3 ) && stroke.getLineWidth() > 1 && fillColor == null )
      {
        this.type = ElementType.LineHorizontal;
        this.rotation = 0;
        float delta = stroke.getLineWidth() / 2;
        float length = (float)Math.abs( line.getY2() - line.getY1() );
        float xpos = (float)( Math.min( line.getY2(), line.getY1() ) + length / 2 );
        float ypos = (float)line.getX1();
        line = new Line2D.Float( ypos - delta, xpos, ypos + delta, xpos );
        setStroke( new BasicStroke( length, stroke.getEndCap(), stroke.getLineJoin(), stroke.getMiterLimit() ) );
      }
      else
      {
        this.type = ElementType.LineVertical;
        this.rotation = Math.PI / 2;
      }
    }
    else
    {
      this.type = ElementType.Line;
      // The vector is taken from P2 to P1 and then folded into [0, π], so both orientations of the
      // same line get the same rotation.
      this.rotation = Math.atan2( line.getY1() - line.getY2(), line.getX1() - line.getX2() );
      if( this.rotation < 0 )
      {
        this.rotation += Math.PI;
      }
    }
    this.line = line;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ElementType getType()
  {
    return type;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public double getRotation()
  {
    return rotation;
  }

  /**
   * @return the line
   */
  public Line2D getLine()
  {
    return line;
  }

  /**
   * @param line the new line
   */
  protected void setLine( Line2D line )
  {
    checkOriginalLineModification( line );
    this.line = line;
  }

  /**
   * Updates the original line if required.
   *
   * @param line new line
   */
  protected void checkOriginalLineModification( Line2D line )
  {
    // Only a real change is recorded. Each later change overwrites originalLine with the line it
    // replaces, so after several changes it no longer holds the first position.
    if( !line.equals( this.line ) )
    {
      if( originalLine != null )
      {
        PDFCCore.LOGGER_CORE
                .debug( "Warning: Modification of moved line - may lead to an inconsistent result" );
      }
      originalLine = this.line;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Rectangle2D getBounds()
  {
    return line.getBounds2D();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    String prefix = "";
    if( getType() == ElementType.LineHorizontal )
    {
      prefix = "H";
    }
    if( getType() == ElementType.LineVertical )
    {
      prefix = "V";
    }
    DecimalFormat format = new DecimalFormat( "0.##" );
    return "Line" + prefix + " at (" + format.format( getX() ) + ',' + format.format( getY() ) + ") with length "
        + format.format( line.getP1().distance( line.getP2() ) ) + ", angle " + format.format( getLineAngle() / Math.PI * 180 )
        + '\u00b0';
  }

  /**
   * @return the line in a readable form
   */
  public String getReadableForm()
  {
    NumberFormat format = new DecimalFormat( "0.00" );
    String startX = format.format( getX1() );
    String endX = format.format( getX2() );
    String startY = format.format( getY1() );
    String endY = format.format( getY2() );
    String angle = format.format( ( getLineAngle() * 180 ) / Math.PI );
    String symbol = "";
    // An arrow is shown only when the line is axis-aligned within 0.01 units. It points from P1 to
    // P2 in screen coordinates, where y grows downwards.
    if( Math.abs( line.getX1() - line.getX2() ) < 0.01 )
    {
      symbol = line.getY1() > line.getY2() ? "\u2191 " : "\u2193 ";
    }
    else if( Math.abs( line.getY1() - line.getY2() ) < 0.01 )
    {
      symbol = line.getX1() > line.getX2() ? "\u2190 " : "\u2192 ";
    }
    return symbol + "( " + startX + " : " + startY + " - " + endX + " : " + endY + " | " + angle + '\u00b0' + " ) ["
        + getElementID() + ']';
  }

  /**
   * @return true, if this line is an underline of a text
   */
  public boolean isUnderline()
  {
    return isUnderline;
  }

  /**
   * @param isUnderline true, if this line is an underline
   */
  public void setUnderline( boolean isUnderline )
  {
    this.isUnderline = isUnderline;
    // An underline needs a stroke paint. If none is set, the fill is used, taking the side
    // selected by true when the fill is two-sided.
    if( getStrokePaint() == null )
    {
      Paint paint = getFillPaint();
      if( paint instanceof TwoSidedPaint )
      {
        paint = ( (TwoSidedPaint)paint ).getPaint( true );
      }
      setStrokePaint( paint );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getCompareHash()
  {
    // All lines share one constant hash bucket, so comparison matching must rely on other
    // criteria.
    return 5;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public double getY()
  {
    return line.getY1() < line.getY2() ? line.getY1() : line.getY2();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public double getX()
  {
    return line.getX1() < line.getX2() ? line.getX1() : line.getX2();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setX( double x )
  {
    double deltaX = x - getX();
    // Unlike setLine, a move records originalLine only once, so it keeps the position from before
    // the first move.
    if( deltaX != 0 && originalLine == null )
    {
      originalLine = this.line;
    }
    line = new Line2D.Double( line.getX1() + deltaX, line.getY1(), line.getX2() + deltaX, line.getY2() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setY( double y )
  {
    double deltaY = y - getY();
    if( deltaY != 0 && originalLine == null )
    {
      originalLine = this.line;
    }
    line = new Line2D.Double( line.getX1(), line.getY1() + deltaY, line.getX2(), line.getY2() + deltaY );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Shape getShape()
  {
    return line;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public double getX1()
  {
    return line.getX1();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public double getY1()
  {
    return line.getY1();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public double getX2()
  {
    return line.getX2();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public double getY2()
  {
    return line.getY2();
  }

  private double getLineAngle()
  {
    // This angle depends on direction and lies in (-π, π], unlike rotation, which is folded into
    // [0, π].
    return Math.atan2( line.getY2() - line.getY1(), line.getX2() - line.getX1() );
  }

  /**
   * @param other the other line
   * @param sameShape true, if both lines belong to the same shape; halves the allowed tolerance
   * @return true if the angle of this object and the given object allow a merge.
   */
  public boolean canMergeByAngle( LineShape other, boolean sameShape )
  {
    return canMergeByAngle( other, sameShape, false );
  }

  private boolean canMergeByAngle( LineShape other, boolean sameShape, boolean perpendicular )
  {
    // The absolute difference is taken before the modulo, so angleDiff lies in [0, π). Values near
    // π mean nearly opposite directions, which still count as the same angle.
    double angleDiff = Math.abs( getLineAngle() - ( other.getLineAngle() + ( perpendicular ? Math.PI / 2 : 0 ) ) )
        % Math.PI;
    // Beyond ANGLE_SMALL_LINE_LIMIT (0.1 rad) no line length can allow a merge.
    if( angleDiff > ANGLE_SMALL_LINE_LIMIT && angleDiff < Math.PI - ANGLE_SMALL_LINE_LIMIT )
    {
      return false;
    }
    else
    {
      double tolerance = ANGLE_TOLERANCE;
      if( sameShape )
      {
        tolerance /= SAME_SHAPE_ANGLE_FACTOR;
      }
      // Between the base tolerance and the hard limit, only short lines may merge. The shorter
      // line decides the allowed tolerance.
      if( angleDiff > tolerance && angleDiff < Math.PI - tolerance )
      {
        // the angle is to big for merge, but here it depends also on the line length
        double lengthThis = getLineLength();
        double lengthOther = other.getLineLength();

        // > 10 => does not consider small lines
        if( lengthThis >= ANGLE_SMALL_LINE_SIZE && lengthOther >= ANGLE_SMALL_LINE_SIZE )
        {
          return false;
        }

        double lengthSmaller = Math.min( lengthThis, lengthOther );
        double allowedTolerance;
        if( lengthSmaller <= ANGLE_SMALL_LINE_MIN )
        {
          allowedTolerance = ANGLE_SMALL_LINE_LIMIT;
        }
        else
        {
          // The tolerance falls linearly from 0.1 rad at length 0.5 to 0.01 rad at length 10. For
          // example, a shorter length of 5.25 gives 0.1 - 0.5 * 0.09 = 0.055 rad, which is halved
          // again for the same shape.
          double lengthDiff = lengthSmaller - ANGLE_SMALL_LINE_MIN;
          allowedTolerance = ANGLE_SMALL_LINE_LIMIT
              - ( lengthDiff / ( ANGLE_SMALL_LINE_SIZE - ANGLE_SMALL_LINE_MIN ) )
                  * ( ANGLE_SMALL_LINE_LIMIT - ANGLE_TOLERANCE );
        }
        if( sameShape )
        {
          allowedTolerance /= SAME_SHAPE_ANGLE_FACTOR;
        }
        if( angleDiff <= allowedTolerance || angleDiff >= Math.PI - allowedTolerance )
        {
          return true;
        }
        return false;
      }
    }
    return true;
  }

  /**
   * @param other the other line
   * @param tolerancePosition the tolerance of the line position
   * @param toleranceLength the tolerance of the line length (may be merged)
   * @return true if the lines can be merged
   */
  public boolean canMerge( LineShape other, double tolerancePosition, double toleranceLength )
  {
    // no merge, if the lines have the same parent
    if( isSameParent( other ) )
    {
      return false;
    }

    // big difference between the lines angle can not be merged in any case.
    if( !canMergeByAngle( other, false ) )
    {
      return false;
    }

    Line2D otherLine = other.line;
    Line2D thisLine = line;

    // Opposite directions are accepted only for fill-only lines, where both stroke paints are
    // null. The lengths must be nearly equal, and each start point must lie close to the other
    // line's end point.
    if( !hasSameDirection( other ) && getStrokePaint() == null && other.getStrokePaint() == null )
    {
      // merge for lines with opposite direction

      double lengthThis = getLineLength();
      double lengthOther = other.getLineLength();
      double lengthRatio = Math.max( lengthThis, lengthOther ) / Math.min( lengthThis, lengthOther );
      if( lengthRatio < 1 + tolerancePosition )
      {
        double diff = ( ( lengthThis + lengthOther ) / 2 ) * tolerancePosition;
        // The endpoint tolerance is scaled by the mean length but clamped between
        // tolerancePosition and 3. For example, lengths 100 and 100 with tolerancePosition 0.02
        // give 2.
        diff = Math.min( 3, Math.max( diff, tolerancePosition ) );
        if( getLine().getP1().distance( other.getLine().getP2() ) < diff
            && getLine().getP2().distance( other.getLine().getP1() ) < diff
            && PaintComparator.DEFAULT.isEqual( getFillPaint(), other.getFillPaint() ) )
        {
          return true;
        }
      }
    }

    // ptLineDist measures distance to the infinite line through this segment. This step only
    // checks collinearity; overlap along the line is checked below.
    double distance = thisLine.ptLineDist( otherLine.getX1(), otherLine.getY1() );
    if( distance > tolerancePosition )
    {
      return false;
    }
    distance = thisLine.ptLineDist( otherLine.getX2(), otherLine.getY2() );
    if( distance > tolerancePosition )
    {
      return false;
    }
    double length = getLineLength();
    // The allowed gap is capped at half of either length, so two short collinear pieces cannot
    // bridge a gap longer than themselves.
    toleranceLength = Math.min( toleranceLength, Math.min( length / 2, other.getLineLength() / 2 ) );
    // shifted line
    double distanceP1 = getDistanceToP1( otherLine.getX1(), otherLine.getY1() );
    double distanceP2 = getDistanceToP1( otherLine.getX2(), otherLine.getY2() );
    // If both points of the other line lie before P1, or both lie beyond P2, the lines are
    // disjoint. They merge only if the nearer gap is below toleranceLength. In every other case
    // the lines overlap and merge.
    if( distanceP1 < 0 && distanceP2 < 0 )
    {
      distance = Math.min( -distanceP1, -distanceP2 );
      return distance < toleranceLength;
    }
    if( distanceP1 > length && distanceP2 > length )
    {
      distance = Math.min( distanceP1 - length, distanceP2 - length );
      return distance < toleranceLength;
    }
    return true;
  }

  private boolean isSameParent( LineShape other )
  {
    int[] thisID = getElementID().getRaw();
    int[] otherID = other.getElementID().getRaw();
    if( thisID.length != otherID.length )
    {
      return false;
    }
    boolean equal = true;
    // The last ID component is excluded, so elements that differ only in their final index share a
    // parent. IDs of different depth never do. Two empty IDs compare as the same parent.
    for( int i = 0; i < thisID.length - 1; i++ )
    {
      if( thisID[i] != otherID[i] )
      {
        equal = false;
      }
    }
    return equal;
  }

  /**
   * Convert to a segmented form
   *
   * @return segmented form of this shape
   */
  public LineShapeSegmented toSegmented()
  {
    // A segmented copy is built from the current, moved line; the original position is not carried
    // over.
    if( originalLine != null )
    {
      PDFCCore.LOGGER_CORE
              .debug( "Warning: Segmentation of moved line - may lead to an inconsistent result" );
    }
    return new LineShapeSegmented( line, getStrokePaint(), getFillPaint(), getStroke(), getPageIndex(), getSource(),
                                   getElementID() );
  }

  /**
   * Normalizes the direction of the line and of the original line so that the start point has the smaller y
   * value, or the smaller x value for horizontal lines.
   */
  public void normalizeDirection()
  {
    double startX = line.getX1();
    double startY = line.getY1();
    double endX = line.getX2();
    double endY = line.getY2();
    if( endY < startY || ( endY == startY && endX < startX ) )
    {
      line = new Line2D.Double( endX, endY, startX, startY );
      // Reversing the line swaps its sides, so a TwoSidedPaint fill is inverted to stay on the
      // same side. originalLine is only reordered because it has no paint of its own.
      if( getFillPaint() instanceof TwoSidedPaint )
      {
        setFillPaint( ( (TwoSidedPaint)getFillPaint() ).copyInverse() );
      }
    }
    if( originalLine != null )
    {
      startX = originalLine.getX1();
      startY = originalLine.getY1();
      endX = originalLine.getX2();
      endY = originalLine.getY2();
      if( endY < startY || ( endY == startY && endX < startX ) )
      {
        originalLine = new Line2D.Double( endX, endY, startX, startY );
      }
    }
  }

  /**
   * @return line length
   */
  public double getLineLength()
  {
    return Point2D.distance( line.getX1(), line.getY1(), line.getX2(), line.getY2() );
  }

  /**
   * @param p1x x coordinate of the point
   * @param p1y y coordinate of the point
   * @return distance to point 1 of the line; negative if the point lies outside the line beyond point 1
   */
  protected double getDistanceToP1( double p1x, double p1y )
  {
    double length = getLineLength();
    return getPointToLineRelation( Point2D.distance( line.getX1(), line.getY1(), p1x, p1y ),
                                   Point2D.distance( line.getX2(), line.getY2(), p1x, p1y ), length );
  }

  private double getPointToLineRelation( double distP1, double distP2, double length )
  {
    // The result is positive when the point is within the segment's span or closer to P2. It is
    // negative only when the point lies beyond P1.
    if( ( distP1 <= length && distP2 <= length ) || ( distP1 > length && distP1 > distP2 ) )
    {
      return distP1;
    }
    else
    {
      return -distP1;
    }
  }

  /**
   * @param other line
   * @return true, if the other line has the same direction
   */
  public boolean hasSameDirection( LineShape other )
  {
    // This uses modulo 2π, so opposite directions are not the same direction, whereas isParallel
    // uses modulo π and accepts them.
    double diff = Math.abs( getLineAngle() - other.getLineAngle() ) % ( 2 * Math.PI );
    return diff < ANGLE_TOLERANCE || ( 2 * Math.PI - diff ) < ANGLE_TOLERANCE;
  }

  /**
   * @param other line
   * @return true, if the other line is parallel
   */
  public boolean isParallel( LineShape other )
  {
    // The parallel tolerance is half of ANGLE_TOLERANCE.
    double diff = Math.abs( getLineAngle() - other.getLineAngle() ) % Math.PI;
    return diff < ANGLE_TOLERANCE_PARALLEL || ( Math.PI - diff ) < ANGLE_TOLERANCE_PARALLEL;
  }

  /**
   * @return the previous line
   */
  public LineShape getOriginalLine()
  {
    // An unmoved line returns itself. Otherwise a new instance is built, and its constructor runs
    // the type classification again on the old coordinates.
    if( originalLine == null )
    {
      return this;
    }
    return new LineShape( originalLine, getStrokePaint(), getFillPaint(), getStroke(), getPageIndex(), getSource(),
                          getElementID() );
  }
}
