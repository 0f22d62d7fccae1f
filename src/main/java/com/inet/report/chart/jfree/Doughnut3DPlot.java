package com.inet.report.chart.jfree;

import com.inet.jfree.chart.plot.InetPiePlot;
import org.jfree.chart.plot.PieLabelDistributor;
import org.jfree.chart.plot.PieLabelRecord;
import org.jfree.chart.plot.PlotRenderingInfo;
import com.inet.jfree.chart.plot.StandardDoughnutPainter;
import com.inet.jfree.chart.renderer.category.Face;
import org.jfree.data.DefaultKeyedValues;
import org.jfree.data.KeyedValues;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.general.PieDataset;

import java.awt.AlphaComposite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

import org.jfree.text.G2TextMeasurer;
import org.jfree.text.TextBlock;
import org.jfree.text.TextBox;
import org.jfree.text.TextUtilities;
import org.jfree.ui.RectangleAnchor;

/**
 * A 3D doughnut plot.
 */
public class Doughnut3DPlot extends InetPiePlot
{

  private StandardDoughnutPainter painter = new StandardDoughnutPainter();

  /**
   * Creates a new plot for the 3D Doughnut Chart.
   * <p>
   * @param dataset The pie dataset.
   */
  public Doughnut3DPlot( PieDataset dataset )
  {
    super( dataset );
  }

  /**
   * Creates the list of 3D-doughnut items, one item per positive value,
   * rotated by the start angle.
   * <p>
   * @param pd The <code>PieDataset</code>
   * @param total The total value of the dataset, without negative items.
   * @return ArrayList with DoughnutItem
   */
  private ArrayList<DoughnutItem> createItemList( PieDataset pd, double total )
  {
    int items = pd.getItemCount();
    ArrayList<DoughnutItem> all = new ArrayList<DoughnutItem>( items );
    // The shift is brought into [0, 360), so "from" never becomes negative, which the
    // DoughnutItem constructor rejects.
    double shiftAngle = ( ( getStartAngle() % 360 ) + 360 ) % 360;
    double currentPercent = 0;
    double angleFrom, angleTo;
    double itemSize;
    DoughnutItem di;
    Number nextValue;
    double nextItem;
    Comparable key;
    // ignore negative items
    for( int i = 0; i < items; i++ )
    {
      nextValue = pd.getValue( i );
      // A null value becomes -1, so null, zero and negative values are all skipped and get no item
      // and no label.
      nextItem = ( null == nextValue ) ? -1 : nextValue.doubleValue();
      if( nextItem <= 0 )
      {
        continue;
      }
      // calculate angles
      if( i == items - 1 )
      {
        // correct rounding errors
        itemSize = 100 - currentPercent;
      }
      else
      {
        // Percentages are of the positive-only total. For example, values 1 and 3 give 25% and
        // 75%, which is 90 and 270 degrees.
        itemSize = 100.0 * nextItem / total;
      }
      // Sections run clockwise from the start angle. The first 25% item spans 270..360 before the
      // shift is added.
      angleFrom = 360 - ( currentPercent + itemSize ) * 3.6;
      angleTo = 360 - ( currentPercent ) * 3.6;
      // rotate angles
      angleFrom += shiftAngle;
      angleTo += shiftAngle;
      key = pd.getKey( i );
      di = new DoughnutItem( angleFrom, angleTo, key );
      // TODO use the supplied color
      lookupSectionPaint( key, true );
      all.add( di );
      currentPercent += itemSize;
    }
    return all;
  }

  /**
   * Computes the translation vector.
   * <p>
   * @param degree The angle where the cylinder should be exploded.
   * @param exProz The amount of explosion in percent.
   * @return The translation vector as point.
   */
  private Point2D computeTranslate( double degree, double exProz,
                                    Ellipse2D ellipseTop, Ellipse2D ellipseBottom )
  {
    // The explode offset is scaled by the vertical distance between the two ellipses' tops. Screen
    // y grows downward, so dy is negated to make 90 degrees move the piece up.
    double distance = exProz
      * ( ellipseBottom.getMinY() - ellipseTop.getMinY() );
    double dx = distance * Math.cos( Math.toRadians( degree ) );
    double dy = distance * Math.sin( Math.toRadians( degree ) );
    return new Point2D.Double( dx, -dy );
  }

  /**
   * Rounds up to an even number.
   * <p>
   * @param value
   * @return value if value is even, value +1 otherwise.
   */
  private int getEven( int value )
  {
    // Adding the low bit rounds odd values up, for example 7 becomes 8 and 8 stays 8. Even sizes
    // keep the halved coordinates below integral.
    return value + ( value & 1 );
  }

  /**
   * Returns the amount of value base*proz%
   * <p>
   * @param base
   * @param proz
   * @return base*proz%
   */
  private double proz( double base, double proz )
  {
    return base * proz / 100.0;
  }

  /**
   * Returns a value indicating whether or not the foreground alpha makes the plot transparent.
   *
   * @return A boolean.
   */
  public boolean isTransparent()
  {
    return getForegroundAlpha() != 1.0f;
  }

  /**
   * Returns always false, because this functionality is not implemented.
   * <p>
   * @return false
   */
  public boolean isTotalValueVisible()
  {
    return false;
  }

