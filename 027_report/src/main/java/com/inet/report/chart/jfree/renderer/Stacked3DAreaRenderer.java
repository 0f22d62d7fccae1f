/*
 * Draws a stacked area chart for JFreeChart with a 3D look, where every shape on the front plane
 * gets a copy moved right by xOffset and up by yOffset. drawItem handles one dataset cell per call
 * and draws the part of a band between the previous column and the current one. In pass 0 it
 * collects front bands, dividing lines, top faces and side faces in instance fields, then paints
 * all of them at one final cell. In pass 1 it draws item labels. Values past the axis bounds are
 * cut with slanted strips from setClipToValue, and the private helpers read those strips' corners
 * back through clipArea, clipMinX and clipMaxX.
 */
package com.inet.report.chart.jfree.renderer;

import org.jfree.chart.Effect3D;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.chart.renderer.category.StackedAreaRenderer;
import org.jfree.data.DataUtilities;
import org.jfree.data.category.CategoryDataset;
import com.inet.report.chart.jfree.data.ReportCategoryDataset;
import com.inet.report.list.ObjectList;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

import org.jfree.text.TextUtilities;
import org.jfree.ui.LengthAdjustmentType;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.RectangleEdge;

/**
 * Effect3D is satisfied by getXOffset and getYOffset, and the same two values shift every face,
 * wall, gridline and marker drawn here. Drawing state lives in instance fields that are shared
 * between calls, so one instance must not draw two charts at the same time.
 */