  /**
   * Draws the plot on a Java 2D graphics device (such as the screen or a
   * printer).
   *
   * @param g2 The graphics device.
   * @param plotArea The area within which the plot should be drawn.
   * @param info Collects information about the drawing.
   */
  protected void drawPie( Graphics2D g2, Rectangle2D plotArea, PlotRenderingInfo info )
  {
    // Plot areas narrower or shorter than 50 pixels in either direction are not drawn at all.
    if( Math.min( plotArea.getWidth(), plotArea.getHeight() ) < 50 )
    {
      return;
    }

    double labelToLabel = ( getLabelGenerator() == null )
                          ? 0
                          : getLabelGap() + getMaximumLabelWidth() + getLabelLinkMargin();

    int labelSpace = (int) ( plotArea.getWidth() * ( 1 - getInteriorGap() - labelToLabel ) );
    int heightSpace = (int) ( plotArea.getHeight() * ( 1 - getInteriorGap() ) );
    int x = (int) plotArea.getCenterX();
    int y = (int) plotArea.getCenterY();
    int dia = labelSpace;
    // The ellipse height is limited to 65% of the diameter relative to the available height. For
    // example, a heightSpace of 130 caps dia at 200.
    if( heightSpace < dia * 0.65 )
    {
      dia = (int) ( heightSpace / 0.65 );
    }

    int time = 60; // by default: 60% of dia
    // We have a doughnut with the following ground plan:
    // main diameter: |-------------|
    // inner diameter:   |-------|
    // The outer ellipse is 'dia' wide and 'time'% of 'dia' high,
    // the inner ellipse is 70% of the outer ellipse in both directions
    // and the 'cylinder' is the difference between the heights of the
    // 2 ellipses multiplied by 34%.
    int ellipseHeight = (int) proz( dia, time );
    int innerWidth = (int) proz( dia, 70 );
    int innerHeight = (int) proz( ellipseHeight, 70 );
    // For example, dia = 200 gives ellipseHeight 120, inner 140x84, and cylinderHeight (int)(36 *
    // 0.34) = 12.
    int cylinderHeight = (int) proz( ellipseHeight - innerHeight, 34 );

    //ellipses must be even if it should look nice
    x = getEven( x );
    y = getEven( y );
    dia = getEven( dia );
    ellipseHeight = getEven( ellipseHeight );
    innerWidth = getEven( innerWidth );
    innerHeight = getEven( innerHeight );
    cylinderHeight = getEven( cylinderHeight );
    // draw the image centered
    g2.translate( x, y - cylinderHeight / 2 );
    // the labels get the position of the doughnut without the cylinder
    Rectangle2D circle = plotArea.getBounds2D();
    // plotArea is temporarily re-expressed in the translated coordinate system for the labels and
    // is restored after drawItems. An exception in between leaves both g2 and plotArea shifted.
    plotArea.setFrame( -circle.getWidth() / 2.0, ( -circle.getHeight() + cylinderHeight ) / 2.0,
                       circle.getWidth(), circle.getHeight() );
    // the doughnut consist of two ellipses: an outer and an inner ellipse.
    // (the cylinder is not used)
    Ellipse2D.Double outerEllipse = new Ellipse2D.Double( -dia / 2, -ellipseHeight / 2, dia, ellipseHeight );
    Ellipse2D.Double innerEllipse = new Ellipse2D.Double( -innerWidth / 2, -innerHeight / 2, innerWidth,
                                                          innerHeight );
    // a deeper bounding box of the ellipses, because the cylinder should be visible
    Rectangle2D outerFrame = new Rectangle2D.Double( -dia / 2, -ellipseHeight / 2 + cylinderHeight,
                                                     dia, ellipseHeight );
    Rectangle2D innerFrame = new Rectangle2D.Double( -innerWidth / 2, -innerHeight / 2 + cylinderHeight,
                                                     innerWidth, innerHeight );
    // Only the frames of these arcs are used by callers: the cylinder depth is read from their
    // offset against the ellipses.
    Arc2D lowerArc = new Arc2D.Double( outerFrame, 180, 180, Arc2D.OPEN );
    Arc2D upperArc = new Arc2D.Double( innerFrame, 0, 180, Arc2D.OPEN );
    // draw the items
    drawItems( g2, outerEllipse, innerEllipse, lowerArc, upperArc, plotArea );
    //set the translation back to the default so that
    // the coordinate system equals the system of the plot
    g2.translate( -x, -y + cylinderHeight / 2 );
    // restore doughnut plot rectangle
    plotArea.setFrame( circle );

  }

  /**
   * Draws the items with these 2 steps: First draw the items with values
   * [0-180] degree (upper sections), then draw the remaining sections (
   * [180-360] degree).
   * <p>
   * @param g2
   * @param lowerEllipse the outer ellipse
   * @param upperEllipse the inner ellipse
   * @param lowerArc
   * @param upperArc
   * @param plotArea for labels
   */
  protected void drawItems( Graphics2D g2, Ellipse2D.Double lowerEllipse,
                            Ellipse2D.Double upperEllipse, Arc2D lowerArc,
                            Arc2D upperArc,
                            Rectangle2D plotArea )
  {
    // split up every polling item
    List<DoughnutItem> upItems = new ArrayList<DoughnutItem>( 5 );
    List<DoughnutItem> downItems = new ArrayList<DoughnutItem>( 5 );
    PieDataset dataset = getDataset();
    double total = DatasetUtilities.calculatePieDatasetTotal( dataset );
    ArrayList<DoughnutItem> shiftedAngles = createItemList( dataset, total );
    ArrayList<DoughnutItem> all;
    DoughnutItem one;
    for( int i = 0; i < shiftedAngles.size(); i++ )
    {
      one = shiftedAngles.get( i );
      all = DoughnutItem.getUpDownItems( one );
      for( int j = 0; j < all.size(); j++ )
      {
        one = all.get( j );
        if( one.isUp() )
        {
          upItems.add( one );
        }
        else
        {
          downItems.add( one );
        }
      }
    }
    // Within each half, items are sorted from back to front. All upper pieces are painted before
    // all lower pieces, because the lower half lies in front.
    Collections.sort( upItems );
    Collections.sort( downItems );
    // draw under part of items first
    for( int i = 0; i < upItems.size(); i++ )
    {
      one = upItems.get( i );
      drawItemUp( one, g2, lowerEllipse, upperEllipse, lowerArc,
                  upperArc );
    }
    // draw over part of items
    for( int i = 0; i < downItems.size(); i++ )
    {
      one = downItems.get( i );
      drawItemDown( one, g2, lowerEllipse, upperEllipse, lowerArc,
                    upperArc );
    }
    // The composite is reset to opaque SRC_OVER so that labels are not drawn with the foreground
    // alpha.
    g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER ) );
    // Labels are built from the unsplit items, so each key gets one label even when its section
    // was split.
    drawLabels( shiftedAngles, total, g2, lowerEllipse, upperEllipse, lowerArc,
                upperArc, plotArea );
  }

  /**
   * Draws a DoughnutItem which has a value up to 180.
   * <p>
   * @param item
   * @param g2
   * @param lowerEllipse
   * @param upperEllipse
   * @param lowerArc
   * @param upperArc
   */
  protected void drawItemUp( DoughnutItem item, Graphics2D g2,
                             Ellipse2D.Double lowerEllipse,
                             Ellipse2D.Double upperEllipse, Arc2D lowerArc,
                             Arc2D upperArc )
  {
    boolean outlined = getSectionOutlinesVisible();
    // A new outline paint and stroke are taken from the supplier for every split piece, so the
    // pieces of one key can differ.
    Paint o = getDrawingSupplier().getNextOutlinePaint();
    Stroke s = getDrawingSupplier().getNextOutlineStroke();
    Stroke oldStroke = g2.getStroke();
    Comparable key = item.getKey();
    double angleFrom = item.getFrom();
    double angleTo = item.getTo();
    // translate if explosion is used
    Point2D translate = null;
    double lastExproz = getExplodePercent( key );
    if( lastExproz != 0.0 )
    {
      // The explosion direction uses the parent's median, so all split pieces of one key move
      // together.
      translate = computeTranslate( item.getParent().getMedian(), lastExproz,
                                    lowerEllipse, upperEllipse );
      g2.translate( translate.getX(), translate.getY() );
    }
    Point2D p0, p1, p2, p3;                     //from angle
    Point2D i0, i1, i2, i3;                     //to angle
    Point2D[] outerPoints = getPoints( angleFrom, true, lowerEllipse,
                                       upperEllipse, lowerArc, upperArc );
    Point2D[] innerPoints = getPoints( angleTo, true, lowerEllipse,
                                       upperEllipse, lowerArc, upperArc );
    p0 = outerPoints[0];
    p1 = outerPoints[1];
    p2 = outerPoints[2];
    p3 = outerPoints[3];
    i0 = innerPoints[0];
    i1 = innerPoints[1];
    i2 = innerPoints[2];
    i3 = innerPoints[3];
    // This is the cylinder depth: upperArc's frame is the inner ellipse moved down by
    // cylinderHeight.
    double cylinderHeight = upperArc.getMinY() - upperEllipse.getMinY();
    Shape fromShape = pointsToShape( i0, i1, i2, i3 );
    Shape toShape = pointsToShape( p0, p1, p2, p3 );
    // ellipse top
    Arc2D ellipse = new Arc2D.Double(
      Arc2D.PIE );
    ellipse.setFrame( lowerEllipse.getBounds2D() );
    ellipse.setAngles( outerPoints[2], innerPoints[2] );
    Area top_area = new Area( ellipse );
    Area subtractPart = new Area( upperEllipse );
    top_area.subtract( subtractPart );
    // ellipse down
    Area down_area = new Area( upperEllipse );
    Rectangle2D temp = new Rectangle2D.Double( upperEllipse.getMinX(),
                                               upperEllipse.getCenterY(),
                                               upperEllipse.getWidth(),
                                               cylinderHeight );
    Area tempArea = new Area( temp );
    down_area.add( tempArea );
    down_area.subtract( new Area( upperArc ) ); //remove divider
    double tempX = innerPoints[0].getX();
    double tempY = lowerEllipse.getMinY();
    double tempW = outerPoints[0].getX() - tempX;
    double tempH = upperArc.getCenterY() - lowerEllipse.getMinY();
    // Making the box 0.1 shorter keeps the clipped front face from touching the divider line at
    // the arc's center.
    Rectangle2D bb = new Rectangle2D.Double( tempX, tempY, tempW, tempH - 0.1 );
    down_area.intersect( new Area( bb ) );
    // endellipse
    Area top_areaTemp = (Area) top_area.clone();
    AffineTransform at = new AffineTransform();
    at.translate( at.getTranslateX(), at.getTranslateY() + cylinderHeight );
    top_areaTemp.transform( at );
    // cylinder and divider
    Area part = new Area( lowerEllipse );
    Rectangle2D middle = new Rectangle2D.Double( lowerEllipse.getMinX(),
                                                 lowerEllipse.getCenterY(),
                                                 lowerEllipse.getWidth() + 1,
                                                 cylinderHeight );
    part.add( new Area( middle ) );
    //subtract the lower bounds
    Rectangle2D bounds = lowerEllipse.getBounds2D();
    Ellipse2D bottom = new Ellipse2D.Double( bounds.getX(),
                                             bounds.getY()
                                             + cylinderHeight,
                                             bounds.getWidth(),
                                             bounds.getHeight() );
    part.subtract( new Area( bottom ) );
    tempX = innerPoints[2].getX();
    tempY = lowerEllipse.getMinY();
    tempW = outerPoints[2].getX() - tempX;
    tempH = upperArc.getCenterY() - lowerEllipse.getMinY();
    bb = new Rectangle2D.Double( tempX, tempY, tempW, tempH );
    part.intersect( new Area( bb ) );
    // Paint items: every piece get own color
    Point2D r1 = ellipse.getStartPoint();
    Point2D r2 = ellipse.getEndPoint();

    //start paint
    //paint back
    drawSection( g2, part, key, Face.Back, r1, r2 );
    //outline side top=>down (at the bottom edge of the upper ellipse)
    if( outlined )
    {
      g2.setPaint( o );
      g2.setStroke( s );
      // Edges at split points are skipped so that the pieces of one split section join without a
      // visible line.
      if( !item.isFromDivider() )
      {
        g2.draw( new Line2D.Double( outerPoints[2], outerPoints[3] ) );
      }
      if( !item.isToDivider() )
      {
        g2.draw( new Line2D.Double( innerPoints[2], innerPoints[3] ) );
      }
      g2.setStroke( oldStroke );
    }
    //paint middle under the top
    drawSection( g2, top_areaTemp, key, Face.Bottom, r1, r2 );
    if( outlined )
    {
      g2.setPaint( o );
      g2.setStroke( s );
      if( !item.isFromDivider() )
      {
        g2.draw( new Line2D.Double( outerPoints[3], outerPoints[0] ) );
      }
      if( !item.isToDivider() )
      {
        g2.draw( new Line2D.Double( innerPoints[3], innerPoints[0] ) );
      }
      Arc2D partArc = new Arc2D.Double( Arc2D.OPEN );
      Rectangle2D bounds2 = lowerEllipse.getFrame(); //faster than getBounds2D
      partArc.setFrame( new Rectangle2D.Double(
        bounds2.getX(), bounds2.getY() + cylinderHeight,
        bounds2.getWidth(), bounds2.getHeight() ) );
      partArc.setAngles( outerPoints[3], innerPoints[3] );
      g2.draw( partArc );
      g2.setStroke( oldStroke );
    }

    //now paint right and left part (vertical)
    if( item.isRight() )
    {
      if( !item.isToDivider() )
      {
        drawSection( g2, fromShape, key, Face.Left, null, null );
      }
      if( !item.isFromDivider() )
      {
        drawSection( g2, toShape, key, Face.Right, null, null );
      }
    }
    else
    //isLeft
    {
      //do not change the order, because the first side may
      // paint over the second side
      if( !item.isFromDivider() )
      {
        drawSection( g2, toShape, key, Face.Right, null, null );
      }
      if( !item.isToDivider() )
      {
        drawSection( g2, fromShape, key, Face.Left, null, null );
      }
    }
    // paint under part
    drawSection( g2, down_area, key, Face.Front, r1, r2 );
    if( outlined )
    {
      g2.setPaint( o );
      g2.setStroke( s );
      if( !item.isFromDivider() )
      {
        g2.draw( new Line2D.Double( outerPoints[1], outerPoints[0] ) );
      }
      if( !item.isToDivider() )
      {
        g2.draw( new Line2D.Double( innerPoints[1], innerPoints[0] ) );
      }
      Arc2D partArc = new Arc2D.Double( Arc2D.OPEN );
      Rectangle2D bounds2 = upperArc.getFrame(); //faster than getBounds2D
      partArc.setFrame( bounds2 );
      partArc.setAngles( outerPoints[0], innerPoints[0] );
      g2.draw( partArc );
      g2.setStroke( oldStroke );
    }
    //now paint fix parts
    if( item.isToDivider() || item.isFromDivider() )
    {
      // use polling angles
      DoughnutItem parent = item.getParent();
      Point2D[] parentFromPoints = getPoints( parent.getFrom(), true, lowerEllipse,
                                              upperEllipse, lowerArc, upperArc );
      Point2D[] parentToPoints = getPoints( parent.getTo(), true, lowerEllipse,
                                            upperEllipse, lowerArc, upperArc );
      r1 = parentFromPoints[2];
      r2 = parentToPoints[2];
    }
    drawSection( g2, top_area, key, Face.Top, r1, r2 );
    if( outlined )
    {
      g2.setPaint( o );
      g2.setStroke( s );
      Arc2D partArc = new Arc2D.Double( Arc2D.OPEN );
      partArc.setFrame( upperEllipse.getFrame() );
      partArc.setAngles( outerPoints[1], innerPoints[1] );
      Arc2D partArcTop = new Arc2D.Double( Arc2D.OPEN );
      partArcTop.setFrame( lowerEllipse.getFrame() );
      partArcTop.setAngles( outerPoints[2], innerPoints[2] );
      g2.draw( partArc );
      g2.draw( partArcTop );
      if( !item.isFromDivider() )
      {
        g2.draw( new Line2D.Double( outerPoints[1], outerPoints[2] ) );
      }
      if( !item.isToDivider() )
      {
        g2.draw( new Line2D.Double( innerPoints[1], innerPoints[2] ) );
      }
      g2.setStroke( oldStroke );
    }
    // The explode translation is undone here, so g2 is back to its earlier state for the next
    // item.
    if( translate != null )
    {
      g2.translate( -translate.getX(), -translate.getY() );
    }
  }

  /**
   * Translates PointBuffer to Shape.
   * <p>
   * @param pb Start at pb[0] and stop at pb[length].
   * @return Area as shape
   */
  private Shape pointsToShape( Point2D... pb )
  {
    GeneralPath path = new GeneralPath();
    // The path needs at least one point; an empty varargs call throws.
    Point2D p = pb[0];
    path.moveTo( (float) p.getX(), (float) p.getY() );
    for( int i = 1; i < pb.length; i++ )
    {
      p = pb[i];
      path.lineTo( (float) p.getX(), (float) p.getY() );
    }
    path.closePath();
    return path;
  }

  /**
   * Draws a DoughnutItem which has a value larger than 180 degree.
   *
   * @param item
   * @param g2
   * @param lowerEllipse
   * @param upperEllipse
   * @param lowerArc
   * @param upperArc
   */
  protected void drawItemDown( DoughnutItem item, Graphics2D g2,
                               Ellipse2D.Double lowerEllipse,
                               Ellipse2D.Double upperEllipse, Arc2D lowerArc,
                               Arc2D upperArc )
  {
    boolean outlined = getSectionOutlinesVisible();
    Paint o = getDrawingSupplier().getNextOutlinePaint();
    Stroke s = getDrawingSupplier().getNextOutlineStroke();
    Stroke oldStroke = g2.getStroke();
    Comparable key = item.getKey();
    double angleFrom = item.getFrom();
    double angleTo = item.getTo();
    // translate if explosion is used
    Point2D translate = null;
    double lastExproz = getExplodePercent( key );
    if( lastExproz != 0.0 )
    {
      translate = computeTranslate( item.getParent().getMedian(), lastExproz,
                                    lowerEllipse, upperEllipse );
      g2.translate( translate.getX(), translate.getY() );
    }
    Point2D p0, p1, p2, p3;                     //from angle
    Point2D i0, i1, i2, i3;                     //to angle
    Point2D[] outerPoints = getPoints( angleFrom, false, lowerEllipse,
                                       upperEllipse, lowerArc, upperArc );
    Point2D[] innerPoints = getPoints( angleTo, false, lowerEllipse,
                                       upperEllipse, lowerArc, upperArc );
    p0 = outerPoints[0];
    p1 = outerPoints[1];
    p2 = outerPoints[2];
    p3 = outerPoints[3];
    i0 = innerPoints[0];
    i1 = innerPoints[1];
    i2 = innerPoints[2];
    i3 = innerPoints[3];
    // For lower items the depth is read from the bottom of lowerArc below the outer ellipse.
    double cylinderHeight = lowerArc.getMaxY() - lowerEllipse.getMaxY();
    Shape fromShape = pointsToShape( p0, p1, p2, p3 );
    Shape toShape = pointsToShape( i0, i1, i2, i3 );
    // ellipse top and down
    // paint the top
    Arc2D ellipse = new Arc2D.Double( Arc2D.PIE );
    ellipse.setFrame( lowerEllipse.getBounds2D() );
    ellipse.setAngles( outerPoints[1],
                       innerPoints[1] );
    Area top_area = new Area( ellipse );
    top_area.subtract( new Area( upperEllipse ) );
    // ellipse down
    Area down_area = new Area( lowerArc );
    Rectangle2D temp = new Rectangle2D.Double( lowerEllipse.getMinX(),
                                               lowerEllipse.getCenterY(),
                                               lowerEllipse.getWidth() + 1,
                                               cylinderHeight );
    Area tempArea = new Area( temp );
    down_area.add( tempArea );
    down_area.subtract( new Area( lowerEllipse ) );
    double tempX = outerPoints[1].getX();
    double tempY = lowerEllipse.getCenterY();
    double tempW = innerPoints[1].getX() - tempX;
    double tempH = lowerArc.getMaxY() - lowerEllipse.getCenterY();
    Rectangle2D bb = new Rectangle2D.Double( tempX, tempY, tempW, tempH );
    down_area.intersect( new Area( bb ) );
    // endellipse
    Area top_areaTemp = (Area) top_area.clone();
    AffineTransform at = new AffineTransform();
    at.translate( at.getTranslateX(), at.getTranslateY() + cylinderHeight );
    top_areaTemp.transform( at );
    // middle and divider
    Rectangle2D bounds = upperEllipse.getBounds2D();
    Ellipse2D bottom = new Ellipse2D.Double( bounds.getX(),
                                             bounds.getY()
                                             + cylinderHeight,
                                             bounds.getWidth(),
                                             bounds.getHeight() );
    tempX = outerPoints[0].getX();
    tempY = lowerEllipse.getCenterY();
    tempW = innerPoints[0].getX() - tempX;
    tempH = lowerArc.getMaxY() - lowerEllipse.getCenterY();
    Area part = new Area( bottom );
    Rectangle2D middle = new Rectangle2D.Double( upperEllipse.getMinX(),
                                                 upperEllipse.getCenterY(),
                                                 upperEllipse.getWidth(),
                                                 cylinderHeight );
    part.add( new Area( middle ) );
    //subtract the inner bounds
    part.subtract( new Area( upperEllipse ) ); //remove divider
    part.intersect( new Area( new Rectangle2D.Double( tempX, tempY, tempW, tempH ) ) );
    // Paint items: every piece get own color
    Point2D r1 = ellipse.getStartPoint();
    Point2D r2 = ellipse.getEndPoint();

    //start paint
    //paint back
    drawSection( g2, part, key, Face.Back, r1, r2 );
    //outline side top=>down (at the bottom edge of the upper ellipse)
    if( outlined )
    {
      g2.setPaint( o );
      g2.setStroke( s );
      if( !item.isFromDivider() )
      {
        g2.draw( new Line2D.Double( outerPoints[0], outerPoints[3] ) );
      }
      if( !item.isToDivider() )
      {
        g2.draw( new Line2D.Double( innerPoints[0], innerPoints[3] ) );
      }
      // Exact comparisons are used: only pieces cut at exactly 180 or 360 get the vertical
      // silhouette edge at the doughnut's far left or right.
      if( item.getFrom() == 180.0 )
      {
        g2.draw( new Line2D.Double( upperEllipse.getMinX(),
                                    upperEllipse.getCenterY(),
                                    upperEllipse.getMinX(),
                                    upperEllipse.getCenterY()
                                    + cylinderHeight ) );
      }
      if( item.getTo() == 360.0 )
      {
        g2.draw( new Line2D.Double( upperEllipse.getMaxX(),
                                    upperEllipse.getCenterY(),
                                    upperEllipse.getMaxX(),
                                    upperEllipse.getCenterY()
                                    + cylinderHeight ) );
      }
      g2.setStroke( oldStroke );
    }
    //paint middle under the top
    drawSection( g2, top_areaTemp, key, Face.Bottom, r1, r2 );
    if( outlined )
    {
      g2.setPaint( o );
      g2.setStroke( s );
      if( !item.isFromDivider() )
      {
        g2.draw( new Line2D.Double( outerPoints[3], outerPoints[2] ) );
      }
      if( !item.isToDivider() )
      {
        g2.draw( new Line2D.Double( innerPoints[3], innerPoints[2] ) );
      }
      Arc2D partArc = new Arc2D.Double( Arc2D.OPEN );
      Rectangle2D bounds2 = upperEllipse.getFrame(); //faster than getBounds2D
      partArc.setFrame( new Rectangle2D.Double(
        bounds2.getX(), bounds2.getY() + cylinderHeight,
        bounds2.getWidth(), bounds2.getHeight() ) );
      partArc.setAngles( outerPoints[3], innerPoints[3] );
      g2.draw( partArc );
      g2.setStroke( oldStroke );
    }
    //now paint right and left part (vertical)
    if( item.isLeft() )
    {
      if( !item.isFromDivider() )
      {
        drawSection( g2, fromShape, key, Face.Left, null, null );
      }
      if( !item.isToDivider() )
      {
        drawSection( g2, toShape, key, Face.Right, null, null );
      }
    }
    else
    //isRight
    {
      //do not change the order, because the first side may
      // paint over the second side
      if( !item.isToDivider() )
      {
        drawSection( g2, toShape, key, Face.Right, null, null );
      }
      if( !item.isFromDivider() )
      {
        drawSection( g2, fromShape, key, Face.Left, null, null );
      }
    }
    // paint under part
    drawSection( g2, down_area, key, Face.Front, r1, r2 );
    if( outlined )
    {
      g2.setPaint( o );
      g2.setStroke( s );
      if( !item.isFromDivider() )
      {
        g2.draw( new Line2D.Double( outerPoints[1], outerPoints[2] ) );
      }
      if( !item.isToDivider() )
      {
        g2.draw( new Line2D.Double( innerPoints[1], innerPoints[2] ) );
      }
      Arc2D partArc = new Arc2D.Double( Arc2D.OPEN );
      Rectangle2D bounds2 = lowerArc.getFrame(); //faster than getBounds2D
      partArc.setFrame( bounds2 );
      partArc.setAngles( outerPoints[2], innerPoints[2] );
      g2.draw( partArc );
      if( item.getFrom() == 180.0 )
      {
        g2.draw( new Line2D.Double( lowerEllipse.getMinX(),
                                    lowerEllipse.getCenterY(),
                                    lowerEllipse.getMinX(),
                                    lowerEllipse.getCenterY()
                                    + cylinderHeight ) );
      }
      if( item.getTo() == 360.0 )
      {
        g2.draw( new Line2D.Double( lowerEllipse.getMaxX(),
                                    lowerEllipse.getCenterY(),
                                    lowerEllipse.getMaxX(),
                                    lowerEllipse.getCenterY()
                                    + cylinderHeight ) );
      }
      g2.setStroke( oldStroke );
    }
    //now paint fix parts
    if( item.isToDivider() || item.isFromDivider() )
    {
      // use polling angles
      DoughnutItem parent = item.getParent();
      // The "vertically" argument is true here, unlike the rest of this method, so index [2] is
      // the outer point.
      Point2D[] parentFromPoints = getPoints( parent.getFrom(), true, lowerEllipse,
                                              upperEllipse, lowerArc, upperArc );
      Point2D[] parentToPoints = getPoints( parent.getTo(), true, lowerEllipse,
                                            upperEllipse, lowerArc, upperArc );
      r1 = parentFromPoints[2];
      r2 = parentToPoints[2];
    }
    drawSection( g2, top_area, key, Face.Top, r1, r2 );
    if( outlined )
    {
      g2.setPaint( o );
      g2.setStroke( s );
      Arc2D partArc = new Arc2D.Double( Arc2D.OPEN );
      partArc.setFrame( upperEllipse.getFrame() );
      partArc.setAngles( outerPoints[0], innerPoints[0] );
      Arc2D partArcTop = new Arc2D.Double( Arc2D.OPEN );
      partArcTop.setFrame( lowerEllipse.getFrame() );
      partArcTop.setAngles( outerPoints[1], innerPoints[1] );
      g2.draw( partArc );
      g2.draw( partArcTop );
      if( !item.isFromDivider() )
      {
        g2.draw( new Line2D.Double( outerPoints[0], outerPoints[1] ) );
      }
      if( !item.isToDivider() )
      {
        g2.draw( new Line2D.Double( innerPoints[0], innerPoints[1] ) );
      }
      g2.setStroke( oldStroke );
    }
    if( translate != null )
    {
      g2.translate( -translate.getX(), -translate.getY() );
    }
  }

  /**
   * Draws the total value (if visible) and the labels. The labels are split
   * into a left and a right group and will be distributed on the height of
   * the plot area, not of the doughnut.
   *
   * @param items List with DoughnutItem whose getKey returns the label names
   * @param total Total Value of plot.
   * @param g2 Java 2 Graphics
   * @param ls The outer ellipse
   * @param us The inner ellipse
   * @param la LowerArc
   * @param ua UpperArc
   * @param plotArea The plotArea of the plot.
   */
  protected void drawLabels( ArrayList items, double total, Graphics2D g2, Ellipse2D.Double ls,
                             Ellipse2D.Double us, Arc2D la, Arc2D ua, Rectangle2D plotArea )
  {
    // draw value
    g2.setPaint( getLabelPaint() );
    if( isTotalValueVisible() )
    {
      g2.setFont( getLabelFont().deriveFont( Font.BOLD, 16 ) );
      String st = String.valueOf( total );
      int stringWidth = SwingUtilities.computeStringWidth( g2.getFontMetrics(), st );
      g2.drawString( st, (int) ( us.getCenterX() - stringWidth / 2.0 ),
                     (int) ( us.getCenterY() + g2.getFontMetrics().getHeight() / 2.0 ) );
    }
    // all following items are labels
    if( getLabelGenerator() == null )
    {
      return;
    }
    g2.setFont( getLabelFont() );
    // maxW is computed but never used; the text block width is recomputed in drawLeftRightLabels.
    float maxW = (float) ( getMaximumLabelWidth() * plotArea.getWidth() );
    DoughnutItem item;
    DefaultKeyedValues left = new DefaultKeyedValues(), right = new DefaultKeyedValues();
    for( int i = 0; i < items.size(); i++ )
    {
      item = (DoughnutItem) items.get( i );
      if( item.isLeft() )
      {
        // The label angle passed on is the median in degrees; drawLeftRightLabels converts it to
        // radians.
        left.addValue( item.getKey(), new Double( item.getMedian() ) );
      }
      else
      {
        right.addValue( item.getKey(), new Double( item.getMedian() ) );
      }
    }
    drawLeftRightLabels( true, left, maxW, total, g2, ls, la, plotArea );
    drawLeftRightLabels( false, right, maxW, total, g2, ls, la, plotArea );
  }

  /**
   * Draws the left and the right labels.
   */
  protected void drawLeftRightLabels( boolean left, KeyedValues keys, float maxW, double total,
                                      Graphics2D g2, Ellipse2D.Double ud, Arc2D la, Rectangle2D plotArea )
  {
    PieLabelDistributor distributor = new PieLabelDistributor( keys.getItemCount() );
    for( int i = 0; i < keys.getItemCount(); i++ )
    {
      Comparable key = keys.getKey( i );
      double mid = Math.toRadians( keys.getValue( i ).doubleValue() );
      double mh = plotArea.getWidth() * getLabelGap();
      double r = ud.getHeight() / 2.0;
      String label = getLabelGenerator().generateSectionLabel( getDataset(), keys.getKey( i ) );
      PieLabelRecord record;
      if( label != null )
      {
        TextBlock block = TextUtilities
          .createTextBlock( label, getLabelFont(), getLabelPaint(),
                            (float) ( getMaximumLabelWidth() * plotArea.getWidth() ),
                            new G2TextMeasurer( g2 ) );
        TextBox tb = new TextBox( block );
        tb.setBackgroundPaint( getLabelBackgroundPaint() );
        tb.setOutlinePaint( getLabelOutlinePaint() );
        tb.setOutlineStroke( getLabelOutlineStroke() );
        tb.setShadowPaint( getLabelShadowPaint() );
        double y = ud.getCenterY() - Math.sin( mid ) * r;
        double ty = tb.getHeight( g2 );
        // The gap grows toward the side's outer edge. On the right, a median of 0 gives the full
        // mh, and a median of 90 gives mh/2.
        double labelGap = mh / 2.0 + mh / 2.0 * ( left ? -Math.cos( mid ) : Math.cos( mid ) );

        record = new PieLabelRecord( key, mid, y, tb, ty, labelGap, 0 );
        distributor.addPieLabelRecord( record );
      }
    }

    // Labels are spread over the plot height minus half the interior gap at the top and bottom,
    // not over the doughnut's height.
    double max = plotArea.getMinY() + plotArea.getHeight() * getInteriorGap() / 2.0;
    double min = plotArea.getMaxY() - plotArea.getHeight()
      * getInteriorGap() / 2.0;
    distributor.distributeLabels( max, min - max );
    // draw labels
    for( int i = 0; i < distributor.getItemCount(); i++ )
    {
      PieLabelRecord record = distributor.getPieLabelRecord( i );
      double edgeX = left ? ud.getMinX() : ud.getMaxX();
      double anchorX = edgeX + ( left ? -record.getGap() : record.getGap() );
      double anchorY = record.getAllocatedY();
      if( getLabelLinksVisible() )
      {
        double theta = record.getAngle();
        double x = ud.getCenterX() + Math.cos( theta ) * ud.getWidth() / 2.0;
        double y = ud.getCenterY() - Math.sin( theta ) * ud.getHeight() / 2.0;
        // TODO use colored links
        g2.setPaint( getLabelLinkPaint() );
        g2.setStroke( getLabelLinkStroke() );
        // The link runs horizontally from the edge point on the ellipse to the ellipse edge, then
        // to the label anchor.
        g2.draw( new Line2D.Double( edgeX, y, x, y ) );
        g2.draw( new Line2D.Double( edgeX, y, anchorX, anchorY ) );
      }
      record.getLabel().draw( g2, (float) anchorX, (float) anchorY,
                              left ? RectangleAnchor.RIGHT : RectangleAnchor.LEFT );
    }
  }

  /**
   * Curve point of the given rectangularShape by a angle.
   *
   * @param rectangularShape to find a point on the curve
   * @param angle of displacement measured in degrees.
   * @return point on the curve.
   */
  Point2D getPoint2D( RectangularShape rectangularShape, double angle )
  {
    Rectangle2D boun = rectangularShape.getBounds2D();
    // angle in radians
    angle = Math.toRadians( angle );
    // Screen y is inverted, so 90 degrees lands at the top center of the bounds.
    final double x = boun.getCenterX() + Math.cos( angle ) * .5 * boun.getWidth();
    final double y = boun.getCenterY() - Math.sin( angle ) * .5 * boun.getHeight();
    return new Point2D.Double( x, y );
  }

  /**
   * Return for the given point on a circle the point of the given ellipse with
   * the same center (the origin) as the circle. The point on the ellipse is the
   * intersection of the ellipse and the half-line which crosses the center of
   * the circle and the given circle's point.
   *
   * @param circle
   * @param ellipse
   * @param circle2d point of the circle.
   * @return point on the curve.
   */
  Point2D getPoint2D( Ellipse2D.Double circle, Ellipse2D.Double ellipse, Point2D circle2d )
  {
    double x = circle2d.getX();
    double y = circle2d.getY();
    // use always positive sign for the y (=> atan2( +|y|, x ))
    double angleToDegree = Math.toDegrees( Math.atan2( Math.abs( y ), x ) );
    final double a = ellipse.getWidth() / 2.0;
    final double b = ellipse.getHeight() / 2.0;
    if( angleToDegree == 90.0 )
    {
      return new Point2D.Double( 0.0, -b );
    }
    else if( angleToDegree == -90.0 )
    {
      return new Point2D.Double( 0.0, b );
    }
    else
    {// compute via ellipse formula y^2 / (1-x^2/a^2) = b^2
      final double tan = Math.tan( Math.toRadians( angleToDegree ) );
      // The ray y = x*tan meets the ellipse where x = a / sqrt(1 + a^2 tan^2 / b^2). For a circle
      // (a = b) this reduces to a*cos.
      final double xE = a / Math.sqrt( 1 + a * a * ( tan * tan ) / ( b * b ) );
      final double yE = xE * tan;
      return new Point2D.Double( x < 0 ? -xE : xE, y < 0 ? -Math.abs( yE ) : Math.abs( yE ) );
    }
  }

  /**
   * Creates an Array with the points on the Ellipses.
   * <p>
   * @param angleA polling angle of point on the outer ellipse
   * @param vertically true for a vertically way
   * @param ls The outer ellipse
   * @param us The inner ellipse
   * @param ltmp LowerArc
   * @param utmp UpperArc
   * @return Array with 4 points: if vertically [0] inner point moved down by the
   * cylinder [1] inner point [2] outer point [3] outer point moved down by the
   * cylinder, otherwise [0] inner point [1] outer point [2] outer point moved down
   * [3] inner point moved down
   */
  Point2D[] getPoints( double angleA, boolean vertically, Ellipse2D.Double ls,
                       Ellipse2D.Double us, Arc2D ltmp, Arc2D utmp )
  {
    Point2D[] points = new Point2D.Double[4];
    Point2D p0, p1, p2, p3;
    //point on the outer ellipse and the matching point on the inner ellipse
      p2 = getPoint2D( ls, angleA );
      p1 = getPoint2D( ls, us, p2 );
      // The cylinder depth is taken from the inner ellipse and utmp, so it must match the same
      // offset used for ltmp.
      double cH = utmp.getMinY() - us.getMinY();
    if( vertically )
    {
        p0 = new Point2D.Double( p1.getX(), p1.getY() + cH );
        p3 = new Point2D.Double( p2.getX(), p2.getY() + cH );
      points[0] = p0;
      points[1] = p1;
      points[2] = p2;
      points[3] = p3;
    }
    else
    {
        p3 = new Point2D.Double( p2.getX(), p2.getY() + cH );
        p0 = new Point2D.Double( p1.getX(), p1.getY() + cH );
      points[0] = p1;
      points[1] = p2;
      points[2] = p3;
      points[3] = p0;
    }
    return points;
  }

  /**
   * Draw a section of the pie with the painter of this plot.
   *
   * @param g2 The graphics device.
   * @param section The section shape.
   * @param key The section key.
   * @param face
   */
  private void drawSection( Graphics2D g2, Shape section, Comparable key, Face face,
                            Point2D upArcP1, Point2D upArcP2 )
  {
    // Every face is drawn through the replaceable painter, and the two points give the gradient
    // direction for curved faces.
    getPainter().paintSection( g2, this, key, section, face, upArcP1, upArcP2 );
  }

  /**
   * Returns the current painter instance.
   *
   * @return The painter (never <code>null</code>).
   * @see #setPainter(StandardDoughnutPainter)
   */
  public StandardDoughnutPainter getPainter()
  {
    return painter;
  }

  /**
   * Sets the painter for the plot.
   *
   * @param painter The new painter (<code>null</code> not permitted).
   *
   * @see #getPainter()
   */
  public void setPainter( StandardDoughnutPainter painter )
  {
    // A null painter is rejected, so getPainter never returns null.
    if( painter == null )
    {
      throw new IllegalArgumentException( "Parameter 'painter' is null" );
    }
    this.painter = painter;
  }

  /**
   * This inner class is a help class for 3D doughnut plot. This class defines
   * methods which identify the part of the doughnut on which the item is
   * situated.
   */
  static class DoughnutItem implements Comparable
  {

    /*
     * UP: the item lies in the upper half (0 to 180 degree),
     * DOWN: the item lies in the lower half (180 to 360 degree)
     */
    private static final int UNKNOWN = 0,
      UP = 1,
      DOWN = 2,
      DIVIDER_NONE = 0,
      DIVIDER_FROM = 1,
      DIVIDER_TO = 2,
      DIVIDER_BOTH = 3;

    private double from, to;
    private Comparable key;
    private DoughnutItem parent;
    private int state = 0;
    private int divider = 0;

    /**
     * An item without parent and with an unknown state.
     * <p>
     * @param from starting angle of this item
     * @param to ending angle of this item
     * @param key the key of this item
     */
    DoughnutItem( double from, double to, Comparable key )
    {
      this( from, to, 0, null, key );
    }

    DoughnutItem( double from, double to, int state,
                  DoughnutItem parent, Comparable key )
    {
      // The constructor accepts angles up to 720 because createItemList adds the start angle to a
      // range of 0..360, which can push "to" past 360. The message states the range that holds
      // after the item is split. Only a "from" that is negative, a "to" above 720, or a range
      // where "to" is not greater than "from" is rejected.
      if( from < 0 || to > 720 || to <= from )
      {
        throw new IllegalArgumentException(
          "not meet requirements: 0.0 <= from < to <= 360.0 !" );
      }
      if( state < 0 || state > 2 )
      {
        throw new IllegalArgumentException(
          "illegal state " + state + " !" );
      }
      if( null == key )
      {
        throw new IllegalArgumentException( "The item key is null" );
      }
      // simple value interval
      if( from >= 360 )
      {
        from -= 360;
        to -= 360;
      }
      this.from = from;
      this.to = to;
      this.state = state;
      this.parent = parent;
      this.key = key;
    }

    /**
     * Returns the starting angle of the item.
     * <p>
     * @return the starting angle
     */
    public double getFrom()
    {
      return from;
    }

    /**
     * Returns the ending angle of the item.
     * <p>
     * @return the ending angle
     */
    public double getTo()
    {
      return to;
    }

    /**
     * Returns true if the items is on the upper part from angle 0 to 180
     * degree of the doughnut.
     */
    public boolean isUp()
    {
      return state == UP;
    }

    /**
     * Returns true if the item is on the lower part from angle 180 to 360
     * degree of the doughnut.
     * <p>
     * @return The state of the item whether it is down or not
     */
    public boolean isDown()
    {
      return state == DOWN;
    }

    /**
     * Returns the key of the item
     * <p>
     * @return key
     */
    public Comparable getKey()
    {
      return key;
    }

    /**
     * Determines the middle angle of this item.
     * <p>
     * @return The average of from and to.
     */
    public double getMedian()
    {
      // "to" can exceed 360, so the average is brought back into [0,360). For example 300..420 has
      // a median of 360, which becomes 0.
      double m = ( getTo() + getFrom() ) / 2;
      if( m >= 360 )
      {
        m -= 360;
      }
      return m;
    }

    /**
     * Returns true if the midangle of this item is between 90 and 270.
     * <p>
     * @return true if the item is in the left part of the doughnut.
     */
    public boolean isLeft()
    {
      double m = getMedian();
      // A median of exactly 90 or 270 counts as right, because both bounds are exclusive.
      return 90 < m && m < 270;
    }

    /**
     * Returns true if the midangle of this item is between 0 and 90 or between
     * 360 and 270 .
     * <p>
     * @return true again if the item is in the right part of the doughnut.
     */
    public boolean isRight()
    {
      return !isLeft();
    }

    /**
     * Gets the parent DoughnutItem. It is the item which has generated this item by
     * a split up.
     * <p>
     * @return the parent of this item
     */
    public DoughnutItem getParent()
    {
      return parent;
    }

    /**
     * Add a divider state to the item.
     *
     * @param divider
     */
    public void setDivider( int divider )
    {
      // Setting FROM while TO is already set, or the other way round, merges the two into BOTH.
      // Once BOTH is set it is never downgraded. Any other value simply replaces the current one,
      // including NONE.
      if( divider < 0 || divider > DIVIDER_BOTH )
      {
        throw new IllegalArgumentException( "illegal divider " + divider + " !" );
      }
      if( this.divider == DIVIDER_BOTH )
      {
        // nothing
      }
      else if( divider == DIVIDER_FROM && this.divider == DIVIDER_TO )
      {
        this.divider = DIVIDER_BOTH;
      }
      else if( divider == DIVIDER_TO && this.divider == DIVIDER_FROM )
      {
        this.divider = DIVIDER_BOTH;
      }
      else
      {
        this.divider = divider;
      }
    }

    /**
     * Determines if the start of this item is a divide point created by
     * splitting up the parent item.
     */
    public boolean isFromDivider()
    {
      return ( divider == DIVIDER_FROM || divider == DIVIDER_BOTH );
    }

    /**
     * Determines if the end of this item is a divide point created by
     * splitting up the parent item.
     * @see #isFromDivider
     */
    public boolean isToDivider()
    {
      return ( divider == DIVIDER_TO || divider == DIVIDER_BOTH );
    }

    /**
     * Compares this Object with the specified Object for
     * order. Returns a negative integer, zero, or a positive
     * integer as this Object is less than, equal to, or
     * greater than the specified Object. 
     */
    @Override
    public int compareTo( Object o1 )
    {
      // The sort key is the angular distance from the back of the doughnut: 90 degrees for upper
      // items and 180/360 for lower items. Pieces closer to the back sort first and are painted
      // first, so nearer pieces cover them. Comparing an UP item with a DOWN item is not
      // meaningful, because each half uses its own formula.
      DoughnutItem i = (DoughnutItem) o1;
      double a, b;
      // For upper items the distance from 90 uses whichever edge is nearer to 90. For example
      // 30..60 gives a = 30 and 100..150 gives a = 10.
      if( isUp() )
      {
        // upper half
        if( to <= 90 )
        {
          // right part
          a = 90 - to;
        }
        else
        {
          // left part
          a = from - 90;
        }
        if( i.getTo() <= 90 )
        {
          // right part
          b = 90 - i.getTo();
        }
        else
        {
          // left part
          b = i.getFrom() - 90;
        }
      }
      else
      {
        // lower half
        if( to <= 270 )
        {
          // left part
          a = from - 180;
        }
        else
        {
          // right part
          a = 360 - to;
        }
        // A lower item can straddle 270. Taking the larger of the two distances orders it by its
        // end that lies farthest from the sides.
        a = Math.max( a, ( from <= 270 ? from - 180 : 360 - to ) );
        
        if( i.getTo() <= 270 )
        {
          // left part
          b = i.getFrom() - 180;
        }
        else
        {
          // right part
          b = 360 - i.getTo();
        }
        b = Math.max( b, ( i.from <= 270 ? i.from - 180 : 360 - i.to ) );
      }
      return Double.compare( a, b );
    }

    /**
     * Divides the given item into items lying either in the "up" part (having
     * only values positive and smaller than 180 degree
     * [0-180]) or in the "down" part.
     *
     * @param one the item to divide
     * @return the list of the divided items
     */
    public static ArrayList<DoughnutItem> getUpDownItems( DoughnutItem one )
    {
      ArrayList<DoughnutItem> all = new ArrayList<DoughnutItem>( 1 );
      Comparable key = one.getKey();
      double f = one.getFrom();
      double t = one.getTo();
      DoughnutItem divId;
      DoughnutItem di, di1, di2;
      // Splits one item at 180 and 360 so that every piece lies wholly in the upper half [0,180]
      // or the lower half [180,360]. For example 150..400 becomes UP 150..180, DOWN 180..360 and
      // UP 0..40. Each cut end is marked as a divider so that no side wall or outline is drawn
      // there.
      if( f < 180 )
      {
        // all lower angles belong to the up piece => IN
        if( t <= 180 )
        {
          // all higher angles belong to the up piece => IN
          di1 = new DoughnutItem( f, t, UP, one, key );
          all.add( di1 );
        }
        else
        {
          // some higher angles belong to the under piece => OUT, OUT
          // first piece up to 180
          di1 = new DoughnutItem( f, 180, UP, one, key );
          di1.setDivider( DIVIDER_TO );
          all.add( di1 );
          if( t <= 360 )
          {
            // second piece provide the divider (value 180)
            di2 = new DoughnutItem( 180, t, DOWN, one, key );
            di2.setDivider( DIVIDER_FROM );
            all.add( di2 );
          }
          else
          // > 360
          {
            // second piece
            di2 = new DoughnutItem( 180, 360, DOWN, one, key );
            // This middle piece is cut at both ends, at 180 and at 360, so it gets DIVIDER_BOTH.
            di2.setDivider( DIVIDER_BOTH );
            // third piece provide the divider (value 0)
            divId = new DoughnutItem( 0, t - 360, UP, one, key );
            divId.setDivider( DIVIDER_FROM );
            all.add( di2 );
            all.add( divId );
          }
        }
      }
      else
      // higher angles belong to the under piece => IN
      {
        if( t <= 360 )
        {
          // If no angle belong to the up piece
          all.add( new DoughnutItem( f, t, DOWN, one, key ) );
        }
        else
        {
          // If some higher angles belong to the up piece => OUT, OUT
          // first piece provide the divider (value 360)
          di1 = new DoughnutItem( f, 360, DOWN, one, key );
          di1.setDivider( DIVIDER_TO );
          all.add( di1 );
          // A "to" of 540 or less means the wrapped part ends at or before 180 and stays in the
          // upper half. For example 300..500 becomes DOWN 300..360 and UP 0..140.
          if( t <= 540 )//under 180 value
          {
            // any angle belong to the up piece => IN
            divId = new DoughnutItem( 0, t - 360, UP, one, key );
            divId.setDivider( DIVIDER_FROM );
            all.add( divId );
          }
          else // if all angles are over 180
          {
            // > 540
            // second piece
            divId = new DoughnutItem( 0, 180, UP, one, key );
            divId.setDivider( DIVIDER_BOTH );
            // third piece provide the divider (value 180)
            di = new DoughnutItem( 180, t - 360, DOWN, one, key );
            // Beyond 540 the wrapped part reaches back into the lower half again. For example
            // 200..600 becomes DOWN 200..360, UP 0..180 and DOWN 180..240.
            di.setDivider( DIVIDER_FROM );
            all.add( divId );
            all.add( di );
          }
        }
      }
      return all;
    }
  }
}