public final class Stacked3DAreaRenderer extends StackedAreaRenderer
    implements
      Effect3D,
      Serializable
{
  /**
   * Light grey used for the left and bottom walls, and for the cover painted over the lower-bound
   * strip on an inverted axis; wallPaint starts with this value.
   */
  public static final Paint DEFAULT_WALL_PAINT = new Color( 221, 221, 221 );

  /**
   * Horizontal depth in Java2D units: every face lies this far to the right of the front edge it
   * belongs to. drawBackground and drawOutline use its absolute value.
   */
  private double xOffset = 12.0D;

  /**
   * Vertical depth in Java2D units: faces rise this far above their front edge, so with the
   * defaults a shifted point is (x + 12, y - 8).
   */
  private double yOffset = 8.0D;

  /**
   * Paint for the walls. It is transient, so default serialization leaves it out.
   */
  private transient Paint wallPaint = ( DEFAULT_WALL_PAINT );

  /**
   * Copy of the percentage flag given to the constructor. When it is set, each value is divided by
   * the result of DataUtilities.calculateColumnStackedPercentageTotal for its column before
   * stacking.
   */
  private boolean percentStacked;

  /**
   * Polygon of the most recent front band or face. Pass 0 sets it to the band outline just before
   * the band is added to rowAreas, and several clipping branches intersect strips against it.
   */
  private GeneralPath itemPath = null;

  /**
   * Front outline of the current band (the tops and bases at both columns), used as the shape that
   * clip strips are intersected with. The side-face code sets it to null, and isNearFirstEdge then
   * uses its own polygon instead.
   */
  private GeneralPath itemOutlinePath = null;

  /**
   * Axis inversion flag. Like the bounds below, it is cached by initialize on the first drawItem
   * call of a draw, and drawRangeMarker also writes it.
   */
  private boolean rangeInverted = false;

  /**
   * Upper and lower axis bounds in data units. drawItem compares stacked totals against them to
   * decide which parts to cut away.
   */
  private double upperBound = 0.0;

  private double lowerBound = 0.0;

  /**
   * Java2D positions of the two bounds on the front plane. drawItem recomputes them for every cell
   * from upperBound and lowerBound, because plotArea is rebuilt on each call.
   */
  private double upperBoundY = 0.0;

  private double lowerBoundY = 0.0;

  /**
   * Collects every path that createOverflowPath returns.
   */
  private GeneralPath shadowPath = null;

  /**
   * Side faces queued for painting at the flush. itemIndices holds the matching row at the same
   * list position, so both lists must always grow together.
   */
  private ObjectList itemAreas = null;

  private ObjectList itemIndices = null;

  /**
   * Union of all front bands for each row, filled in that row's paint at the flush. initialize
   * sizes it to getRowCount().
   */
  private Area[] rowAreas = null;

  /**
   * Dividing lines between each series and the one below it, stored per row and drawn with the
   * row's outline paint at the flush.
   */
  private GeneralPath[] rowPaths = null;

  /**
   * Top faces lying on the upper-bound plane where the top series leaves the visible range. They
   * are filled at the flush in a darker shade of the top series' paint.
   */
  private GeneralPath rangeShadowPath = null;

  /**
   * Small corner triangles at the bounds, collected by the overflow branches.
   */
  private GeneralPath domainShadowPath = null;

  /**
   * End points of the dividing line between the current band and the one below it, in Java2D
   * coordinates, set in pass 0 for the current cell.
   */
  private float segmentX1 = 0F;

  private float segmentY1 = 0F;

  private float segmentX2 = 0F;

  private float segmentY2 = 0F;

  /**
   * Outline along the top of the highest series, plus the lines at both ends of it, drawn last at
   * the flush. It is recreated when the top row reaches column 1 (vertical) or the last column
   * (horizontal).
   */
  private GeneralPath gridlinePath = null;

  /**
   * False until initialize has run for the current chart draw; initialise sets it back to false.
   */
  private boolean initialized = false;

  /**
   * Scratch area set by setClipToValue and usually intersected at once with a band shape; the
   * helper methods read its first four corner points. Every setClipToValue call replaces it, so a
   * result must be read before the next call.
   */
  private Area clipArea = null;

  /**
   * Like clipArea, but built by setBaseClipToValue, whose strip has a vertical left edge in
   * vertical charts.
   */
  private Area baseClipArea = null;

  /**
   * Results of updateSegmentBounds. In vertical charts they are the x positions where a band edge
   * meets a clip strip; in horizontal charts they hold the smallest and largest y at the strip
   * instead.
   */
  private float clipMinX = 0F;

  private float clipMaxX = 0F;

  /**
   * Creates a renderer with plain stacking rather than percentage stacking.
   */
  public Stacked3DAreaRenderer()
  {
    this( false );
    initialized = false;
  }

  /**
   * percent is passed to the superclass and also kept in percentStacked, which is the flag the
   * stacking code in this class reads.
   */
  public Stacked3DAreaRenderer( boolean percent )
  {
    super( percent );
    percentStacked = percent;
    initialized = false;
  }

  /**
   * Drops the cached axis bounds and row buffers, so each chart draw builds them again.
   */
  public CategoryItemRendererState initialise( Graphics2D g2, Rectangle2D dataArea, CategoryPlot plot,
                                               int rendererIndex, PlotRenderingInfo info )
  {
    // Because the next drawItem call then runs initialize again, a changed row count or axis range
    // between two draws is picked up.
    initialized = false;
    return super.initialise( g2, dataArea, plot, rendererIndex, info );
  }

  /**
   * Reads the range axis state, then allocates one empty Area and one empty path per row plus
   * fresh shared paths and lists. It must run before any drawItem code touches those fields, which
   * the initialized check at the top of drawItem ensures.
   */
  private void initialize( ValueAxis rangeAxis )
  {
    rangeInverted = rangeAxis.isInverted();
    upperBound = rangeAxis.getUpperBound();
    lowerBound = rangeAxis.getLowerBound();

    // One buffer per series; a dataset with zero rows gives empty arrays.
    rowAreas = new Area[getRowCount()];
    rowPaths = new GeneralPath[getRowCount()];
    for( int row = 0; row < getRowCount(); row++ )
    {
      rowAreas[row] = new Area();
      rowPaths[row] = new GeneralPath();
    }
    gridlinePath = new GeneralPath();
    shadowPath = new GeneralPath();
    itemAreas = new ObjectList();
    itemIndices = new ObjectList();
    rangeShadowPath = new GeneralPath();
    domainShadowPath = new GeneralPath();
    initialized = true;
  }

  /**
   * Sums the values of the rows below row in column, which gives the base of this row's band; null
   * values add nothing. For values 2, 3 and 5 in rows 0 to 2, row 2 gets 5 and row 0 gets 0. In
   * percentage mode each value is divided by the column's total-helper result before it is added.
   */
  protected final double getPreviousHeight( CategoryDataset dataset, int row,
                                            int column )
  {
    double result = 0.0;
    double total = 0.0D;
    if( this.percentStacked )
    {
      // The divisor is the same for every row of the column, so it is read once before the loop.
      total = DataUtilities.calculateColumnStackedPercentageTotal( dataset,
                                                                   column );
    }
    for( int i = 0; i < row; i++ )
    {
      Number n = dataset.getValue( i, column );
      if( n != null )
      {
        double v = n.doubleValue();
        if( this.percentStacked )
        {
          v /= total;
        }
        result += v;
      }
    }
    return result;
  }

  /**
   * Draws cell (row, column) as the part of band row that runs from column - 1 to column, so
   * column 0 only ever draws labels. prevVal and plainVal are the band's base and top at this
   * column; prevTotal and prevPlainVal are the same at the previous column. The flush happens at
   * the top row's last column in vertical charts and at its column 1 in horizontal charts.
   */
  public final void drawItem( Graphics2D g2,
                              CategoryItemRendererState state,
                              Rectangle2D dataArea,
                              CategoryPlot plot,
                              CategoryAxis domainAxis,
                              ValueAxis rangeAxis,
                              CategoryDataset dataset,
                              int row,
                              int column,
                              int pass )
  {
    // Lazy set-up on the first cell of each draw, once initialise has cleared the flag.
    if( !initialized )
    {
      initialize( rangeAxis );
    }

    PlotOrientation orientation = plot.getOrientation();
    // The front plane: the data area minus the depth offsets at the right and at the top. For a
    // data area at (0, 0) sized 400 by 300 with the default offsets, it is (0, 8) sized 388 by
    // 292. Every value-to-Java2D conversion below uses it.
    Rectangle2D.Double plotArea = new Rectangle2D.Double(
        dataArea.getX(),
        dataArea.getY() + this.getYOffset(),
        dataArea.getWidth() - this.getXOffset(),
        dataArea.getHeight() - this.getYOffset() );

    Number dataValue = dataset.getValue( row, column );
    // A missing value stacks as zero, so the band keeps its shape across gaps.
    if( dataValue == null )
    {
      dataValue = new Double( 0.0 );
    }
    double value = dataValue.doubleValue();
    if( this.percentStacked )
    {
      value /= DataUtilities.calculateColumnStackedPercentageTotal( dataset,
                                                                    column );
    }
    // Java2D centre of this column's category on the front plane; it is an x position in vertical
    // charts and a y position in horizontal ones.
    double categoryMiddle = domainAxis.getCategoryMiddle( column,
                                                          getColumnCount(),
                                                          plotArea,
                                                          plot.getDomainAxisEdge() );
    // Worked example: row 0 holds 2 then 4, and row 1 holds 3 then 1. For row 1 at column 1, value
    // is 1, prevVal 4 and plainVal 5. Further down, v is 3, prevTotal 2 and prevPlainVal 5, so the
    // band runs from 2..5 at column 0 to 4..5 at column 1.
    double prevVal = getPreviousHeight( dataset, row, column );
    double plainVal = value + prevVal;
    RectangleEdge edge = plot.getRangeAxisEdge();
    double rangeTranslatedValue = rangeAxis.valueToJava2D( plainVal, plotArea, edge );
    // The bound positions are refreshed for every cell because plotArea is rebuilt on each call;
    // lowerBound and upperBound themselves come from initialize.
    lowerBoundY = rangeAxis.valueToJava2D( lowerBound, plotArea, edge );
    upperBoundY = rangeAxis.valueToJava2D( upperBound, plotArea, edge );

    Paint itemPaint = getItemPaint( row, column );
    g2.setPaint( itemPaint );
    g2.setStroke( getItemStroke( row, column ) );

    // The first column has no left neighbour, so it only gets its label in pass 1; every shape is
    // drawn when its right-hand column is handled.
    if( column == 0 )
    {
      if( pass == 1 )
      {
        if( orientation == PlotOrientation.VERTICAL )
        {
          if( this.isItemLabelVisible( row, column ) )
          {
            // The label is anchored at the category middle and at the top of the band. The last
            // argument tells drawItemLabel that the cell value is negative, and the call ends
            // after the label.
            this.drawItemLabel( g2,
                                plot.getOrientation(),
                                dataset,
                                row,
                                column,
                                categoryMiddle,
                                rangeTranslatedValue,
                                value < 0.0 );
            return;
          }
        }
        else if( orientation == PlotOrientation.HORIZONTAL && this.isItemLabelVisible( row, column ) )
        {
          // Horizontal charts swap the anchor coordinates: the value position is x and the
          // category position is y.
          this.drawItemLabel( g2,
                              plot.getOrientation(),
                              dataset,
                              row,
                              column,
                              rangeTranslatedValue,
                              categoryMiddle,
                              value < 0.0 );
          return;
        }
      }
    }
    else
    {
      // This row's value at the previous column, used for the left end of the band.
      Number yyvalue = dataset.getValue( row, column - 1 );
      if( yyvalue == null )
      {
        yyvalue = new Double( 0.0 );
      }
      if( yyvalue != null )
      {
        double categoryMiddlePrev = domainAxis.getCategoryMiddle( column - 1,
                                                                  getColumnCount(),
                                                                  plotArea,
                                                                  plot.getDomainAxisEdge() );
        double v = yyvalue.doubleValue();
        if( this.percentStacked )
        {
          v /= DataUtilities.calculateColumnStackedPercentageTotal( dataset,
                                                                    column - 1 );
        }
        double prevTotal = getPreviousHeight( dataset, row, column - 1 );
        double prevPlainVal = v + prevTotal;

        // Java2D positions at the left end (yLow for the base, prevY for the top) and the base on
        // the right (yHigh). Together with rangeTranslatedValue they give the four corners of the
        // front band.
        double yLow = rangeAxis.valueToJava2D( prevTotal, plotArea, edge );
        double yHigh = rangeAxis.valueToJava2D( prevVal, plotArea, edge );
        double prevY = rangeAxis.valueToJava2D( prevPlainVal, plotArea, edge );

        if( pass == 0 )
        {
          // Points moved by the depth offsets. In vertical charts a face point moves right by
          // xOffset and up by yOffset. In horizontal charts the value axis runs along x, so the
          // names ending in "Right" add xOffset to a value position and those ending in "Lowered"
          // subtract yOffset from a category position.
          double prevCategoryShifted = categoryMiddlePrev + getXOffset();
          double prevYShifted = prevY - getYOffset();
          double categoryShifted = categoryMiddle + getXOffset();
          double valueShifted = rangeTranslatedValue - getYOffset();
          double prevCategoryLowered = categoryMiddlePrev - getYOffset();
          double prevYRight = prevY + getXOffset();
          double categoryLowered = categoryMiddle - getYOffset();
          double valueRight = rangeTranslatedValue + getXOffset();

          // Decides whether the top series gets its top face. Only the last row, the highest
          // series, has one, and when there is more than one series the face is dropped in some
          // cases where this band and the one below it have opposite signs.
          boolean paintItem = true;
          if( row == getRowCount() - 1 && getRowCount() > 1 )
          {
            double underValue = dataset.getValue( row - 1, column ) == null ? 0.0 : dataset.getValue( row - 1, column ).doubleValue();
            if( orientation == PlotOrientation.VERTICAL )
            {
              // Vertical charts keep the face when the top at the previous column is at least as
              // far from zero as the base there. For example, prevTotal -3 and prevPlainVal -1
              // give 1 < 3, so the face is dropped.
              paintItem = Math.abs( prevPlainVal ) >= Math.abs( prevTotal );
            }
            else if( underValue < 0.0 && value >= 0.0 || underValue >= 0.0 && value < 0.0 )
            {
              paintItem = false;
            }
          }
          // Extra vertical rules. The face is dropped when the series below is positive and this
          // one is not. It is brought back when the top at the previous column is at least the
          // base there (normal axis), or, on an inverted axis with a reversed
          // ReportCategoryDataset, at least this column's base.
          if( row == getRowCount() - 1 && row > 0 && orientation == PlotOrientation.VERTICAL )
          {
            double underValue = dataset.getValue( row - 1, column ) == null ? 0.0 : dataset.getValue( row - 1, column ).doubleValue();
            if( paintItem && underValue > 0.0 && value <= 0.0 )
            {
              paintItem = false;
            }
            if( !paintItem && !rangeAxis.isInverted() && prevPlainVal >= prevTotal )
            {
              paintItem = true;
            }
            if( !paintItem && rangeAxis.isInverted() && dataset instanceof ReportCategoryDataset
                && ( (ReportCategoryDataset)dataset ).isReversed() && prevPlainVal >= prevVal )
            {
              paintItem = true;
            }
          }

          // item becomes the face to fill. The clipping branches below may replace it with a
          // trimmed face or with an empty path, and an empty path fills nothing.
          GeneralPath item = new GeneralPath();
          if( row == getRowCount() - 1 && paintItem )
          {
            if( orientation == PlotOrientation.HORIZONTAL )
            {
              // Top face for a horizontal chart: the top edge of the band plus that edge moved
              // right and up by the depth offsets.
              item.moveTo( (float)prevY, (float)categoryMiddlePrev );
              item.lineTo( (float)rangeTranslatedValue, (float)categoryMiddle );
              item.lineTo( (float)valueRight, (float)categoryLowered );
              item.lineTo( (float)prevYRight, (float)prevCategoryLowered );
              item.closePath();
              itemPath = item;

              // Front outline of the band in horizontal layout, used as the shape that clip strips
              // are cut against.
              itemOutlinePath = new GeneralPath();
              itemOutlinePath.moveTo( (float)prevY, (float)categoryMiddlePrev );
              itemOutlinePath.lineTo( (float)rangeTranslatedValue, (float)categoryMiddle );
              itemOutlinePath.lineTo( (float)yHigh, (float)categoryMiddle );
              itemOutlinePath.lineTo( (float)yLow, (float)categoryMiddlePrev );
              itemOutlinePath.closePath();

              // At most one clipping branch below takes over, because each later test checks
              // clipped first.
              boolean clipped = false;

              // The top crosses the upper bound at one end or both. On an inverted axis, when the
              // top falls from above zero to below zero and past the lower bound, the cut is made
              // at zero instead.
              if( plainVal > upperBound || prevPlainVal > upperBound )
              {
                if( rangeAxis.isInverted() && prevPlainVal > 0.0 && plainVal < 0.0 && plainVal < lowerBound )
                {
                  setClipToValue( 0.0, plot, rangeAxis, dataArea, plotArea );
                }
                else
                {
                  setClipToValue( upperBound, plot, rangeAxis, dataArea, plotArea );
                }
                // Only the part of the face inside the strip at the bound is kept; its corner
                // points tell createOverflowPath where the face leaves the visible range.
                clipArea.intersect( new Area( item ) );

                // When both ends are above the bound on a normal axis, none of the face is
                // visible, so the strip result is discarded.
                if( plainVal > upperBound && prevPlainVal > upperBound && !rangeInverted )
                {
                  clipArea.reset();
                }

                // The end that stays visible is passed on: the left end when the right one
                // overflows, otherwise the right end.
                if( !clipArea.isEmpty() )
                {
                  if( plainVal > upperBound )
                  {
                    item = createOverflowPath( true, prevPlainVal, plainVal, (float)prevY,
                                               (float)categoryMiddlePrev, (float)prevYRight,
                                               (float)prevCategoryLowered, (float)categoryLowered,
                                               rangeAxis.isInverted(), true, plot, rangeAxis,
                                               dataArea, plotArea );
                  }
                  else
                  {
                    item = createOverflowPath( true, prevPlainVal, plainVal, (float)rangeTranslatedValue,
                                               (float)categoryMiddle, (float)valueRight,
                                               (float)categoryLowered, (float)prevCategoryLowered,
                                               rangeAxis.isInverted(), true, plot, rangeAxis,
                                               dataArea, plotArea );
                  }
                  clipped = true;
                }
                else if( !rangeInverted && upperBound > 0.0 )
                {
                  // the item lies completely above the upper bound, only the
                  // top side at the bound is painted
                  GeneralPath side = new GeneralPath();
                  // A face on the upper-bound plane between both columns is queued in
                  // rangeShadowPath to be filled at the flush, and item is emptied so nothing is
                  // painted now.
                  side.moveTo( (float)upperBoundY, (float)categoryMiddlePrev );
                  side.lineTo( (float)upperBoundY, (float)categoryMiddle );
                  side.lineTo( (float)( upperBoundY + getXOffset() ), (float)categoryLowered );
                  side.lineTo( (float)( upperBoundY + getXOffset() ), (float)prevCategoryLowered );
                  side.closePath();
                  rangeShadowPath.append( side, false );
                  // Triangle at the current column that closes the gap between the bound and its
                  // shifted copy.
                  GeneralPath corner = new GeneralPath();
                  corner.moveTo( (float)upperBoundY, (float)categoryMiddle );
                  corner.lineTo( (float)( upperBoundY + getXOffset() ), (float)categoryLowered );
                  corner.lineTo( (float)( upperBoundY + getXOffset() ), (float)categoryMiddle );
                  corner.closePath();
                  domainShadowPath.append( corner, false );
                  item = new GeneralPath();
                  clipped = true;
                }
              }

              // A top that starts below zero at the previous column. createSegmentPath joins the
              // right end of the face to a corner of the cut at zero.
              if( !clipped && prevPlainVal < 0.0 )
              {
                // crop to base
                setClipToValue( 0.0, plot, rangeAxis, dataArea, plotArea );
                clipArea.intersect( new Area( item ) );
                item = createSegmentPath( (float)rangeTranslatedValue, (float)categoryMiddle,
                                          (float)valueRight, (float)categoryLowered,
                                          rangeAxis.isInverted(), true );
                clipped = true;
              }

              // The top falls from above zero to below the lower bound on a normal axis, so the
              // face is cut at the lower bound and kept from its left end to the crossing.
              if( !clipped && !rangeInverted && prevPlainVal > 0.0 && plainVal < 0.0 && plainVal < lowerBound )
              {
                // crop to lower bound
                setClipToValue( lowerBound, plot, rangeAxis, dataArea, plotArea );
                clipArea.intersect( new Area( item ) );
                item = createSegmentPath( (float)prevY, (float)categoryMiddlePrev,
                                          (float)prevYRight, (float)prevCategoryLowered,
                                          rangeAxis.isInverted(), true );
                clipped = true;
              }

              // Inverted axis with a falling top that ends below zero. The face is built from the
              // cut at zero, starting at its right end, or at the point where the outline meets
              // the lower-bound strip when the top ends past the lower bound.
              if( !clipped && rangeAxis.isInverted() && prevPlainVal > plainVal && plainVal < 0.0 )
              {
                float xBa = (float)rangeTranslatedValue;
                float yBa = (float)categoryMiddle;
                float xBb = (float)valueRight;
                float yBb = (float)categoryLowered;

                if( plainVal < lowerBound )
                {
                  setClipToValue( lowerBound, plot, rangeAxis, dataArea, plotArea );
                  clipArea.intersect( new Area( itemOutlinePath ) );

                  // When the outline meets the lower-bound strip, the right end of the face moves
                  // onto that line. In horizontal charts clipMinX holds a y position here.
                  if( updateSegmentBounds( true, false, true ) )
                  {
                    xBa = (float)lowerBoundY;
                    yBa = clipMinX;
                    xBb = (float)( lowerBoundY + getXOffset() );
                    yBb = (float)( clipMinX - getYOffset() );
                  }
                }

                // crop to base
                setClipToValue( 0.0, plot, rangeAxis, dataArea, plotArea );
                clipArea.intersect( new Area( itemPath ) );
                item = createSegmentPath( xBa, yBa, xBb, yBb, false, true );

                if( plainVal < lowerBound )
                {
                  // Adds a piece along the lower-bound line, between the moved end and the
                  // category line, so the face still reaches the right-hand column.
                  GeneralPath segment = new GeneralPath();
                  segment.moveTo( xBa, yBa );
                  segment.lineTo( xBb, yBb );
                  segment.lineTo( xBb, (float)categoryLowered );
                  segment.lineTo( xBa, (float)categoryMiddle );
                  segment.closePath();
                  item.append( segment, false );
                }

                clipped = true;
              }

              if( !clipped && rangeAxis.isInverted() && plainVal > prevPlainVal && prevPlainVal < 0.0
                  && prevPlainVal < lowerBound )
              {
                setClipToValue( lowerBound, plot, rangeAxis, dataArea, plotArea );
                clipArea.intersect( new Area( itemOutlinePath ) );

                if( updateSegmentBounds( true, false, true ) )
                {
                  GeneralPath segment = new GeneralPath();
                  segment.moveTo( (float)lowerBoundY, clipMaxX );
                  segment.lineTo( (float)( lowerBoundY + getXOffset() ),
                                  (float)( clipMaxX - getYOffset() ) );
                  segment.lineTo( (float)( lowerBoundY + getXOffset() ),
                                  (float)prevCategoryLowered );
                  segment.lineTo( (float)lowerBoundY, (float)categoryMiddlePrev );
                  segment.closePath();
                }
              }
            }
            else if( orientation == PlotOrientation.VERTICAL )
            {
              // Vertical top face: the band's top edge and its copy moved up and to the right.
              item.moveTo( (float)categoryMiddlePrev, (float)prevY );
              item.lineTo( (float)categoryMiddle, (float)rangeTranslatedValue );
              item.lineTo( (float)categoryShifted, (float)valueShifted );
              item.lineTo( (float)prevCategoryShifted, (float)prevYShifted );
              item.closePath();
              itemPath = item;

              // Front outline of the band: the tops at both columns down to the bases yHigh and
              // yLow.
              itemOutlinePath = new GeneralPath();
              itemOutlinePath.moveTo( (float)categoryMiddlePrev, (float)prevY );
              itemOutlinePath.lineTo( (float)categoryMiddle, (float)rangeTranslatedValue );
              itemOutlinePath.lineTo( (float)categoryMiddle, (float)yHigh );
              itemOutlinePath.lineTo( (float)categoryMiddlePrev, (float)yLow );
              itemOutlinePath.closePath();

              boolean clipped = false;

              // The top crosses the upper bound at one end or both. On a normal axis the strip
              // with a vertical left edge from setBaseClipToValue is used.
              if( plainVal > upperBound || prevPlainVal > upperBound )
              {
                setClipToValue( upperBound, plot, rangeAxis, dataArea, plotArea );
                if( !rangeInverted )
                {
                  setBaseClipToValue( upperBound, plot, rangeAxis, dataArea, plotArea );
                  // After this assignment both fields share one Area, so the intersect below also
                  // changes baseClipArea. The flush builds a new baseClipArea before it reads it.
                  clipArea = baseClipArea;
                }
                clipArea.intersect( new Area( itemOutlinePath ) );
                if( plainVal > upperBound && prevPlainVal > upperBound && !rangeInverted )
                {
                  clipArea.reset();
                }
                if( !clipArea.isEmpty() )
                {
                  // Inverted axis where the stack rises from below both zero and the lower bound
                  // to above a positive upper bound. The clip is recut against the top face, at
                  // the lower bound when that is positive and at zero otherwise.
                  if( plainVal > upperBound && prevPlainVal < 0.0 && prevPlainVal < lowerBound
                      && rangeInverted && upperBound > 0.0 )
                  {
                    if( lowerBound > 0.0 )
                    {
                      setClipToValue( lowerBound, plot, rangeAxis, dataArea, plotArea );
                    }
                    else
                    {
                      setClipToValue( 0.0, plot, rangeAxis, dataArea, plotArea );
                    }
                    clipArea.intersect( new Area( itemPath ) );
                  }
                  // The visible end is passed on. On a normal axis an end lying above the upper
                  // line is pulled down onto it, and its shifted y follows: with upperBoundY 40
                  // and prevY 20, the point becomes 40 and its shifted y 32.
                  if( plainVal > upperBound )
                  {
                    float x = (float)prevY;
                    float y = (float)prevYShifted;
                    if( x < upperBoundY && !rangeInverted )
                    {
                      x = (float)upperBoundY;
                      y = (float)( x - getYOffset() );
                    }
                    item = createOverflowPath( true, prevPlainVal, plainVal, (float)categoryMiddlePrev, x,
                                               (float)prevCategoryShifted, y, (float)categoryShifted,
                                               rangeAxis.isInverted(), false, plot, rangeAxis,
                                               dataArea, plotArea );
                  }
                  else
                  {
                    float x = (float)rangeTranslatedValue;
                    float y = (float)valueShifted;
                    if( x < upperBoundY && !rangeInverted )
                    {
                      x = (float)upperBoundY;
                      y = (float)( x - getYOffset() );
                    }
                    item = createOverflowPath( true, prevPlainVal, plainVal, (float)categoryMiddle, x,
                                               (float)categoryShifted, y, (float)prevCategoryShifted,
                                               rangeAxis.isInverted(), false, plot, rangeAxis,
                                               dataArea, plotArea );
                  }
                  clipped = true;
                }
                else if( !rangeInverted && upperBound > 0.0 )
                {
                  // None of the outline lies inside the strip on a normal axis, so the face is
                  // rebuilt on the upper-bound plane. When the top rises through the bound, the
                  // face runs from the current column back to where the top edge meets the bound.
                  if( plainVal > upperBound && prevPlainVal < upperBound )
                  {
                    setClipToValue( upperBound, plot, rangeAxis, dataArea, plotArea );
                    clipArea.intersect( new Area( itemPath ) );

                    if( !clipArea.isEmpty() && updateSegmentBounds( false, true, rangeAxis.isInverted() ) )
                    {
                      item = new GeneralPath();
                      item.moveTo( (float)categoryMiddle, (float)upperBoundY );
                      item.lineTo( (float)categoryShifted, (float)( upperBoundY - getYOffset() ) );
                      item.lineTo( clipMaxX, (float)( upperBoundY - getYOffset() ) );
                      item.lineTo( (float)( clipMaxX - getXOffset() ), (float)upperBoundY );
                      item.closePath();
                    }
                  }
                  else if( plainVal < upperBound && prevPlainVal > upperBound )
                  {
                    // When the top falls through the bound, the face is the piece on the bound
                    // from the previous column to the crossing, followed by the sloping face from
                    // the crossing to the current column.
                    setClipToValue( upperBound, plot, rangeAxis, dataArea, plotArea );
                    clipArea.intersect( new Area( itemPath ) );

                    if( !clipArea.isEmpty() && updateSegmentBounds( false, true, rangeAxis.isInverted() ) )
                    {
                      item = new GeneralPath();
                      item.moveTo( (float)categoryMiddlePrev, (float)upperBoundY );
                      item.lineTo( (float)prevCategoryShifted, (float)( upperBoundY - getYOffset() ) );
                      item.lineTo( clipMaxX, (float)( upperBoundY - getYOffset() ) );
                      item.lineTo( (float)( clipMaxX - getXOffset() ), (float)upperBoundY );
                      item.lineTo( (float)categoryMiddlePrev, (float)upperBoundY );
                      item.moveTo( clipMaxX, (float)( upperBoundY - getYOffset() ) );
                      item.lineTo( (float)( clipMaxX - getXOffset() ), (float)upperBoundY );
                      item.lineTo( (float)categoryMiddle, (float)rangeTranslatedValue );
                      item.lineTo( (float)categoryShifted, (float)valueShifted );
                      item.closePath();
                    }
                  }
                  else
                  {
                    // fill in the area above of the bar so the shadow
                    // is filled properly
                    item = new GeneralPath();
                    item.moveTo( (float)categoryMiddlePrev, (float)upperBoundY );
                    item.lineTo( (float)categoryMiddle, (float)upperBoundY );
                    item.lineTo( (float)categoryShifted, (float)( upperBoundY - getYOffset() ) );
                    item.lineTo( (float)prevCategoryShifted, (float)( upperBoundY - getYOffset() ) );
                    item.closePath();
                  }
                  // The face from this branch is queued in rangeShadowPath instead of being
                  // painted now, so it shows above the bands at the flush; when no crossing was
                  // found, the full face is queued. item is then emptied.
                  rangeShadowPath.append( item, false );
                  // Corner triangle at the previous column, between the bound and its shifted
                  // copy.
                  GeneralPath corner = new GeneralPath();
                  corner.moveTo( (float)categoryMiddlePrev, (float)upperBoundY );
                  corner.lineTo( (float)prevCategoryShifted, (float)( upperBoundY - getYOffset() ) );
                  corner.lineTo( (float)prevCategoryShifted, (float)upperBoundY );
                  corner.closePath();
                  domainShadowPath.append( corner, false );
                  item = new GeneralPath();
                  clipped = true;
                }
              }
              // The top or the previous top lies below the lower bound, so the face is cut at the
              // lower bound against the outline. No overlap, or both ends below the bound, leaves
              // an empty face.
              if( !clipped && ( plainVal < lowerBound || prevPlainVal < lowerBound ) )
              {
                setClipToValue( lowerBound, plot, rangeAxis, dataArea, plotArea );
                clipArea.intersect( new Area( itemOutlinePath ) );
                if( clipArea.isEmpty() )
                {
                  item = new GeneralPath();
                }
                else
                {
                  if( plainVal < lowerBound )
                  {
                    // The left end is passed when the right end is below the bound; otherwise the
                    // right end is passed.
                    item = createOverflowPath( false, prevPlainVal, plainVal, (float)categoryMiddlePrev,
                                               (float)prevY, (float)prevCategoryShifted, (float)prevYShifted,
                                               (float)categoryShifted, rangeAxis.isInverted(), false, plot,
                                               rangeAxis, dataArea, plotArea );
                  }
                  else
                  {
                    item = createOverflowPath( false, prevPlainVal, plainVal, (float)categoryMiddle,
                                               (float)rangeTranslatedValue, (float)categoryShifted,
                                               (float)valueShifted, (float)prevCategoryShifted,
                                               rangeAxis.isInverted(), false, plot, rangeAxis, dataArea,
                                               plotArea );
                  }
                  if( prevPlainVal < lowerBound && plainVal < lowerBound )
                  {
                    item = new GeneralPath();
                  }
                }
                clipped = true;
              }
              // A negative value on a normal axis: the face is cut at zero and runs from its left
              // end to the crossing, or is empty when it misses the zero strip.
              if( !clipped && value < 0.0 && !rangeAxis.isInverted() )
              {
                // crop to base
                setClipToValue( 0.0, plot, rangeAxis, dataArea, plotArea );
                clipArea.intersect( new Area( itemPath ) );
                if( clipArea.isEmpty() )
                {
                  item = new GeneralPath();
                }
                else
                {
                  item = createSegmentPath( (float)categoryMiddlePrev, (float)prevY,
                                            (float)prevCategoryShifted, (float)prevYShifted,
                                            rangeAxis.isInverted(), false );
                }
                clipped = true;
              }
              // The top falls through zero on a normal axis, so the same cut at zero is made, this
              // time against the current face.
              if( !clipped && prevPlainVal > 0.0 && plainVal < 0.0 && !rangeAxis.isInverted() )
              {
                // crop to base
                setClipToValue( 0.0, plot, rangeAxis, dataArea, plotArea );
                clipArea.intersect( new Area( item ) );
                item = createSegmentPath( (float)categoryMiddlePrev, (float)prevY,
                                          (float)prevCategoryShifted, (float)prevYShifted,
                                          rangeAxis.isInverted(), false );
                clipped = true;
              }
              // Inverted axis with the previous top below zero: the face is cut at zero, and is
              // empty when it misses the zero strip.
              if( !clipped && prevPlainVal < 0.0 && rangeAxis.isInverted() )
              {
                // crop to base
                setClipToValue( 0.0, plot, rangeAxis, dataArea, plotArea );
                clipArea.intersect( new Area( itemPath ) );
                if( clipArea.isEmpty() )
                {
                  item = new GeneralPath();
                }
                else
                {
                  item = createSegmentPath( (float)categoryMiddlePrev, (float)prevY,
                                            (float)prevCategoryShifted, (float)prevYShifted,
                                            rangeAxis.isInverted(), false );
                }
              }
            }

            // The face uses a darker shade when the item paint is a plain Color; any other paint
            // stays as set at the start of the method.
            if( itemPaint instanceof Color )
            {
              g2.setPaint( ( (Color)itemPaint ).darker() );
            }
            g2.setStroke( getItemStroke( row, column ) );
            // The face is filled, then outlined with the item's outline stroke and paint; an empty
            // path draws nothing.
            g2.fill( item );
            g2.setStroke( getItemOutlineStroke( row, column ) );
            g2.setPaint( getItemOutlinePaint( row, column ) );
            g2.draw( item );
          }

          // Right side face of each band at the last column, in vertical charts only. overvalue is
          // the band's base there, clamped into the axis range, and the face runs from the top
          // (yNext) down to that base.
          if( column == getColumnCount() - 1 && orientation == PlotOrientation.VERTICAL )
          {
            double overvalue = getPreviousHeight( dataset, row, column );
            boolean paintSide = true;
            // No side face on a normal axis when the base is above the range and the top lies
            // above the upper line, since both ends are past the upper bound.
            if( !rangeInverted && overvalue > upperBound && rangeTranslatedValue < upperBoundY )
            {
              paintSide = false;
            }
            if( overvalue < lowerBound )
            {
              overvalue = lowerBound;
            }
            if( overvalue > upperBound )
            {
              overvalue = upperBound;
            }
            double lastRight = rangeAxis.valueToJava2D( overvalue, plotArea, edge );
            double lastRightShifted = lastRight - getYOffset();
            // The top end is clamped to the upper line: on a normal axis a position above it
            // (smaller y), and on an inverted axis a position below it (larger y).
            float yNext = (float)rangeTranslatedValue;
            float yNextShifted = (float)valueShifted;
            if( yNext < upperBoundY && !rangeInverted )
            {
              yNext = (float)upperBoundY;
              yNextShifted = (float)( yNext - getYOffset() );
            }
            if( yNext > upperBoundY && rangeInverted )
            {
              yNext = (float)upperBoundY;
              yNextShifted = (float)( yNext - getYOffset() );
            }
            // The face is painted only when part of it lies inside the lower line. On a normal
            // axis that means the top or the base is above lowerBoundY; on an inverted axis, yNext
            // or the base is at or above the upper line.
            if( paintSide && ( ( rangeTranslatedValue < lowerBoundY || lastRight < lowerBoundY ) && !rangeAxis.isInverted()
                || ( yNext <= upperBoundY || lastRight < upperBoundY ) && rangeAxis.isInverted() ) )
            {
              // right side of the last column
              GeneralPath side = new GeneralPath();
              side.moveTo( (float)categoryMiddle, yNext );
              side.lineTo( (float)categoryMiddle, (float)lastRight );
              side.lineTo( (float)categoryShifted, (float)lastRightShifted );
              side.lineTo( (float)categoryShifted, yNextShifted );
              side.closePath();
              // The side face becomes itemPath and itemOutlinePath is cleared; pass 0 sets both
              // again before the band is added to rowAreas.
              itemPath = side;
              itemOutlinePath = null;
              // When the top or the base lies beyond the lower-bound line, the face is replaced by
              // the path that createShadowPath builds from the lower-bound strip.
              if( ( rangeTranslatedValue > lowerBoundY || lastRight > lowerBoundY ) && !rangeAxis.isInverted()
                  || ( rangeTranslatedValue < lowerBoundY || lastRight < lowerBoundY ) && rangeAxis.isInverted() )
              {
                setClipToValue( lowerBound, plot, rangeAxis, dataArea, plotArea );
                clipArea.intersect( new Area( side ) );
                side = createShadowPath( prevPlainVal, plainVal, (float)categoryMiddle,
                                         (float)rangeTranslatedValue, (float)lastRight, false );
              }
              if( side != null )
              {
                // The face is queued together with its row, so the flush can look up the row's
                // paint.
                itemAreas.add( side );
                this.itemIndices.add( new Integer( row ) );
              }
            }
          }

          // Horizontal charts put the side face at the first column instead. It runs from the top
          // at column 0 to that column's base, moved right by xOffset and up by yOffset.
          if( column == 1 && orientation == PlotOrientation.HORIZONTAL )
          {
            double overvalue = getPreviousHeight( dataset, row, column - 1 );
            if( overvalue < lowerBound )
            {
              overvalue = lowerBound;
            }
            if( overvalue > upperBound )
            {
              overvalue = upperBound;
            }
            double lastRight = rangeAxis.valueToJava2D( overvalue, plotArea, edge );
            double lastRightShifted = lastRight + getXOffset();
            GeneralPath side = new GeneralPath();
            if( orientation == PlotOrientation.HORIZONTAL )
            {
              side.moveTo( (float)prevY, (float)categoryMiddlePrev );
              side.lineTo( (float)lastRight, (float)categoryMiddlePrev );
              side.lineTo( (float)lastRightShifted, (float)prevCategoryLowered );
              side.lineTo( (float)prevYRight, (float)prevCategoryLowered );
              side.closePath();
            }
            // Inverted axis with the top beyond the upper line and the base inside it: the top end
            // is moved onto the upper line.
            if( ( prevY < upperBoundY || lastRight < upperBoundY ) && rangeAxis.isInverted() && prevY < upperBoundY
                && lastRight >= upperBoundY )
            {
              side = new GeneralPath();
              side.moveTo( (float)upperBoundY, (float)categoryMiddlePrev );
              side.lineTo( (float)lastRight, (float)categoryMiddlePrev );
              side.lineTo( (float)lastRightShifted, (float)prevCategoryLowered );
              side.lineTo( (float)( upperBoundY + getXOffset() ), (float)prevCategoryLowered );
              side.closePath();
            }
            // Normal axis with the top past the upper line: the top end is moved onto the line in
            // the same way.
            if( prevY > upperBoundY && !rangeAxis.isInverted() )
            {
              side = new GeneralPath();
              side.moveTo( (float)upperBoundY, (float)categoryMiddlePrev );
              side.lineTo( (float)lastRight, (float)categoryMiddlePrev );
              side.lineTo( (float)lastRightShifted, (float)prevCategoryLowered );
              side.lineTo( (float)( upperBoundY + getXOffset() ), (float)prevCategoryLowered );
              side.closePath();
            }
            // No side face when the band lies wholly below the lower bound or wholly above the
            // upper bound at both ends, or when the whole axis range is negative.
            if( prevPlainVal < lowerBound && plainVal < lowerBound
                || prevPlainVal > upperBound && plainVal > upperBound )
            {
              side = null;
            }
            if( upperBound < 0.0 && lowerBound < 0.0 )
            {
              side = null;
            }
            if( side != null )
            {
              itemAreas.add( side );
              this.itemIndices.add( new Integer( row ) );
            }
          }
        }

        // The front band for every cell of pass 0, followed at the final cell by the flush of
        // everything collected.
        if( pass == 0 )
        {
          GeneralPath item = new GeneralPath();
          GeneralPath colGrid = new GeneralPath();

          if( orientation == PlotOrientation.HORIZONTAL )
          {
            // Horizontal front band built from the tops at both columns and the bases yHigh and
            // yLow; it becomes both itemPath and itemOutlinePath.
            item.moveTo( (float)prevY, (float)categoryMiddlePrev );
            item.lineTo( (float)rangeTranslatedValue, (float)categoryMiddle );
            item.lineTo( (float)yHigh, (float)categoryMiddle );
            item.lineTo( (float)yLow, (float)categoryMiddlePrev );
            item.closePath();

            itemPath = item;
            itemOutlinePath = item;

            // Dividing line from this band's base at the previous column to its base at this
            // column.
            segmentX1 = (float)yLow;
            segmentY1 = (float)categoryMiddlePrev;
            segmentX2 = (float)yHigh;
            segmentY2 = (float)categoryMiddle;

            // The dividing line is dropped when both of its ends lie at or beyond the same bound.
            // The comparisons flip on an inverted axis because the bounds swap sides.
            boolean draw = true;
            if( rangeInverted )
            {
              if( yLow <= upperBoundY && yHigh <= upperBoundY )
              {
                draw = false;
              }
              if( yLow >= lowerBoundY && yHigh >= lowerBoundY )
              {
                draw = false;
              }
            }
            if( !rangeInverted )
            {
              if( yLow >= upperBoundY && yHigh >= upperBoundY )
              {
                draw = false;
              }
              if( yLow <= lowerBoundY && yHigh <= lowerBoundY )
              {
                draw = false;
              }
            }

            // the line that divides this series from the one below
            if( draw )
            {
              colGrid = new GeneralPath(
                  new Line2D.Double( segmentX1, segmentY1, segmentX2, segmentY2 ) );
            }

            // Top row only: the outline of the whole stack goes into gridlinePath.
            if( row == getRowCount() - 1 )
            {
              // gridlinePath is recreated here, dropping anything appended before. Because the
              // flush happens at column 1, the whole outline is kept only when the last column is
              // handled before the others, down to column 1.
              if( column == getColumnCount() - 1 )
              {
                // add division starter at first stack
                gridlinePath = new GeneralPath();
                // The starter runs along the category line from the stack top, clamped to the
                // upper line on a normal axis, to zero, or to the upper line when the whole range
                // is negative.
                float x1 = (float)rangeTranslatedValue;
                if( !rangeInverted )
                {
                  x1 = rangeTranslatedValue < upperBoundY ? (float)rangeTranslatedValue : (float)upperBoundY;
                }
                float zeroHeight = (float)rangeAxis.valueToJava2D( 0.0, plotArea, edge );
                if( !rangeInverted && upperBound < 0.0 )
                {
                  zeroHeight = (float)upperBoundY;
                }
                gridlinePath.append( new Line2D.Double( x1, (float)categoryMiddle, zeroHeight, categoryMiddle ),
                                     false );
              }
              // When both ends lie within both bounds, the top edge is added unchanged; an end
              // past the lower bound adds nothing here.
              if( !( plainVal > upperBound ) && !( prevPlainVal > upperBound ) )
              {
                if( !( plainVal < lowerBound ) && !( prevPlainVal < lowerBound ) )
                {
                  gridlinePath.append( new Line2D.Double( prevY, categoryMiddlePrev, rangeTranslatedValue,
                                                          categoryMiddle ), false );
                }
              }
              else
              {
                GeneralPath segment;
                // An end is past the upper bound, so createClippedGridline traces the part of the
                // top that lies inside the range, starting from the end that stays inside.
                if( plainVal > upperBound )
                {
                  segment = createClippedGridline( item, prevPlainVal, plainVal, (float)prevY,
                                                   (float)categoryMiddlePrev, (float)rangeTranslatedValue,
                                                   (float)categoryMiddle, (float)yLow, (float)yHigh,
                                                   rangeAxis.isInverted(), true, plot, rangeAxis, dataArea,
                                                   plotArea );
                }
                else
                {
                  segment = createClippedGridline( item, prevPlainVal, plainVal, (float)rangeTranslatedValue,
                                                   (float)categoryMiddle, (float)prevY,
                                                   (float)categoryMiddlePrev, (float)yLow, (float)yHigh,
                                                   rangeAxis.isInverted(), true, plot, rangeAxis, dataArea,
                                                   plotArea );
                }
                // Together these tests admit the piece only when plainVal is at least 0,
                // prevPlainVal is at most 0, and one of them is exactly 0. For example,
                // prevPlainVal 0 and plainVal 7 with upperBound 5 pass, while 2 and 7 do not.
                if( ( !( plainVal > 0.0 ) || !( prevPlainVal < 0.0 ) ) && !( plainVal < 0.0 )
                    && !( prevPlainVal > 0.0 ) )
                {
                  gridlinePath.append( segment, false );
                }
              }
            }
          }
          else if( orientation == PlotOrientation.VERTICAL )
          {
            // A band lying wholly below the lower bound adds nothing, so the method returns before
            // touching the row buffers, except for the final band, which must still reach the flush.
            if( yLow >= lowerBoundY && yHigh >= lowerBoundY && prevPlainVal <= lowerBound
                && plainVal <= lowerBound && ( row < getRowCount() - 1 || column < getColumnCount() - 1 ) )
            {
              return;
            }

            // Vertical front band built from the tops at both columns and the bases yHigh and
            // yLow.
            item.moveTo( (float)categoryMiddlePrev, (float)prevY );
            item.lineTo( (float)categoryMiddle, (float)rangeTranslatedValue );
            item.lineTo( (float)categoryMiddle, (float)yHigh );
            item.lineTo( (float)categoryMiddlePrev, (float)yLow );
            item.closePath();

            itemPath = item;
            itemOutlinePath = item;

            // Dividing line to the band below, from its base at the previous column to its base
            // here.
            segmentX1 = (float)categoryMiddlePrev;
            segmentY1 = (float)yLow;
            segmentX2 = (float)categoryMiddle;
            segmentY2 = (float)yHigh;

            // Both tops are above the upper bound. On an inverted axis the cell is skipped when
            // both bases are also past the upper line, except at the last column, which must still
            // reach the flush.
            if( prevPlainVal > upperBound && plainVal > upperBound )
            {
              if( rangeInverted )
              {
                if( yLow > upperBoundY && yHigh > upperBoundY && column < getColumnCount() - 1 )
                {
                  return;
                }
              }
              else if( yLow < upperBoundY && yHigh < upperBoundY && !rangeInverted )
              {
                // On a normal axis with both bases above the upper line, the top row adds a line
                // along the upper bound, but only when one of its tops is not above the lower
                // bound.
                if( row == getRowCount() - 1 )
                {
                  if( gridlinePath == null )
                  {
                    gridlinePath = new GeneralPath();
                  }
                  if( !( prevPlainVal > lowerBound ) || !( plainVal > lowerBound ) )
                  {
                    gridlinePath.append( new Line2D.Double( categoryMiddlePrev, upperBoundY, categoryMiddle,
                                                            upperBoundY ), false );
                  }
                }
                // The cell then returns unless it is at the last column, which still has to reach
                // the flush.
                if( column < getColumnCount() - 1 )
                {
                  return;
                }
              }
            }
            // Both tops are below the lower bound. The cell is skipped when the bases are past the
            // lower line too, again except at the last column.
            if( prevPlainVal < lowerBound && plainVal < lowerBound )
            {
              if( rangeInverted )
              {
                if( yLow < lowerBoundY && yHigh < lowerBoundY && column < getColumnCount() - 1 )
                {
                  return;
                }
              }
              else if( yLow > lowerBoundY && yHigh > lowerBoundY && column < getColumnCount() - 1 )
              {
                return;
              }
            }

            // On a normal axis a dividing line whose ends both lie at or above the upper line is
            // left out.
            boolean draw = true;
            if( !rangeInverted && yLow <= upperBoundY && yHigh <= upperBoundY )
            {
              draw = false;
            }
            if( draw )
            {
              colGrid = new GeneralPath(
                  new Line2D.Double( segmentX1, segmentY1, segmentX2, segmentY2 ) );
            }

            if( row == getRowCount() - 1 )
            {
              // gridlinePath is recreated at column 1 of the top row, so in vertical charts it
              // builds up from column 1 to the last column, where the flush draws it.
              if( column == 1 )
              {
                // add division starter at first stack
                gridlinePath = new GeneralPath();
                // The left starter runs down the first category line from the top, clamped to the
                // upper line, to the zero line, or to the upper line when the range is wholly
                // negative. On a normal axis the larger y wins, so prevY 20 with upperBoundY 40
                // gives a top of 40.
                float top = prevY > upperBoundY ? (float)prevY : (float)upperBoundY;
                if( rangeInverted )
                {
                  top = prevY < upperBoundY ? (float)prevY : (float)upperBoundY;
                }
                float zeroHeight = (float)rangeAxis.valueToJava2D( 0.0, plotArea, edge );
                if( !rangeInverted && upperBound < 0.0 )
                {
                  zeroHeight = (float)upperBoundY;
                }
                gridlinePath.append( new Line2D.Double( categoryMiddlePrev, zeroHeight, categoryMiddlePrev, top ),
                                     false );
              }
              // item2 repeats the band outline for the clip tests below.
              GeneralPath item2 = new GeneralPath();
              item2.moveTo( (float)categoryMiddlePrev, (float)prevY );
              item2.lineTo( (float)categoryMiddle, (float)rangeTranslatedValue );
              item2.lineTo( (float)categoryMiddle, (float)yHigh );
              item2.lineTo( (float)categoryMiddlePrev, (float)yLow );
              item2.closePath();
              // Tops inside both bounds add the top edge directly. An end below the lower bound
              // only recomputes the clip strip and adds nothing.
              if( !( plainVal > upperBound ) && !( prevPlainVal > upperBound ) )
              {
                if( !( plainVal < lowerBound ) && !( prevPlainVal < lowerBound ) )
                {
                  gridlinePath.append( new Line2D.Double( categoryMiddlePrev, prevY, categoryMiddle,
                                                          rangeTranslatedValue ), false );
                }
                else
                {
                  setClipToValue( lowerBound, plot, rangeAxis, dataArea, plotArea );
                  clipArea.intersect( new Area( item2 ) );
                }
              }
              else
              {
                // An end is above the upper bound, so the band is cut at the upper strip and the
                // traced piece starts at the end that stays inside. baseStart is the larger of
                // yLow and upperBoundY, and baseEnd the smaller of yHigh and upperBoundY.
                setClipToValue( upperBound, plot, rangeAxis, dataArea, plotArea );
                clipArea.intersect( new Area( item2 ) );
                if( prevPlainVal > upperBound && plainVal > upperBound && !rangeInverted )
                {
                  clipArea.reset();
                }
                GeneralPath segment;
                if( !clipArea.isEmpty() )
                {
                  if( plainVal > upperBound )
                  {
                    segment = createClippedGridline( item2, prevPlainVal, plainVal, (float)categoryMiddlePrev,
                                                     (float)prevY, (float)categoryMiddle,
                                                     (float)rangeTranslatedValue,
                                                     yLow > upperBoundY ? (float)yLow : (float)upperBoundY,
                                                     yHigh < upperBoundY ? (float)yHigh : (float)upperBoundY,
                                                     rangeAxis.isInverted(), false, plot, rangeAxis, dataArea,
                                                     plotArea );
                  }
                  else
                  {
                    segment = createClippedGridline( item2, prevPlainVal, plainVal, (float)categoryMiddle,
                                                     (float)rangeTranslatedValue, (float)categoryMiddlePrev,
                                                     (float)prevY,
                                                     yLow > upperBoundY ? (float)yLow : (float)upperBoundY,
                                                     yHigh < upperBoundY ? (float)yHigh : (float)upperBoundY,
                                                     rangeAxis.isInverted(), false, plot, rangeAxis, dataArea,
                                                     plotArea );
                  }
                }
                else
                {
                  // No overlap with the strip, so a line along the upper bound stands in for the
                  // hidden edge. On a normal axis it is emptied when both tops are above the lower
                  // bound.
                  segment = new GeneralPath();
                  segment.append( new Line2D.Double( (float)categoryMiddlePrev, (float)upperBoundY,
                                                     (float)categoryMiddle, (float)upperBoundY ), false );
                  if( prevPlainVal > lowerBound && plainVal > lowerBound && !rangeInverted )
                  {
                    segment.reset();
                  }
                }
                // isDone() on a fresh iterator is true only for an empty path. So on a normal axis
                // only an empty segment passes and nothing is added, while on an inverted axis the
                // segment is always added.
                if( rangeInverted || segment.getPathIterator( null ).isDone() )
                {
                  gridlinePath.append( segment, false );
                }
              }
              // Right end of the outline at the last column, running from the clamped top down to
              // the zero line. Here zero is mapped against dataArea rather than plotArea.
              if( column == getColumnCount() - 1 )
              {
                float top = rangeTranslatedValue > upperBoundY ? (float)rangeTranslatedValue : (float)upperBoundY;
                if( rangeInverted )
                {
                  top = rangeTranslatedValue < upperBoundY ? (float)rangeTranslatedValue : (float)upperBoundY;
                }
                gridlinePath.append( new Line2D.Double( categoryMiddle, top, categoryMiddle,
                                                        rangeAxis.valueToJava2D( 0.0, dataArea, edge ) ), false );
              }
            }
          }

          // Every front band that gets this far joins its row's area, and its dividing line (empty
          // when dropped) joins the row's path; nothing is painted until the flush.
          rowAreas[row].add( new Area( itemPath ) );
          rowPaths[row].append( colGrid, false );

          // The flush runs once per draw, at the final cell. It paints the row areas and lines,
          // then the inverted-axis cover, then the top faces, then the side faces, and finally the
          // stack outline, so later shapes cover earlier ones.
          if( ( row == getRowCount() - 1 && column == getColumnCount() - 1
              && orientation == PlotOrientation.VERTICAL )
              || ( row == getRowCount() - 1 && column == 1
              && orientation == PlotOrientation.HORIZONTAL ) )
          {
            // Rows are painted from the bottom series upward, each in its paint at the flush
            // column.
            for( int series = 0; series < getRowCount(); series++ )
            {
              g2.setPaint( this.getItemPaint( series, column ) );
              g2.setStroke( getItemStroke( series, column ) );
              // On a normal axis the strip polygon at the upper bound is subtracted from each
              // row's area before filling. The bottom series of a vertical chart uses the strip
              // with a vertical left edge instead.
              if( !rangeInverted )
              {
                if( series == 0 && orientation == PlotOrientation.VERTICAL )
                {
                  setBaseClipToValue( upperBound, plot, rangeAxis, dataArea, plotArea );
                  rowAreas[0].subtract( baseClipArea );
                }
                else
                {
                  // The axis bounds, inversion flag and per-row buffers are cached at the first
                  // drawItem call of a chart draw; initialise drops them before every draw.
                  setClipToValue( upperBound, plot, rangeAxis, dataArea, plotArea );
                  rowAreas[series].subtract( clipArea );
                }
              }
              g2.fill( rowAreas[series] );
              g2.setStroke( getItemOutlineStroke( series, column ) );
              g2.setPaint( getItemOutlinePaint( series, column ) );
              g2.draw( rowPaths[series] );
            }
            // On an inverted axis the strip at the lower bound is painted over in the wall paint.
            if( rangeInverted )
            {
              setClipToValue( lowerBound, plot, rangeAxis, dataArea, plotArea );
              g2.setPaint( wallPaint );
              g2.fill( clipArea );
            }
            // On a normal axis, the top faces collected on the upper-bound plane are filled after
            // the bands, so they lie on top of them.
            if( !rangeInverted && !rangeShadowPath.getPathIterator( null ).isDone() )
            {
              // The background paint, or white, stays in effect when no darker Color is found
              // below.
              if( plot.getBackgroundPaint() != null )
              {
                g2.setPaint( plot.getBackgroundPaint() );
              }
              else
              {
                g2.setPaint( Color.white );
              }

              Paint c = Color.lightGray;
              int icol;
              // Finds the first column whose paint for the top series is not null. If every paint
              // is null, c ends as null and icol equals the column count, so the fill keeps the
              // background paint.
              for( icol = 0; ( icol < getColumnCount() )
                  && ( ( c = getItemPaint( getRowCount() - 1, icol ) ) == null ); icol++ )
              {
              }

              if( c instanceof Color )
              {
                g2.setPaint( ( (Color)c ).darker() );
              }

              g2.setStroke( getItemStroke( getRowCount() - 1, icol ) );
              g2.fill( rangeShadowPath );
              g2.setStroke( getItemOutlineStroke( getRowCount() - 1, icol ) );
              g2.setPaint( getItemOutlinePaint( getRowCount() - 1, icol ) );
              g2.draw( rangeShadowPath );
            }

            // Column index passed to the side-face paint lookups: 1 for horizontal charts and
            // getRowCount() - 1 for vertical ones.
            int startPos = 1;
            if( orientation == PlotOrientation.VERTICAL )
            {
              startPos = ( this.getRowCount() - 1 );
            }

            // Side faces in the order they were queued. Each is filled with a darker shade of its
            // row's paint when that paint is a Color, then outlined.
            for( int i = 0; i < this.itemIndices.size(); i++ )
            {
              int row2 = (Integer)this.itemIndices.get( i );
              GeneralPath itemPath2 = (GeneralPath)itemAreas.get( i );
              Paint itemPaint2 = this.getItemPaint( row2, startPos );
              if( itemPaint2 instanceof Color )
              {
                g2.setPaint( ( (Color)itemPaint2 ).darker() );
              }
              g2.setStroke( getItemStroke( row2, startPos ) );
              g2.fill( itemPath2 );
              g2.setStroke( getItemOutlineStroke( row2, startPos ) );
              g2.setPaint( getItemOutlinePaint( row2, startPos ) );
              g2.draw( itemPath2 );
            }

            // The stack outline is drawn last, with whatever paint and stroke the previous step
            // left set.
            g2.draw( gridlinePath );
            return;
          }
        }
        else if( orientation == PlotOrientation.VERTICAL )
        {
          // Labels for the columns after the first. Here the negative flag follows the stacked
          // total rather than the cell value, unlike the column 0 branch.
          if( this.isItemLabelVisible( row, column ) )
          {
            this.drawItemLabel( g2,
                                plot.getOrientation(),
                                dataset,
                                row,
                                column,
                                categoryMiddle,
                                rangeTranslatedValue,
                                plainVal < 0.0 );
            return;
          }
        }
        else if( orientation == PlotOrientation.HORIZONTAL && this.isItemLabelVisible( row, column ) )
        {
          this.drawItemLabel( g2,
                              plot.getOrientation(),
                              dataset,
                              row,
                              column,
                              rangeTranslatedValue,
                              categoryMiddle,
                              plainVal < 0.0 );
        }
      }
    }
  }

  /**
   * Fills the plot background inside a hexagon: the data area with its top-left and bottom-right
   * corners cut off by the offsets. For a data area at (0, 0) sized 400 by 300 with the default
   * offsets, the corners are (0,300), (0,8), (12,0), (400,0), (400,292) and (388,300). It then
   * draws the walls, the corner lines and any background image.
   */
  public final void drawBackground( Graphics2D g2, CategoryPlot plot, Rectangle2D dataArea )
  {
    float left = (float)dataArea.getX();
    float leftInner = left + (float)Math.abs( xOffset );
    float right = (float)dataArea.getMaxX();
    float rightInner = right - (float)Math.abs( xOffset );
    float bottom = (float)dataArea.getMaxY();
    float bottomInner = bottom - (float)Math.abs( yOffset );
    float top = (float)dataArea.getMinY();
    float topInner = top + (float)Math.abs( yOffset );

    GeneralPath clip = new GeneralPath();
    clip.moveTo( left, bottom );
    clip.lineTo( left, topInner );
    clip.lineTo( leftInner, top );
    clip.lineTo( right, top );
    clip.lineTo( right, bottomInner );
    clip.lineTo( rightInner, bottom );
    clip.closePath();

    Paint backgroundPaint = plot.getBackgroundPaint();
    if( backgroundPaint != null )
    {
      g2.setPaint( backgroundPaint );
      g2.fill( clip );
    }

    // Left wall: the strip between the front plane's left edge and the back wall's left edge, 12
    // units wide by default.
    GeneralPath leftWall = new GeneralPath();
    leftWall.moveTo( left, bottom );
    leftWall.lineTo( left, topInner );
    leftWall.lineTo( leftInner, top );
    leftWall.lineTo( leftInner, bottomInner );
    leftWall.closePath();
    g2.setPaint( wallPaint );
    g2.fill( leftWall );

    // Floor: the strip between the bottom of the back wall and the bottom of the data area.
    GeneralPath bottomWall = new GeneralPath();
    bottomWall.moveTo( left, bottom );
    bottomWall.lineTo( leftInner, bottomInner );
    bottomWall.lineTo( right, bottomInner );
    bottomWall.lineTo( rightInner, bottom );
    bottomWall.closePath();
    g2.setPaint( wallPaint );
    g2.fill( bottomWall );

    // highlight the background corners
    g2.setPaint( Color.lightGray );
    // The three lines meet at the back wall's bottom-left corner (leftInner, bottomInner): the
    // floor diagonal, the left edge going up, and the bottom edge going across.
    Line2D corner = new Line2D.Double( left, bottom, leftInner, bottomInner );
    g2.draw( corner );
    corner.setLine( leftInner, bottomInner, leftInner, top );
    g2.draw( corner );
    corner.setLine( leftInner, bottomInner, right, bottomInner );
    g2.draw( corner );

    Image backgroundImage = plot.getBackgroundImage();
    if( backgroundImage != null )
    {
      Composite originalComposite = g2.getComposite();
      // AlphaComposite.SRC with the plot's alpha replaces the pixels underneath rather than
      // blending with them; the previous composite is restored afterwards.
      g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC, plot.getBackgroundAlpha() ) );
      // The image covers the back wall from (leftInner, top), with one pixel added to each size.
      // With the example numbers it is 389 by 293 at (12, 0).
      g2.drawImage( backgroundImage, (int)leftInner, (int)top, (int)( right - leftInner + 1.0F ),
                    (int)( bottomInner - top + 1.0F ), null );
      g2.setComposite( originalComposite );
    }
  }

  /**
   * Draws a domain gridline in two pieces. The first is a diagonal into depth from the front edge,
   * across the floor in vertical charts or the left wall in horizontal ones; the second is a
   * straight line along the back wall. value is already a Java2D position, and a null gridline
   * paint or stroke falls back to the plot's default outline values.
   */
  public final void drawDomainGridline( Graphics2D g2, CategoryPlot plot, Rectangle2D dataArea, double value )
  {
    Line2D.Double line1 = null;
    Line2D.Double line2 = null;
    PlotOrientation orientation = plot.getOrientation();
    if( orientation == PlotOrientation.HORIZONTAL )
    {
      double y0 = value;
      double y1 = value - getYOffset();
      double x0 = dataArea.getMinX();
      double x1 = x0 + getXOffset();
      double x2 = dataArea.getMaxX();
      line1 = new Line2D.Double( x0, y0, x1, y1 );
      line2 = new Line2D.Double( x1, y1, x2, y1 );
    }
    else if( orientation == PlotOrientation.VERTICAL )
    {
      double x0 = value;
      double x1 = value + getXOffset();
      double y0 = dataArea.getMaxY();
      double y1 = y0 - getYOffset();
      double y2 = dataArea.getMinY();
      line1 = new Line2D.Double( x0, y0, x1, y1 );
      line2 = new Line2D.Double( x1, y1, x1, y2 );
    }
    Paint paint = plot.getDomainGridlinePaint();
    Stroke stroke = plot.getDomainGridlineStroke();
    g2.setPaint( paint != null ? paint : Plot.DEFAULT_OUTLINE_PAINT );
    g2.setStroke( stroke != null ? stroke : Plot.DEFAULT_OUTLINE_STROKE );
    g2.draw( line1 );
    g2.draw( line2 );
  }

  /**
   * Outlines the same hexagon that drawBackground fills; nothing is drawn when the stroke or the
   * paint is missing.
   */
  public final void drawOutline( Graphics2D g2, CategoryPlot plot, Rectangle2D dataArea )
  {
    float left = (float)dataArea.getX();
    float leftInner = left + (float)Math.abs( xOffset );
    float right = (float)dataArea.getMaxX();
    float rightInner = right - (float)Math.abs( xOffset );
    float bottom = (float)dataArea.getMaxY();
    float bottomInner = bottom - (float)Math.abs( yOffset );
    float top = (float)dataArea.getMinY();
    float topInner = top + (float)Math.abs( yOffset );

    GeneralPath clip = new GeneralPath();
    clip.moveTo( left, bottom );
    clip.lineTo( left, topInner );
    clip.lineTo( leftInner, top );
    clip.lineTo( right, top );
    clip.lineTo( right, bottomInner );
    clip.lineTo( rightInner, bottom );
    clip.closePath();

    Stroke outlineStroke = plot.getOutlineStroke();
    Paint outlinePaint = plot.getOutlinePaint();
    if( outlineStroke != null && outlinePaint != null )
    {
      g2.setStroke( outlineStroke );
      g2.setPaint( outlinePaint );
      g2.draw( clip );
    }
  }

  /**
   * Draws a range gridline in the same two-piece form, with value mapped onto the front plane;
   * values outside the axis range are skipped. Vertical example for a data area at (0, 0) sized
   * 400 by 300: a value at y0 = 200 gives a line from (0, 200) to (12, 192), then from (12, 192)
   * to (400, 192).
   */
  public final void drawRangeGridline( Graphics2D g2, CategoryPlot plot, ValueAxis axis, Rectangle2D dataArea,
                                       double value )
  {
    if( !axis.getRange().contains( value ) )
    {
      return;
    }
    Rectangle2D.Double adjusted = new Rectangle2D.Double(
        dataArea.getX(),
        dataArea.getY() + getYOffset(),
        dataArea.getWidth() - getXOffset(),
        dataArea.getHeight() - getYOffset() );
    Line2D.Double line1 = null;
    Line2D.Double line2 = null;
    PlotOrientation orientation = plot.getOrientation();
    if( orientation == PlotOrientation.HORIZONTAL )
    {
      double x0 = axis.valueToJava2D( value, adjusted, plot.getRangeAxisEdge() );
      double x1 = x0 + getXOffset();
      double y0 = dataArea.getMaxY();
      double y1 = y0 - getYOffset();
      double y2 = dataArea.getMinY();
      line1 = new Line2D.Double( x0, y0, x1, y1 );
      line2 = new Line2D.Double( x1, y1, x1, y2 );
    }
    else if( orientation == PlotOrientation.VERTICAL )
    {
      double y0 = axis.valueToJava2D( value, adjusted, plot.getRangeAxisEdge() );
      double y1 = y0 - getYOffset();
      double x0 = dataArea.getMinX();
      double x1 = x0 + getXOffset();
      double x2 = dataArea.getMaxX();
      line1 = new Line2D.Double( x0, y0, x1, y1 );
      line2 = new Line2D.Double( x1, y1, x2, y1 );
    }
    Paint paint = plot.getRangeGridlinePaint();
    Stroke stroke = plot.getRangeGridlineStroke();
    g2.setPaint( paint != null ? paint : Plot.DEFAULT_OUTLINE_PAINT );
    g2.setStroke( stroke != null ? stroke : Plot.DEFAULT_OUTLINE_STROKE );
    g2.draw( line1 );
    g2.draw( line2 );
  }

  /**
   * Builds a four-point face from the current clipArea: the shifted start, the start, one corner
   * of the clip area, and that corner shifted. clipArea must already be intersected with the band,
   * because its first four path points are the corners used. Vertical charts take the corner on
   * the clip area's lowest edge (largest y); horizontal charts take it at the leftmost x.
   */
  private GeneralPath createSegmentPath( float x, float y, float shiftedX, float shiftedY, boolean inverted,
                                         boolean horizontal )
  {
    float[] xs = new float[4];
    float[] ys = new float[4];
    int count = 0;
    float[] coords = new float[6];
    // Only the first four path segments are read. A segment of another kind, such as SEG_CLOSE,
    // still uses up a slot, which then stays 0, and an empty clip area leaves all four points at
    // 0.
    PathIterator iterator = this.clipArea.getPathIterator( null );
    while( !iterator.isDone() )
    {
      switch( iterator.currentSegment( coords ) )
      {
        case PathIterator.SEG_MOVETO:
          xs[count] = coords[0];
          ys[count] = coords[1];
          break;
        case PathIterator.SEG_LINETO:
          xs[count] = coords[0];
          ys[count] = coords[1];
          break;
        default:
          break;
      }
      iterator.next();
      if( ++count == 4 )
      {
        break;
      }
    }
    GeneralPath path = new GeneralPath();
    path.moveTo( shiftedX, shiftedY );
    path.lineTo( x, y );
    int first = 0;
    int second = 0;
    if( !horizontal )
    {
      // first is the point with the largest y, and second is the next point with the same y, or 0
      // when there is none. For example, ys 92, 100, 100, 92 give first 1 and second 2.
      for( int n = 1; n < 4; n++ )
      {
        if( ys[n] > ys[first] )
        {
          first = n;
        }
      }
      for( int n = 0; n < 4; n++ )
      {
        if( n != first && ys[n] == ys[first] )
        {
          second = n;
          break;
        }
      }
      // When first lies left of second, first and its shifted copy are added. Otherwise second is
      // used: on an inverted axis its copy is shifted down (+ yOffset) and added before it, and on
      // a normal axis it is added after it with the usual upward shift.
      if( xs[first] < xs[second] )
      {
        if( inverted )
        {
          path.lineTo( xs[first], ys[first] );
          path.lineTo( (float)( xs[first] + getXOffset() ), (float)( ys[first] - getYOffset() ) );
        }
        else
        {
          path.lineTo( xs[first], ys[first] );
          path.lineTo( (float)( xs[first] + getXOffset() ), (float)( ys[first] - getYOffset() ) );
        }
      }
      else if( inverted )
      {
        path.lineTo( (float)( xs[second] + getXOffset() ), (float)( ys[second] + getYOffset() ) );
        path.lineTo( xs[second], ys[second] );
      }
      else
      {
        path.lineTo( xs[second], ys[second] );
        path.lineTo( (float)( xs[second] + getXOffset() ), (float)( ys[second] - getYOffset() ) );
      }
    }
    else
    {
      // Horizontal: the leftmost x is found, then the largest y among points at that x. maxY
      // starts from ys[0] even when that point is not at minX.
      float minX = xs[0];
      float maxY = ys[0];
      for( int n = 1; n < 4; n++ )
      {
        if( xs[n] < minX )
        {
          minX = xs[n];
        }
      }
      for( int n = 0; n < 4; n++ )
      {
        if( xs[n] == minX && ys[n] > maxY )
        {
          maxY = ys[n];
        }
      }
      if( inverted )
      {
        path.lineTo( minX, maxY );
        path.lineTo( (float)( minX + getXOffset() ), (float)( maxY - getYOffset() ) );
      }
      else
      {
        path.lineTo( minX, maxY );
        path.lineTo( (float)( minX + getXOffset() ), (float)( maxY - getYOffset() ) );
      }
    }
    path.closePath();
    return path;
  }

  /**
   * Traces the part of a band's top edge that lies inside the clipped strip and returns line
   * segments for gridlinePath. clipArea must already hold the strip at the crossed bound
   * intersected with the band. (startX, startY) is the end that stays inside, and the corners that
   * are joined depend on the top's direction (fromValue to toValue) and on inversion.
   */
  private GeneralPath createClippedGridline( GeneralPath band, double fromValue, double toValue, float startX,
                                             float startY, float endX, float endY, float baseStart, float baseEnd,
                                             boolean inverted, boolean horizontal, CategoryPlot plot,
                                             ValueAxis axis, Rectangle2D dataArea, Rectangle2D plotArea )
  {
    float[] xs = new float[4];
    float[] ys = new float[4];
    int count = 0;
    float[] coords = new float[6];
    PathIterator iterator = this.clipArea.getPathIterator( null );
    while( !iterator.isDone() )
    {
      switch( iterator.currentSegment( coords ) )
      {
        case PathIterator.SEG_MOVETO:
          xs[count] = coords[0];
          ys[count] = coords[1];
          break;
        case PathIterator.SEG_LINETO:
          xs[count] = coords[0];
          ys[count] = coords[1];
          break;
        default:
          break;
      }
      iterator.next();
      if( ++count == 4 )
      {
        break;
      }
    }
    GeneralPath path = new GeneralPath();
    int first = 0;
    int second = 0;
    if( !horizontal )
    {
      // first is the first point after index 0 that lies lower than point 0 (larger y). second is
      // the other point on that y, replaced by first when first lies further right, so second ends
      // at the right-hand point of the pair.
      for( int n = 1; n < 4; n++ )
      {
        if( ys[n] > ys[0] )
        {
          first = n;
          break;
        }
      }
      for( int n = 0; n < 4; n++ )
      {
        if( n != first && ys[n] == ys[first] )
        {
          second = n;
          if( xs[first] > xs[second] )
          {
            second = first;
          }
          break;
        }
      }
      // Rising top.
      if( fromValue < toValue )
      {
        // On an inverted axis, something is traced only when the top passes the upper bound. When
        // the start is also below the lower bound, the line runs from a clip corner to the
        // crossing on the lower line, then along that line back to startX.
        if( inverted )
        {
          if( toValue > upperBound )
          {
            if( fromValue < lowerBound )
            {
              setClipToValue( lowerBound, plot, axis, dataArea, plotArea );
              this.clipArea.intersect( new Area( band ) );
              if( updateSegmentBounds( horizontal, false, inverted ) )
              {
                // isNearFirstEdge picks the corner that starts the line: first when it returns
                // true, second otherwise.
                if( !isNearFirstEdge( lowerBound, false, fromValue, toValue, startX, startY, endX, endY,
                                      baseStart == -1.0F ? 0.0F : baseStart, baseEnd, inverted, horizontal, plot,
                                      axis, dataArea, plotArea ) )
                {
                  path.append( new Line2D.Double( xs[second], ys[second], clipMaxX, lowerBoundY ), false );
                }
                else
                {
                  path.append( new Line2D.Double( xs[first], ys[first], clipMaxX, lowerBoundY ), false );
                }
                path.append( new Line2D.Double( clipMaxX, lowerBoundY, startX, lowerBoundY ), false );
              }
              return path;
            }
            path.append( new Line2D.Double( xs[first], ys[first], startX, startY ), false );
          }
          return path;
        }
        // Normal axis with the top rising through zero: a single line from the start to the first
        // corner.
        if( toValue > 0.0 && fromValue < 0.0 )
        {
          path.append( new Line2D.Double( startX, startY, xs[first], ys[first] ), false );
          return path;
        }
        // Otherwise the start is joined to the right-hand corner, which is joined to first along
        // the strip's lower edge.
        path.append( new Line2D.Double( startX, startY, xs[second], ys[second] ), false );
        path.append( new Line2D.Double( xs[second], ys[second], xs[first], ys[first] ), false );
        return path;
      }
      // Falling top: the same pattern mirrored, using clipMinX where the rising case uses
      // clipMaxX.
      if( inverted )
      {
        if( fromValue > upperBound )
        {
          if( toValue < lowerBound )
          {
            setClipToValue( lowerBound, plot, axis, dataArea, plotArea );
            this.clipArea.intersect( new Area( band ) );
            if( updateSegmentBounds( horizontal, false, inverted ) )
            {
              if( !isNearFirstEdge( lowerBound, false, fromValue, toValue, startX, startY, endX, endY,
                                    baseStart == -1.0F ? 0.0F : baseStart, baseEnd, inverted, horizontal, plot,
                                    axis, dataArea, plotArea ) )
              {
                path.append( new Line2D.Double( xs[first], ys[second], clipMinX, lowerBoundY ), false );
              }
              else
              {
                path.append( new Line2D.Double( xs[second], ys[second], clipMinX, lowerBoundY ), false );
              }
              path.append( new Line2D.Double( clipMinX, lowerBoundY, startX, lowerBoundY ), false );
            }
            return path;
          }
          path.append( new Line2D.Double( xs[second], ys[second], startX, startY ), false );
        }
        return path;
      }
      path.append( new Line2D.Double( startX, startY, xs[second], ys[second] ), false );
      path.append( new Line2D.Double( xs[second], ys[second], xs[first], ys[first] ), false );
      return path;
    }
    // Horizontal bands: the edge at the leftmost x of the clip area, from its lowest to its
    // highest y, is joined to the start in the order that follows the top's direction.
    float minX = xs[0];
    float minY = ys[0];
    float maxY = ys[0];
    for( int n = 1; n < 4; n++ )
    {
      if( xs[n] < minX )
      {
        minX = xs[n];
      }
    }
    for( int n = 0; n < 4; n++ )
    {
      if( xs[n] == minX && ys[n] < minY )
      {
        minY = ys[n];
      }
      if( xs[n] == minX && ys[n] > maxY )
      {
        maxY = ys[n];
      }
    }
    if( fromValue < toValue )
    {
      path.append( new Line2D.Double( startX, startY, minX, minY ), false );
      path.append( new Line2D.Double( minX, minY, minX, maxY ), false );
    }
    else
    {
      path.append( new Line2D.Double( startX, startY, minX, maxY ), false );
      path.append( new Line2D.Double( minX, maxY, minX, minY ), false );
    }
    return path;
  }

  /**
   * Returns the choice that createClippedGridline uses to pick between the first and second corner
   * of the clip area. Tops that stay strictly on one side of zero return false at once. Otherwise
   * the band (itemOutlinePath when set) is cut at bound, updateSegmentBounds supplies the
   * crossings, and a fixed series of distance tests decides; with no crossing the result is true.
   */
  private boolean isNearFirstEdge( double bound, boolean atUpperBound, double fromValue, double toValue,
                                   float startX, float startY, float endX, float endY, float baseStart,
                                   float baseEnd, boolean inverted, boolean horizontal, CategoryPlot plot,
                                   ValueAxis axis, Rectangle2D dataArea, Rectangle2D plotArea )
  {
    // Zero counts as neither sign, so a top running from 0 to 5 goes on to the distance tests.
    if( fromValue > 0.0 && toValue > 0.0 || fromValue < 0.0 && toValue < 0.0 )
    {
      return false;
    }
    GeneralPath path = new GeneralPath();
    path.moveTo( startX, startY );
    path.lineTo( endX, endY );
    path.lineTo( endX, baseEnd );
    path.lineTo( startX, baseStart );
    path.closePath();
    if( itemOutlinePath != null )
    {
      path = itemOutlinePath;
    }
    setClipToValue( bound, plot, axis, dataArea, plotArea );
    this.clipArea.intersect( new Area( path ) );
    if( updateSegmentBounds( horizontal, atUpperBound, inverted ) )
    {
      // position is the bound's Java2D coordinate, so the crossings are (position, clipMinX) and
      // (position, clipMaxX) in horizontal charts, and (clipMinX, position) and (clipMaxX,
      // position) in vertical ones.
      double position = axis.valueToJava2D( bound, plotArea, plot.getRangeAxisEdge() );
      if( horizontal )
      {
        // Each group runs its tests in a fixed order. The first exact hit, a distance of 0 to an
        // edge line, returns its answer; otherwise the two crossings' distances to the top line
        // are compared, and a tie or a smaller first distance gives the first answer.
        // Line2D.ptLineDist measures to the infinite line through the two points, not to the
        // segment.
        if( atUpperBound )
        {
          if( fromValue > 0.0 && toValue < 0.0 )
          {
            double firstDistance = Line2D.ptLineDist( startX, startY, endX, endY, position, clipMinX );
            if( firstDistance == 0.0 )
            {
              return false;
            }
            if( Line2D.ptLineDist( startX, startY, baseEnd, startY, position, clipMaxX ) == 0.0 )
            {
              return false;
            }
            if( Line2D.ptLineDist( baseEnd, startY, baseStart, endY, position, clipMaxX ) == 0.0 )
            {
              return false;
            }
            double secondDistance = Line2D.ptLineDist( startX, startY, endX, endY, position, clipMinX );
            if( secondDistance == 0.0 )
            {
              return true;
            }
            if( Line2D.ptLineDist( baseEnd, startY, baseStart, endY, position, clipMaxX ) == 0.0 )
            {
              return true;
            }
            if( Line2D.ptLineDist( endX, endY, baseStart, endY, position, clipMinX ) == 0.0 )
            {
              return true;
            }
            if( Math.min( firstDistance, secondDistance ) == firstDistance )
            {
              return false;
            }
            if( Math.min( firstDistance, secondDistance ) == secondDistance )
            {
              return true;
            }
            return true;
          }
          // The same scheme for a top that does not fall through zero, with the roles of clipMinX
          // and clipMaxX swapped in the first tests.
          double firstDistance = Line2D.ptLineDist( startX, startY, endX, endY, position, clipMaxX );
          if( firstDistance == 0.0 )
          {
            return false;
          }
          if( Line2D.ptLineDist( startX, startY, baseStart, startY, position, clipMinX ) == 0.0 )
          {
            return false;
          }
          if( Line2D.ptLineDist( baseStart, startY, baseEnd, endY, position, clipMinX ) == 0.0 )
          {
            return false;
          }
          double secondDistance = Line2D.ptLineDist( startX, startY, endX, endY, position, clipMinX );
          if( secondDistance == 0.0 )
          {
            return true;
          }
          if( Line2D.ptLineDist( baseEnd, endY, baseStart, startY, position, clipMaxX ) == 0.0 )
          {
            return true;
          }
          if( Line2D.ptLineDist( endX, endY, baseEnd, endY, position, clipMaxX ) == 0.0 )
          {
            return true;
          }
          if( Math.min( firstDistance, secondDistance ) == firstDistance )
          {
            return false;
          }
          if( Math.min( firstDistance, secondDistance ) == secondDistance )
          {
            return true;
          }
          return true;
        }
        // Lower-bound case in a horizontal chart. A top that falls through zero reverses the
        // answers of the other case.
        if( fromValue > 0.0 && toValue < 0.0 )
        {
          double firstDistance = Line2D.ptLineDist( startX, startY, endX, endY, position, clipMinX );
          if( firstDistance == 0.0 )
          {
            return true;
          }
          if( Line2D.ptLineDist( endX, endY, baseEnd, endY, position, clipMaxX ) == 0.0 )
          {
            return true;
          }
          if( Line2D.ptLineDist( baseEnd, endY, baseStart, startY, position, clipMaxX ) == 0.0 )
          {
            return true;
          }
          double secondDistance = Line2D.ptLineDist( startX, startY, endX, endY, position, clipMaxX );
          if( secondDistance == 0.0 )
          {
            return false;
          }
          if( Line2D.ptLineDist( baseEnd, endY, baseStart, startY, position, clipMinX ) == 0.0 )
          {
            return false;
          }
          if( Line2D.ptLineDist( startX, startY, baseStart, startY, position, clipMinX ) == 0.0 )
          {
            return false;
          }
          if( Math.min( firstDistance, secondDistance ) == firstDistance )
          {
            return true;
          }
          if( Math.min( firstDistance, secondDistance ) == secondDistance )
          {
            return false;
          }
          return true;
        }
        double firstDistance = Line2D.ptLineDist( startX, startY, endX, endY, position, clipMinX );
        if( firstDistance == 0.0 )
        {
          return false;
        }
        if( Line2D.ptLineDist( startX, startY, baseEnd, startY, position, clipMaxX ) == 0.0 )
        {
          return false;
        }
        if( Line2D.ptLineDist( baseEnd, startY, baseStart, endY, position, clipMaxX ) == 0.0 )
        {
          return false;
        }
        double secondDistance = Line2D.ptLineDist( startX, startY, endX, endY, position, clipMaxX );
        if( secondDistance == 0.0 )
        {
          return true;
        }
        if( Line2D.ptLineDist( baseEnd, startY, baseStart, endY, position, clipMinX ) == 0.0 )
        {
          return true;
        }
        if( Line2D.ptLineDist( endX, endY, baseStart, endY, position, clipMinX ) == 0.0 )
        {
          return true;
        }
        if( Math.min( firstDistance, secondDistance ) == firstDistance )
        {
          return false;
        }
        if( Math.min( firstDistance, secondDistance ) == secondDistance )
        {
          return true;
        }
        return true;
      }
      // Vertical charts use the same groups with x and y swapped: the crossing points are
      // (clipMinX, position) and (clipMaxX, position).
      if( atUpperBound )
      {
        if( fromValue > 0.0 && toValue < 0.0 )
        {
          double firstDistance = Line2D.ptLineDist( startX, startY, endX, endY, clipMaxX, position );
          if( firstDistance == 0.0 )
          {
            return true;
          }
          if( Line2D.ptLineDist( endX, endY, endX, baseStart, clipMinX, position ) == 0.0 )
          {
            return true;
          }
          if( Line2D.ptLineDist( startX, baseEnd, endX, baseStart, clipMinX, position ) == 0.0 )
          {
            return true;
          }
          double secondDistance = Line2D.ptLineDist( startX, startY, endX, endY, clipMinX, position );
          if( secondDistance == 0.0 )
          {
            return false;
          }
          if( Line2D.ptLineDist( startX, baseEnd, endX, baseStart, clipMaxX, position ) == 0.0 )
          {
            return false;
          }
          if( Line2D.ptLineDist( startX, startY, startX, baseEnd, clipMaxX, position ) == 0.0 )
          {
            return false;
          }
          if( Math.min( firstDistance, secondDistance ) == firstDistance )
          {
            return true;
          }
          if( Math.min( firstDistance, secondDistance ) == secondDistance )
          {
            return false;
          }
          return true;
        }
        // On an inverted axis the two crossings swap roles for the distances to the top line.
        double firstDistance = Line2D.ptLineDist( startX, startY, endX, endY, clipMaxX, position );
        if( inverted )
        {
          firstDistance = Line2D.ptLineDist( startX, startY, endX, endY, clipMinX, position );
        }
        if( firstDistance == 0.0 )
        {
          return false;
        }
        if( Line2D.ptLineDist( startX, startY, startX, baseStart, clipMinX, position ) == 0.0 )
        {
          return false;
        }
        if( Line2D.ptLineDist( startX, baseStart, endX, baseEnd, clipMinX, position ) == 0.0 )
        {
          return false;
        }
        double secondDistance = Line2D.ptLineDist( startX, startY, endX, endY, clipMinX, position );
        if( inverted )
        {
          secondDistance = Line2D.ptLineDist( startX, startY, endX, endY, clipMaxX, position );
        }
        if( secondDistance == 0.0 )
        {
          return true;
        }
        if( Line2D.ptLineDist( startX, baseStart, endX, baseEnd, clipMaxX, position ) == 0.0 )
        {
          return true;
        }
        if( Line2D.ptLineDist( endX, endY, endX, baseEnd, clipMaxX, position ) == 0.0 )
        {
          return true;
        }
        if( Math.min( firstDistance, secondDistance ) == firstDistance )
        {
          return false;
        }
        if( Math.min( firstDistance, secondDistance ) == secondDistance )
        {
          return true;
        }
        return true;
      }
      // Lower-bound case in a vertical chart: a top falling through zero again gives reversed
      // answers.
      if( fromValue > 0.0 && toValue < 0.0 )
      {
        double firstDistance = Line2D.ptLineDist( startX, startY, endX, endY, clipMinX, position );
        if( firstDistance == 0.0 )
        {
          return true;
        }
        if( Line2D.ptLineDist( endX, endY, endX, baseStart, clipMaxX, position ) == 0.0 )
        {
          return true;
        }
        if( Line2D.ptLineDist( startX, baseEnd, endX, baseStart, clipMaxX, position ) == 0.0 )
        {
          return true;
        }
        double secondDistance = Line2D.ptLineDist( startX, startY, endX, endY, clipMaxX, position );
        if( secondDistance == 0.0 )
        {
          return false;
        }
        if( Line2D.ptLineDist( startX, baseEnd, endX, baseStart, clipMinX, position ) == 0.0 )
        {
          return false;
        }
        if( Line2D.ptLineDist( startX, startY, startX, baseEnd, clipMinX, position ) == 0.0 )
        {
          return false;
        }
        if( Math.min( firstDistance, secondDistance ) == firstDistance )
        {
          return true;
        }
        if( Math.min( firstDistance, secondDistance ) == secondDistance )
        {
          return false;
        }
        return true;
      }
      double firstDistance = Line2D.ptLineDist( startX, startY, endX, endY, clipMinX, position );
      if( firstDistance == 0.0 )
      {
        return false;
      }
      if( Line2D.ptLineDist( endX, endY, endX, baseEnd, clipMaxX, position ) == 0.0 )
      {
        return false;
      }
      if( Line2D.ptLineDist( startX, baseStart, endX, baseEnd, clipMaxX, position ) == 0.0 )
      {
        return false;
      }
      double secondDistance = Line2D.ptLineDist( startX, startY, endX, endY, clipMaxX, position );
      if( secondDistance == 0.0 )
      {
        return true;
      }
      if( Line2D.ptLineDist( startX, baseStart, endX, baseEnd, clipMinX, position ) == 0.0 )
      {
        return true;
      }
      if( Line2D.ptLineDist( startX, startY, startX, baseStart, clipMinX, position ) == 0.0 )
      {
        return true;
      }
      if( Math.min( firstDistance, secondDistance ) == firstDistance )
      {
        return false;
      }
      if( Math.min( firstDistance, secondDistance ) == secondDistance )
      {
        return true;
      }
      return true;
    }
    return true;
  }

  /**
   * Reads the corners of the current clipArea and picks index: the first corner after 0 lying
   * lower than corner 0 when the top rises, or higher when it falls; equal values leave it at 0.
   * The last subpath of the result is the line from (x + xOffset, ys[index] - yOffset) to (x,
   * ys[index]). Horizontal charts get an empty path.
   */
  private GeneralPath createShadowPath( double fromValue, double toValue, float x, float top, float bottom,
                                        boolean horizontal )
  {
    float[] xs = new float[4];
    float[] ys = new float[4];
    int count = 0;
    float[] coords = new float[6];
    PathIterator iterator = this.clipArea.getPathIterator( null );
    while( !iterator.isDone() )
    {
      switch( iterator.currentSegment( coords ) )
      {
        case PathIterator.SEG_MOVETO:
          xs[count] = coords[0];
          ys[count] = coords[1];
          break;
        case PathIterator.SEG_LINETO:
          xs[count] = coords[0];
          ys[count] = coords[1];
          break;
        default:
          break;
      }
      iterator.next();
      if( ++count == 4 )
      {
        break;
      }
    }
    GeneralPath path = new GeneralPath();
    int index = 0;
    if( !horizontal )
    {
      for( int n = 1; n < 4; n++ )
      {
        if( fromValue < toValue && ys[n] > ys[0] )
        {
          index = n;
          break;
        }
        if( fromValue > toValue && ys[n] < ys[0] )
        {
          index = n;
          break;
        }
      }
      if( fromValue < toValue )
      {
        path.moveTo( x, top );
        path.moveTo( (float)( x + getXOffset() ), (float)( top - getYOffset() ) );
        path.moveTo( (float)( x + getXOffset() ), (float)( ys[index] - getYOffset() ) );
        path.lineTo( x, ys[index] );
        path.closePath();
        return path;
      }
      path.moveTo( x, bottom );
      path.moveTo( (float)( x + getXOffset() ), (float)( bottom - getYOffset() ) );
      path.moveTo( (float)( x + getXOffset() ), (float)( ys[index] - getYOffset() ) );
      path.lineTo( x, ys[index] );
      path.closePath();
      return path;
    }
    return path;
  }

  /**
   * Builds the top face of a top-series band where it passes an axis bound, from the corners of
   * clipArea (the strip at the bound intersected with the face or outline). aboveUpper selects the
   * upper-bound cases; x, y, shiftedX and shiftedY give the end that stays inside, and otherX is
   * the other column's position. Faces lying on the bound plane go to rangeShadowPath, corner
   * triangles go to domainShadowPath, and clipArea is replaced several times along the way.
   */
  private GeneralPath createOverflowPath( boolean aboveUpper, double fromValue, double toValue, float x, float y,
                                          float shiftedX, float shiftedY, float otherX, boolean inverted,
                                          boolean horizontal, CategoryPlot plot, ValueAxis axis,
                                          Rectangle2D dataArea, Rectangle2D plotArea )
  {
    float[] xs = new float[4];
    float[] ys = new float[4];
    int count = 0;
    float[] coords = new float[6];
    PathIterator iterator = this.clipArea.getPathIterator( null );
    while( !iterator.isDone() )
    {
      switch( iterator.currentSegment( coords ) )
      {
        case PathIterator.SEG_MOVETO:
          xs[count] = coords[0];
          ys[count] = coords[1];
          break;
        case PathIterator.SEG_LINETO:
          xs[count] = coords[0];
          ys[count] = coords[1];
          break;
        default:
          break;
      }
      iterator.next();
      if( ++count == 4 )
      {
        break;
      }
    }
    GeneralPath path = new GeneralPath();
    int first = 0;
    int second = 0;
    if( !horizontal )
    {
      // In the rising case, first is the first corner after 0 that lies lower than corner 0, and a
      // falling top at the lower bound works the same way. A falling top at the upper bound takes
      // the first corner higher than corner 0, or on an inverted axis the first corner that
      // differs in y.
      for( int n = 1; n < 4; n++ )
      {
        if( fromValue < toValue && ys[n] > ys[0] )
        {
          first = n;
          break;
        }
        if( fromValue > toValue && !aboveUpper )
        {
          if( ys[n] > ys[0] )
          {
            first = n;
            break;
          }
          continue;
        }
        if( fromValue > toValue && ys[n] < ys[0] )
        {
          first = n;
          break;
        }
        if( fromValue > toValue && inverted && ys[n] > ys[0] )
        {
          first = n;
          break;
        }
      }
      // The pair on that y is ordered so that first is the left point and second the right one.
      for( int n = 0; n < 4; n++ )
      {
        if( n != first && ys[n] == ys[first] )
        {
          second = n;
          if( xs[first] > xs[second] )
          {
            second = first;
            first = n;
          }
          break;
        }
      }
      if( aboveUpper )
      {
        // Rising top at the upper bound in a vertical chart: the face runs from the visible left
        // end to the crossing corner. On an inverted axis it ends at that corner and its shifted
        // copy.
        if( fromValue < toValue )
        {
          path.moveTo( shiftedX, shiftedY );
          path.lineTo( x, y );
          path.lineTo( xs[first], ys[first] );
          path.lineTo( xs[second], ys[first] );
          path.closePath();
          if( inverted )
          {
            path = new GeneralPath();
            path.moveTo( shiftedX, shiftedY );
            path.lineTo( x, y );
            path.lineTo( xs[first], ys[first] );
            path.lineTo( (float)( xs[first] + getXOffset() ), (float)( ys[first] - getYOffset() ) );
            path.closePath();
          }
          // When the top also starts negative and at or below the lower bound, the face is rebuilt
          // between the crossing at the lower bound and the one at the upper bound. The hidden
          // part on the bound plane goes to rangeShadowPath.
          if( fromValue < 0.0 && fromValue <= lowerBound )
          {
            setClipToValue( lowerBound, plot, axis, dataArea, plotArea );
            this.clipArea.intersect( new Area( itemOutlinePath ) );
            if( updateSegmentBounds( horizontal, false, inverted ) )
            {
              path = new GeneralPath();
              path.moveTo( clipMaxX, (float)lowerBoundY );
              path.lineTo( (float)( clipMaxX + getXOffset() ), (float)( lowerBoundY - getYOffset() ) );
              if( inverted )
              {
                path.lineTo( (float)( xs[first] + getXOffset() ), (float)( ys[first] - getYOffset() ) );
                path.lineTo( xs[first], ys[first] );
              }
              else
              {
                path.lineTo( xs[second], ys[first] );
                path.lineTo( xs[first], ys[first] );
              }
              path.closePath();
            }
            // With both bounds positive on an inverted axis, an empty path is returned.
            if( lowerBound > 0.0 && upperBound > 0.0 && inverted )
            {
              return new GeneralPath();
            }
            GeneralPath top = new GeneralPath();
            if( inverted )
            {
              top.moveTo( clipMaxX, (float)lowerBoundY );
              top.lineTo( (float)( clipMaxX + getXOffset() ), (float)( lowerBoundY - getYOffset() ) );
              top.lineTo( (float)( x + getXOffset() ), (float)( lowerBoundY - getYOffset() ) );
              top.lineTo( x, (float)lowerBoundY );
            }
            else
            {
              // On a normal axis the piece on the bound plane runs from the crossing corner to
              // otherX. When the whole range is negative, it is built from a second cut at the
              // upper bound instead.
              if( upperBound > 0.0 && lowerBound <= 0.0 )
              {
                top.moveTo( xs[first], ys[first] );
                top.lineTo( (float)( xs[first] + getXOffset() ), (float)( ys[first] - getYOffset() ) );
                top.lineTo( otherX, (float)( ys[first] - getYOffset() ) );
                top.lineTo( (float)( otherX - getXOffset() ), ys[first] );
              }
              if( upperBound > 0.0 && lowerBound > 0.0 )
              {
                top.moveTo( xs[first], ys[first] );
                top.lineTo( (float)( xs[first] + getXOffset() ), (float)( ys[first] - getYOffset() ) );
                top.lineTo( otherX, (float)( ys[first] - getYOffset() ) );
                top.lineTo( (float)( otherX - getXOffset() ), ys[first] );
              }
              if( upperBound <= 0.0 && lowerBound < 0.0 )
              {
                float lowerClipX = clipMaxX;
                setClipToValue( upperBound, plot, axis, dataArea, plotArea );
                this.clipArea.intersect( new Area( itemOutlinePath ) );
                if( updateSegmentBounds( horizontal, true, inverted ) )
                {
                  path = new GeneralPath();
                  path.moveTo( lowerClipX, (float)lowerBoundY );
                  path.lineTo( (float)( lowerClipX + getXOffset() ), (float)( lowerBoundY - getYOffset() ) );
                  path.lineTo( (float)( clipMaxX + getXOffset() ), (float)( ys[first] - getYOffset() ) );
                  path.lineTo( clipMaxX, ys[first] );
                  path.closePath();
                  top.moveTo( shiftedX, (float)( ys[first] - getYOffset() ) );
                  top.lineTo( x, ys[first] );
                  top.lineTo( clipMaxX, ys[first] );
                  top.lineTo( (float)( clipMaxX + getXOffset() ), (float)( ys[first] - getYOffset() ) );
                }
              }
            }
            // getCurrentPoint() is null for an empty path, so closePath is only called on a path
            // that has points.
            if( top.getCurrentPoint() != null )
            {
              top.closePath();
            }
            rangeShadowPath.append( top, false );
            // The corner triangle sits at the crossing when the upper bound is positive, and at
            // the visible end otherwise.
            if( upperBound > 0.0 )
            {
              GeneralPath corner = new GeneralPath();
              corner.moveTo( xs[first], ys[first] );
              corner.lineTo( xs[first] - 3.0F, (float)( ys[first] - getYOffset() ) );
              corner.lineTo( (float)( xs[first] + getXOffset() ), (float)( ys[first] - getYOffset() ) );
              corner.closePath();
              domainShadowPath.append( corner, false );
            }
            else
            {
              GeneralPath corner = new GeneralPath();
              corner.moveTo( shiftedX, (float)( ys[first] - getYOffset() ) );
              corner.lineTo( shiftedX, ys[first] );
              corner.lineTo( x, ys[first] );
              corner.closePath();
              domainShadowPath.append( corner, false );
            }
            shadowPath.append( path, false );
            return path;
          }
          // Rising top above the bound on a normal axis, with a start not under the lower bound:
          // the plane piece from the crossing to otherX is queued, and a corner at the crossing is
          // added to domainShadowPath.
          if( !inverted )
          {
            GeneralPath top = new GeneralPath();
            top.moveTo( xs[first], ys[second] );
            top.lineTo( (float)( otherX - getXOffset() ), ys[second] );
            top.lineTo( otherX, (float)( ys[second] - getYOffset() ) );
            top.lineTo( (float)( xs[first] + getXOffset() ), (float)( ys[second] - getYOffset() ) );
            top.closePath();
            rangeShadowPath.append( top, false );
            GeneralPath corner = new GeneralPath();
            corner.moveTo( xs[first], (float)upperBoundY );
            corner.lineTo( (float)( xs[first] + getXOffset() ), (float)( upperBoundY - getYOffset() ) );
            corner.lineTo( xs[first], (float)( upperBoundY - getYOffset() ) );
            corner.closePath();
            domainShadowPath.append( corner, false );
          }
        }
        else
        {
          // Falling top at the upper bound: the face runs from the visible right end to the
          // right-hand crossing corner. On an inverted axis it is rebuilt using the corner's usual
          // up-right copy.
          path.moveTo( x, y );
          path.lineTo( shiftedX, shiftedY );
          path.lineTo( (float)( xs[second] + getXOffset() ), ys[second] );
          path.lineTo( xs[second], (float)( ys[second] + getYOffset() ) );
          path.closePath();
          if( rangeInverted )
          {
            path = new GeneralPath();
            path.moveTo( x, y );
            path.lineTo( shiftedX, shiftedY );
            path.lineTo( (float)( xs[second] + getXOffset() ), (float)( ys[second] - getYOffset() ) );
            path.lineTo( xs[second], ys[second] );
            path.closePath();
          }
          // Inverted axis with a top falling through zero. The cut is made at the lower bound when
          // that is positive, otherwise at zero, and createSegmentPath builds the face; when the
          // top ends past the lower bound, the plane piece there goes to rangeShadowPath.
          if( rangeInverted && fromValue > 0.0 && toValue < 0.0 )
          {
            if( lowerBound > 0.0 )
            {
              setClipToValue( lowerBound, plot, axis, dataArea, plotArea );
            }
            else
            {
              setClipToValue( 0.0, plot, axis, dataArea, plotArea );
            }
            this.clipArea.intersect( new Area( itemOutlinePath ) );
            GeneralPath segment = createSegmentPath( xs[second], ys[second], (float)( xs[second] + getXOffset() ),
                                                     (float)( ys[second] - getYOffset() ), axis.isInverted(), false );
            if( lowerBound > 0.0 && upperBound > 0.0 )
            {
              GeneralPath result = createSegmentPath( xs[second], ys[second],
                                                      (float)( xs[second] + getXOffset() ),
                                                      (float)( ys[second] - getYOffset() ), axis.isInverted(),
                                                      false );
              shadowPath.append( result, false );
              return result;
            }
            if( upperBound < 0.0 )
            {
              segment = new GeneralPath();
            }
            if( toValue > lowerBound )
            {
              path = segment;
            }
            else
            {
              setClipToValue( lowerBound, plot, axis, dataArea, plotArea );
              this.clipArea.intersect( new Area( itemOutlinePath ) );
              if( updateSegmentBounds( horizontal, false, inverted ) )
              {
                GeneralPath top = new GeneralPath();
                top.moveTo( x, (float)lowerBoundY );
                top.lineTo( shiftedX, (float)( lowerBoundY - getYOffset() ) );
                top.lineTo( (float)( clipMinX + getXOffset() ), (float)( lowerBoundY - getYOffset() ) );
                top.lineTo( clipMinX, (float)lowerBoundY );
                top.closePath();
                path = segment;
                rangeShadowPath.append( top, false );
                GeneralPath corner = new GeneralPath();
                corner.moveTo( x, (float)lowerBoundY );
                corner.lineTo( shiftedX, (float)( lowerBoundY - getYOffset() ) );
                corner.lineTo( shiftedX, (float)lowerBoundY );
                corner.closePath();
                domainShadowPath.append( corner, false );
              }
            }
            shadowPath.append( path, false );
            return path;
          }
          // Other falling tops on an inverted axis keep the basic face.
          if( rangeInverted && fromValue > toValue )
          {
            shadowPath.append( path, false );
            return path;
          }
          // The plane piece from the crossing to otherX is queued; its exact shape depends on
          // where zero lies relative to the two bounds.
          GeneralPath top = new GeneralPath();
          if( upperBound > 0.0 && lowerBound < 0.0 )
          {
            top.moveTo( xs[second], ys[second] );
            top.lineTo( otherX, ys[second] );
            top.lineTo( (float)( otherX - getXOffset() ), (float)( ys[second] + getYOffset() ) );
            top.lineTo( (float)( xs[second] - getXOffset() ), (float)( ys[second] + getYOffset() ) );
          }
          if( !inverted )
          {
            if( upperBound > 0.0 && lowerBound <= 0.0 )
            {
              GeneralPath corner = new GeneralPath();
              corner.moveTo( otherX, ys[second] );
              corner.lineTo( (float)( otherX - getXOffset() ), (float)( ys[second] + getYOffset() ) );
              corner.lineTo( (float)( otherX - getXOffset() - 3.0 ), ys[second] );
              corner.closePath();
              domainShadowPath.append( corner, false );
              top = new GeneralPath();
              top.moveTo( otherX, ys[second] );
              top.lineTo( (float)( otherX - getXOffset() ), (float)( ys[second] + getYOffset() ) );
              top.lineTo( xs[second], (float)( ys[second] + getYOffset() ) );
              top.lineTo( (float)( xs[second] + getXOffset() ), ys[second] );
            }
            // Whole range negative: the face is emptied and the plane piece is rebuilt from a cut
            // at the upper bound.
            if( upperBound < 0.0 && lowerBound < 0.0 )
            {
              path = new GeneralPath();
              top = new GeneralPath();
              setClipToValue( upperBound, plot, axis, dataArea, plotArea );
              this.clipArea.intersect( new Area( itemOutlinePath ) );
              if( updateSegmentBounds( horizontal, true, inverted ) )
              {
                top.moveTo( clipMinX, (float)( ys[second] + getYOffset() ) );
                top.lineTo( x, (float)( ys[second] + getYOffset() ) );
                top.lineTo( (float)( x + getXOffset() ), ys[second] );
                top.lineTo( (float)( clipMinX + getXOffset() ), ys[second] );
                GeneralPath corner = new GeneralPath();
                corner.moveTo( clipMinX, (float)( ys[second] + getYOffset() ) );
                corner.lineTo( (float)( clipMinX + getXOffset() ), ys[second] );
                corner.lineTo( clipMinX - 3.0F, ys[second] );
                corner.closePath();
                domainShadowPath.append( corner, false );
              }
            }
            // Whole range positive: both crossings are found, and when the top ends below the
            // lower bound the face becomes the piece between them.
            if( upperBound > 0.0 && lowerBound > 0.0 )
            {
              setClipToValue( upperBound, plot, axis, dataArea, plotArea );
              this.clipArea.intersect( new Area( itemOutlinePath ) );
              updateSegmentBounds( horizontal, true, inverted );
              // clipMaxX is saved here because the next cut overwrites it.
              float upperClipX = clipMaxX;
              setClipToValue( lowerBound, plot, axis, dataArea, plotArea );
              this.clipArea.intersect( new Area( itemOutlinePath ) );
              if( updateSegmentBounds( horizontal, false, inverted ) && toValue < lowerBound )
              {
                path = new GeneralPath();
                path.moveTo( clipMinX, (float)lowerBoundY );
                path.lineTo( (float)( clipMinX + getXOffset() ), (float)( lowerBoundY - getYOffset() ) );
                path.lineTo( (float)( upperClipX + getXOffset() ), ys[second] );
                path.lineTo( upperClipX, (float)( ys[second] + getYOffset() ) );
                path.closePath();
              }
              top.moveTo( (float)( upperClipX + getXOffset() ), ys[second] );
              top.lineTo( otherX, ys[second] );
              top.lineTo( (float)( otherX - getXOffset() ), (float)( ys[second] + getYOffset() ) );
              top.lineTo( upperClipX, (float)( ys[second] + getYOffset() ) );
              GeneralPath corner = new GeneralPath();
              corner.moveTo( otherX, ys[second] );
              corner.lineTo( (float)( otherX - getXOffset() - 1.0 ), ys[second] );
              corner.lineTo( (float)( otherX - getXOffset() - 1.0 ), (float)( ys[second] + getYOffset() ) );
              corner.closePath();
              domainShadowPath.append( corner, false );
            }
            // A top falling through zero while zero lies inside the range: the face is cut at
            // zero.
            if( fromValue > 0.0 && toValue < 0.0 && upperBound > 0.0 && lowerBound <= 0.0 )
            {
              setClipToValue( 0.0, plot, axis, dataArea, plotArea );
              this.clipArea.intersect( new Area( itemOutlinePath ) );
              if( updateSegmentBounds( horizontal, false, inverted ) )
              {
                path = createSegmentPath( xs[second], ys[second], (float)( xs[second] + getXOffset() ),
                                          (float)( ys[second] - getYOffset() ), axis.isInverted(), false );
              }
            }
          }
          if( top.getCurrentPoint() != null )
          {
            top.closePath();
          }
          rangeShadowPath.append( top, false );
        }
      }
      else if( fromValue < toValue )
      {
        // Rising top at the lower bound: the face runs from the visible end to the right-hand
        // crossing corner. On a normal axis, when the top rises through zero, the left-hand corner
        // is used instead.
        path.moveTo( shiftedX, shiftedY );
        path.lineTo( x, y );
        path.lineTo( xs[second], ys[second] );
        path.lineTo( (float)( xs[second] + getXOffset() ), (float)( ys[second] - getYOffset() ) );
        path.closePath();
        if( !rangeInverted && fromValue < 0.0 && toValue > 0.0 )
        {
          path = new GeneralPath();
          path.moveTo( shiftedX, shiftedY );
          path.lineTo( x, y );
          path.lineTo( xs[first], ys[first] );
          path.lineTo( (float)( xs[first] + getXOffset() ), (float)( ys[first] - getYOffset() ) );
          path.closePath();
        }
        // Inverted axis with the top rising through zero: the face is cut at zero, and the plane
        // piece from the crossing to otherX is appended to it.
        if( rangeInverted && fromValue < 0.0 && toValue > 0.0 )
        {
          setClipToValue( 0.0, plot, axis, dataArea, plotArea );
          this.clipArea.intersect( new Area( itemPath ) );
          path = createSegmentPath( xs[second], ys[second], (float)( xs[second] + getXOffset() ),
                                    (float)( ys[second] - getYOffset() ), axis.isInverted(), false );
          GeneralPath top = new GeneralPath();
          top.moveTo( xs[second], ys[first] );
          top.lineTo( (float)( xs[second] + getXOffset() ), (float)( ys[first] - getYOffset() ) );
          top.lineTo( otherX, (float)( ys[first] - getYOffset() ) );
          top.lineTo( (float)( otherX - getXOffset() ), ys[first] );
          top.closePath();
          path.append( top, false );
        }
      }
      else if( rangeInverted && fromValue > 0.0 && toValue < 0.0 )
      {
        // Inverted axis with the top falling through zero: the face is rebuilt from a cut at zero
        // and joined with a plane piece out to otherX.
        setClipToValue( 0.0, plot, axis, dataArea, plotArea );
        this.clipArea.intersect( new Area( itemPath ) );
        path = createSegmentPath( x, y, shiftedX, shiftedY, true, false );
        GeneralPath top = new GeneralPath();
        top.moveTo( xs[first], ys[first] );
        top.lineTo( (float)( xs[first] + getXOffset() ), (float)( ys[second] - getYOffset() ) );
        top.lineTo( otherX, (float)( ys[second] - getYOffset() ) );
        top.lineTo( (float)( otherX - getXOffset() ), ys[first] );
        top.closePath();
        path.append( top, false );
      }
      else
      {
        // Other falling tops. Through zero with a negative lower bound, the face is cut at zero;
        // otherwise it ends at the right-hand corner and its up-right copy.
        path.moveTo( x, y );
        path.lineTo( shiftedX, shiftedY );
        path.lineTo( (float)( xs[second] + getXOffset() ), ys[second] );
        path.lineTo( xs[second], (float)( ys[second] + getYOffset() ) );
        path.closePath();
        if( fromValue > 0.0 && toValue < 0.0 && lowerBound < 0.0 )
        {
          setClipToValue( 0.0, plot, axis, dataArea, plotArea );
          this.clipArea.intersect( new Area( itemPath ) );
          path = createSegmentPath( x, y, shiftedX, shiftedY, rangeInverted, false );
        }
        else
        {
          path = new GeneralPath();
          path.moveTo( x, y );
          path.lineTo( shiftedX, shiftedY );
          path.lineTo( (float)( xs[second] + getXOffset() ), (float)( ys[second] - getYOffset() ) );
          path.lineTo( xs[second], ys[second] );
          path.closePath();
        }
      }
    }
    else
    {
      // Horizontal charts: the clip area's edge at its leftmost x, with minY and maxY along it,
      // takes the place of the corner pair, and maxX is the rightmost x.
      float minX = xs[0];
      float maxX = xs[0];
      float minY = ys[0];
      float maxY = ys[0];
      for( int n = 1; n < 4; n++ )
      {
        if( xs[n] < minX )
        {
          minX = xs[n];
        }
        if( xs[n] > maxX )
        {
          maxX = xs[n];
        }
      }
      for( int n = 0; n < 4; n++ )
      {
        if( xs[n] == minX && ys[n] < minY )
        {
          minY = ys[n];
        }
        if( xs[n] == minX && ys[n] > maxY )
        {
          maxY = ys[n];
        }
      }
      if( aboveUpper )
      {
        if( fromValue < toValue )
        {
          // Horizontal, upper bound, rising top: the face runs from the visible end to the
          // crossing edge at minX.
          path.moveTo( x, y );
          path.lineTo( shiftedX, shiftedY );
          path.lineTo( (float)( minX + getXOffset() ), minY );
          path.lineTo( minX, maxY );
          path.closePath();
          if( !inverted )
          {
            // Normal axis with the top rising from below both the lower bound and zero to above
            // zero: the face is cut at the lower bound when that is positive, otherwise at zero.
            if( toValue > 0.0 && fromValue < 0.0 && fromValue < lowerBound )
            {
              if( lowerBound > 0.0 )
              {
                setClipToValue( lowerBound, plot, axis, dataArea, plotArea );
              }
              else
              {
                setClipToValue( 0.0, plot, axis, dataArea, plotArea );
              }
              this.clipArea.intersect( new Area( path ) );
              path = createSegmentPath( minX, maxY, (float)( minX + getXOffset() ), minY, axis.isInverted(), true );
            }
            GeneralPath top = new GeneralPath();
            // Whole range negative: the face is dropped and the plane piece is built from the
            // upper-bound crossing, which updateSegmentBounds returns in clipMaxX as a y position
            // here.
            if( upperBound < 0.0 && lowerBound < 0.0 )
            {
              path = new GeneralPath();
              setClipToValue( upperBound, plot, axis, dataArea, plotArea );
              this.clipArea.intersect( new Area( itemOutlinePath ) );
              if( updateSegmentBounds( horizontal, true, inverted ) )
              {
                GeneralPath corner = new GeneralPath();
                corner.moveTo( minX, clipMaxX );
                corner.lineTo( (float)( minX + getXOffset() ), (float)( clipMaxX - getYOffset() ) );
                corner.lineTo( (float)( minX + getXOffset() ), clipMaxX + 3.0F );
                corner.closePath();
                domainShadowPath.append( corner, false );
                top.moveTo( minX, clipMaxX );
                top.lineTo( (float)( minX + getXOffset() ), (float)( clipMaxX - getYOffset() ) );
                top.lineTo( (float)( minX + getXOffset() ), shiftedY );
                top.lineTo( minX, (float)( shiftedY + getYOffset() ) );
              }
            }
            else
            {
              // Otherwise the plane piece runs from the crossing edge to otherX, which is a
              // category y position in horizontal charts.
              GeneralPath corner = new GeneralPath();
              corner.moveTo( minX, (float)( otherX + getYOffset() ) );
              corner.lineTo( (float)( minX + getXOffset() ), otherX );
              corner.lineTo( (float)( minX + getXOffset() ), (float)( otherX + getYOffset() ) );
              corner.closePath();
              domainShadowPath.append( corner, false );
              top.moveTo( minX, maxY );
              top.lineTo( (float)( minX + getXOffset() ), minY );
              top.lineTo( (float)( minX + getXOffset() ), otherX );
              top.lineTo( minX, (float)( otherX + getYOffset() ) );
            }
            top.closePath();
            rangeShadowPath.append( top, false );
          }
          // Inverted axis with the start below both the lower bound and zero: the face is cut at
          // the lower bound or at zero, and a side piece along the lower-bound line is added to
          // it.
          if( inverted && toValue > 0.0 && fromValue < 0.0 && fromValue < lowerBound )
          {
            setClipToValue( lowerBound, plot, axis, dataArea, plotArea );
            this.clipArea.intersect( new Area( itemOutlinePath ) );
            if( updateSegmentBounds( horizontal, false, inverted ) )
            {
              if( lowerBound > 0.0 )
              {
                setClipToValue( lowerBound, plot, axis, dataArea, plotArea );
              }
              else
              {
                setClipToValue( 0.0, plot, axis, dataArea, plotArea );
              }
              this.clipArea.intersect( new Area( path ) );
              GeneralPath segment = createSegmentPath( minX, maxY, (float)( minX + getXOffset() ), minY,
                                                       axis.isInverted(), true );
              GeneralPath side = new GeneralPath();
              side.moveTo( (float)lowerBoundY, y );
              side.lineTo( (float)( lowerBoundY + getXOffset() ), (float)( y - getYOffset() ) );
              side.lineTo( (float)( lowerBoundY + getXOffset() ), (float)( clipMaxX - getYOffset() ) );
              side.lineTo( (float)lowerBoundY, clipMaxX );
              side.closePath();
              path = segment;
              segment.append( side, false );
            }
          }
        }
        else
        {
          // Horizontal, upper bound, falling top: the face runs from the visible end to the
          // crossing edge.
          path.moveTo( x, y );
          path.lineTo( shiftedX, shiftedY );
          path.lineTo( minX, minY );
          path.lineTo( minX, maxY );
          path.closePath();
          // Normal axis with the top falling through zero past the lower bound: the face is
          // rebuilt from the lower-bound crossing.
          if( !inverted && fromValue > 0.0 && toValue < 0.0 && toValue < lowerBound )
          {
            setClipToValue( lowerBound, plot, axis, dataArea, plotArea );
            this.clipArea.intersect( new Area( itemPath ) );
            if( updateSegmentBounds( horizontal, false, inverted ) )
            {
              path = new GeneralPath();
              path.moveTo( (float)lowerBoundY, clipMaxX );
              path.lineTo( (float)( lowerBoundY + getXOffset() ), (float)( clipMaxX - getYOffset() ) );
              path.lineTo( minX, minY );
              path.lineTo( minX, maxY );
              path.closePath();
            }
          }
          // Normal axis: the plane piece is queued. When the range is wholly negative, it is
          // rebuilt between the lower and upper crossings.
          if( !inverted )
          {
            GeneralPath top = new GeneralPath();
            if( upperBound < 0.0 && lowerBound < 0.0 )
            {
              setClipToValue( lowerBound, plot, axis, dataArea, plotArea );
              this.clipArea.intersect( new Area( itemPath ) );
              boolean lowerFound = updateSegmentBounds( horizontal, false, inverted );
              GeneralPath bounded = new GeneralPath();
              if( lowerFound )
              {
                bounded.moveTo( (float)lowerBoundY, clipMaxX );
                bounded.lineTo( (float)( lowerBoundY + getXOffset() ), (float)( clipMaxX - getYOffset() ) );
              }
              setClipToValue( upperBound, plot, axis, dataArea, plotArea );
              this.clipArea.intersect( new Area( itemOutlinePath ) );
              if( updateSegmentBounds( horizontal, true, inverted ) )
              {
                bounded.lineTo( maxX, (float)( clipMinX - getYOffset() ) );
                bounded.lineTo( minX, clipMinX );
                bounded.closePath();
                path = bounded;
                GeneralPath corner = new GeneralPath();
                corner.moveTo( minX, (float)( shiftedY + getYOffset() ) );
                corner.lineTo( (float)( minX + getXOffset() ), shiftedY );
                corner.lineTo( (float)( minX + getXOffset() ), (float)( shiftedY + getYOffset() ) );
                corner.closePath();
                domainShadowPath.append( corner, false );
                top.moveTo( minX, clipMinX );
                top.lineTo( (float)( minX + getXOffset() ), (float)( clipMinX - getYOffset() ) );
                top.lineTo( (float)( minX + getXOffset() ), shiftedY );
                top.lineTo( minX, (float)( shiftedY + getYOffset() ) );
              }
            }
            else
            {
              GeneralPath corner = new GeneralPath();
              corner.moveTo( minX, maxY );
              corner.lineTo( (float)( minX + getXOffset() ), maxY + 3.0F );
              corner.lineTo( (float)( minX + getXOffset() ), (float)( maxY - getYOffset() ) );
              corner.closePath();
              domainShadowPath.append( corner, false );
              top.moveTo( minX, maxY );
              top.lineTo( minX, (float)( otherX + getYOffset() ) );
              top.lineTo( (float)( minX + getXOffset() ), otherX );
              top.lineTo( (float)( minX + getXOffset() ), (float)( maxY - getYOffset() ) );
            }
            top.closePath();
            rangeShadowPath.append( top, false );
          }
          // Inverted axis with the top falling through zero past the lower bound: the face is
          // rebuilt from the lower crossing, and a side piece along the lower-bound line is added.
          if( inverted && fromValue > 0.0 && toValue < 0.0 && toValue < lowerBound )
          {
            setClipToValue( lowerBound, plot, axis, dataArea, plotArea );
            this.clipArea.intersect( new Area( itemOutlinePath ) );
            if( updateSegmentBounds( horizontal, false, inverted ) )
            {
              path = new GeneralPath();
              path.moveTo( (float)lowerBoundY, clipMinX );
              path.lineTo( (float)( lowerBoundY + getXOffset() ), (float)( clipMinX - getYOffset() ) );
              path.lineTo( maxX, (float)( maxY - getYOffset() ) );
              path.lineTo( minX, maxY );
              path.closePath();
              GeneralPath side = new GeneralPath();
              side.moveTo( (float)lowerBoundY, y );
              side.lineTo( (float)( lowerBoundY + getXOffset() ), (float)( y - getYOffset() ) );
              side.lineTo( (float)( lowerBoundY + getXOffset() ), (float)( clipMinX - getYOffset() ) );
              side.lineTo( (float)lowerBoundY, clipMinX );
              side.closePath();
              path.append( side, false );
            }
          }
        }
      }
    }
    // Every result, whichever branch built it, is also appended to shadowPath.
    shadowPath.append( path, false );
    return path;
  }

  /**
   * Sets clipArea to the plane of one axis value: a parallelogram from the value's line on the
   * front plane to the same line moved by the depth offsets. Vertical example with dataArea x 0, a
   * plotArea right edge of 388 and the value at y 100: (0, 100), (12, 92), (400, 92), (388, 100).
   * The int casts truncate, so the strip edges can sit up to one unit from the float positions.
   */
  private void setClipToValue( double value, CategoryPlot plot, ValueAxis axis, Rectangle2D dataArea,
                               Rectangle2D plotArea )
  {
    Polygon polygon = new Polygon();
    PlotOrientation orientation = plot.getOrientation();
    if( orientation == PlotOrientation.HORIZONTAL )
    {
      // Horizontal: the value line runs down the plot at x, and the strip spans from the bottom of
      // plotArea to its top, shifted up by yOffset.
      float x = (float)axis.valueToJava2D( value, plotArea, plot.getRangeAxisEdge() );
      float y = (float)plotArea.getMaxY();
      polygon.addPoint( (int)x, (int)y );
      polygon.addPoint( (int)( x + getXOffset() ), (int)( y - getYOffset() ) );
      polygon.addPoint( (int)( x + getXOffset() ), (int)( plotArea.getMinY() - getYOffset() ) );
      polygon.addPoint( (int)x, (int)plotArea.getMinY() );
    }
    else if( orientation == PlotOrientation.VERTICAL )
    {
      float y = (float)axis.valueToJava2D( value, plotArea, plot.getRangeAxisEdge() );
      float x = (float)dataArea.getX();
      polygon.addPoint( (int)x, (int)y );
      polygon.addPoint( (int)( x + getXOffset() ), (int)( y - getYOffset() ) );
      polygon.addPoint( (int)( plotArea.getMaxX() + getXOffset() ), (int)( y - getYOffset() ) );
      polygon.addPoint( (int)plotArea.getMaxX(), (int)y );
    }
    clipArea = new Area( polygon );
  }

  /**
   * Works like setClipToValue but stores the result in baseClipArea, and in vertical charts the
   * second point keeps the left x, so the left edge is vertical rather than slanted. With the
   * example above the points are (0, 100), (0, 92), (400, 92), (388, 100).
   */
  private void setBaseClipToValue( double value, CategoryPlot plot, ValueAxis axis, Rectangle2D dataArea,
                                   Rectangle2D plotArea )
  {
    Polygon polygon = new Polygon();
    PlotOrientation orientation = plot.getOrientation();
    if( orientation == PlotOrientation.HORIZONTAL )
    {
      float x = (float)axis.valueToJava2D( value, plotArea, plot.getRangeAxisEdge() );
      float y = (float)plotArea.getMaxY();
      polygon.addPoint( (int)x, (int)y );
      polygon.addPoint( (int)( x + getXOffset() ), (int)( y - getYOffset() ) );
      polygon.addPoint( (int)( x + getXOffset() ), (int)( plotArea.getMinY() - getYOffset() ) );
      polygon.addPoint( (int)x, (int)plotArea.getMinY() );
    }
    else if( orientation == PlotOrientation.VERTICAL )
    {
      float y = (float)axis.valueToJava2D( value, plotArea, plot.getRangeAxisEdge() );
      float x = (float)dataArea.getX();
      polygon.addPoint( (int)x, (int)y );
      polygon.addPoint( (int)x, (int)( y - getYOffset() ) );
      polygon.addPoint( (int)( plotArea.getMaxX() + getXOffset() ), (int)( y - getYOffset() ) );
      polygon.addPoint( (int)plotArea.getMaxX(), (int)y );
    }
    baseClipArea = new Area( polygon );
  }

  /**
   * Reads the first four corners of clipArea and stores the ends of the edge where a band meets a
   * strip in clipMinX and clipMaxX. It returns false when clipArea is empty and leaves both fields
   * unchanged. Horizontal charts store y values: the smallest and largest y at the leftmost x.
   */
  private boolean updateSegmentBounds( boolean horizontal, boolean atUpperBound, boolean inverted )
  {
    if( this.clipArea.isEmpty() )
    {
      return false;
    }
    float[] xs = new float[4];
    float[] ys = new float[4];
    int count = 0;
    float[] coords = new float[6];
    PathIterator iterator = this.clipArea.getPathIterator( null );
    while( !iterator.isDone() )
    {
      switch( iterator.currentSegment( coords ) )
      {
        case PathIterator.SEG_MOVETO:
          xs[count] = coords[0];
          ys[count] = coords[1];
          break;
        case PathIterator.SEG_LINETO:
          xs[count] = coords[0];
          ys[count] = coords[1];
          break;
        default:
          break;
      }
      iterator.next();
      if( ++count == 4 )
      {
        break;
      }
    }
    int first = 0;
    int second = 0;
    if( !horizontal )
    {
      for( int n = 1; n < 4; n++ )
      {
        // Vertical: first is the first corner after 0 lying lower than corner 0, except that on an
        // inverted axis at the lower bound, corners with y below (int) lowerBoundY are not picked.
        // On a normal axis, xs 18, 10, 50, 58 with ys 92, 100, 100, 92 give first 1 and second 2,
        // so clipMinX is 10 and clipMaxX 50.
        if( ( atUpperBound || !inverted || !( ys[n] < (int)lowerBoundY ) ) && ys[n] > ys[0] )
        {
          first = n;
          break;
        }
      }
      for( int n = 0; n < 4; n++ )
      {
        if( n != first && ys[n] == ys[first] )
        {
          second = n;
          if( xs[first] > xs[second] )
          {
            second = first;
          }
          break;
        }
      }
      if( inverted && !atUpperBound )
      {
        clipMinX = xs[first];
        clipMaxX = xs[second];
        return true;
      }
      clipMinX = xs[first];
      clipMaxX = xs[second];
      return true;
    }
    float minX = xs[0];
    float minY = ys[0];
    float maxY = ys[0];
    for( int n = 1; n < 4; n++ )
    {
      if( xs[n] < minX )
      {
        minX = xs[n];
      }
    }
    for( int n = 0; n < 4; n++ )
    {
      if( xs[n] == minX && ys[n] < minY )
      {
        minY = ys[n];
      }
      if( xs[n] == minX && ys[n] > maxY )
      {
        maxY = ys[n];
      }
    }
    if( inverted )
    {
      if( atUpperBound )
      {
        clipMinX = minY;
        clipMaxX = maxY;
      }
      else
      {
        clipMinX = minY;
        clipMaxX = maxY;
      }
    }
    else if( atUpperBound )
    {
      clipMinX = minY;
      clipMaxX = maxY;
    }
    else
    {
      clipMinX = minY;
      clipMaxX = maxY;
    }
    return true;
  }

  /**
   * Draws a ValueMarker as a parallelogram on the plane of its value, with the label anchored to
   * that shape's bounds; other markers go to the superclass. It rewrites rangeInverted, the bounds
   * and their positions, which drawItem also reads.
   */
  public final void drawRangeMarker( Graphics2D g2, CategoryPlot plot, ValueAxis axis, Marker marker,
                                     Rectangle2D dataArea )
  {
    rangeInverted = axis.isInverted();
    if( marker instanceof ValueMarker )
    {
      double value = ( (ValueMarker)marker ).getValue();
      // On an inverted axis the range test is skipped, and an out-of-range value is then drawn
      // subject to the position clamp below.
      if( !axis.getRange().contains( value ) && !rangeInverted )
      {
        return;
      }
      Rectangle2D adjusted = new Rectangle2D.Double( dataArea.getX(), dataArea.getY() + getYOffset(),
                                                     dataArea.getWidth() - getXOffset(),
                                                     dataArea.getHeight() - getYOffset() );
      upperBound = axis.getUpperBound();
      lowerBound = axis.getLowerBound();
      lowerBoundY = axis.valueToJava2D( lowerBound, adjusted, plot.getRangeAxisEdge() );
      upperBoundY = axis.valueToJava2D( upperBound, adjusted, plot.getRangeAxisEdge() );
      GeneralPath path = null;
      PlotOrientation orientation = plot.getOrientation();
      if( orientation == PlotOrientation.HORIZONTAL )
      {
        float x = (float)axis.valueToJava2D( value, adjusted, plot.getRangeAxisEdge() );
        // On an inverted axis, a horizontal position greater than lowerBoundY is set to
        // lowerBoundY; in vertical charts the same is done for a position smaller than it.
        if( rangeInverted && x > (float)lowerBoundY )
        {
          x = (float)lowerBoundY;
        }
        float y = (float)adjusted.getMaxY();
        path = new GeneralPath();
        path.moveTo( x, y );
        path.lineTo( (float)( x + getXOffset() ), y - (float)getYOffset() );
        path.lineTo( (float)( x + getXOffset() ), (float)( adjusted.getMinY() - getYOffset() ) );
        path.lineTo( x, (float)adjusted.getMinY() );
        path.closePath();
      }
      else if( orientation == PlotOrientation.VERTICAL )
      {
        float y = (float)axis.valueToJava2D( value, adjusted, plot.getRangeAxisEdge() );
        if( rangeInverted && y < (float)lowerBoundY )
        {
          y = (float)lowerBoundY;
        }
        float x = (float)dataArea.getX();
        path = new GeneralPath();
        path.moveTo( x, y );
        path.lineTo( x + (float)xOffset, y - (float)yOffset );
        path.lineTo( (float)( adjusted.getMaxX() + xOffset ), y - (float)yOffset );
        path.lineTo( (float)adjusted.getMaxX(), y );
        path.closePath();
      }
      // Filled with the marker paint, then outlined with its outline paint; the stroke left from
      // earlier drawing stays in effect.
      g2.setPaint( marker.getPaint() );
      g2.fill( path );
      g2.setPaint( marker.getOutlinePaint() );
      g2.draw( path );

      String label = marker.getLabel();
      RectangleAnchor anchor = marker.getLabelAnchor();
      if( label != null )
      {
        g2.setFont( marker.getLabelFont() );
        g2.setPaint( marker.getLabelPaint() );
        // The anchor point is computed from the marker shape's bounding box, with the label offset
        // applied using LengthAdjustmentType.EXPAND.
        Point2D coordinates = calculateRangeMarkerTextAnchorPoint( g2, orientation, dataArea,
                                                                   path.getBounds2D(), marker.getLabelOffset(),
                                                                   LengthAdjustmentType.EXPAND, anchor );
        TextUtilities.drawAlignedString( label, g2, (float)coordinates.getX(), (float)coordinates.getY(),
                                         marker.getLabelTextAnchor() );
        return;
      }
    }
    else
    {
      super.drawRangeMarker( g2, plot, axis, marker, dataArea );
    }
  }

  /**
   * Horizontal depth used for every shifted point; part of Effect3D.
   */
  public final double getXOffset()
  {
    return xOffset;
  }

  /**
   * Vertical depth used for every shifted point; part of Effect3D.
   */
  public final double getYOffset()
  {
    return yOffset;
  }
}
