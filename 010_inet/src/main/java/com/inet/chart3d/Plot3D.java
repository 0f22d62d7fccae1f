package com.inet.chart3d;

import com.inet.chart3d.axis.ChartAxis;
import com.inet.chart3d.geom.BarItem;
import com.inet.chart3d.geom.CellOutline;
import com.inet.chart3d.geom.Point4;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.Renderer3D;
import com.inet.chart3d.geom.ViewParams;
import com.inet.chart3d.painter.PolygonRenderer;
import com.inet.chart3d.painter.PrimitivePainter;
import com.inet.chart3d.painter.ShapePainter;
import com.inet.chart3d.painter.StylePainter;
import com.inet.chart3d.painter.StylePainters;
import org.jfree.chart.plot.DrawingSupplier;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DatasetUtilities;
import com.inet.report.chart.jfree.ChartDrawingSupplier;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Implements a basic 3D plot.
 */
@SuppressWarnings( "nls" )
public class Plot3D extends Plot {

  /* state for drawing */
  private Renderer3D            scene;

  // Axes
  /* key - axis type, value - axis */
  private Hashtable<Integer, ChartAxis> axes;

  // Element colors and paints
  private Hashtable<String, Paint> seriesPaints;
  /**
   * The grid is drawn only when this flag is true and gridLinesPaint is not null.
   */
  private boolean               gridLinesVisible;
  private Paint                 gridLinesPaint;
  /**
   * A null paint for a wall, the floor or an axis means that element is skipped in
   * drawWallsAndGrid.
   */
  private Paint                 wallPaint;
  private Paint                 floorPaint;
  private Paint                 rowAxisPaint;
  private Paint                 columnAxisPaint;
  private Paint                 summaryAxisPaint;
  private boolean               drawOutline;

  /**
   * If true, paints are chosen by row index; if false, by column index. See getPaint.
   */
  private boolean               colorByRows;

  private CategoryDataset       categoryDataset;

  // Visible element presentation flags
  private boolean               summaryValuesVisible;
  private boolean               summaryValuesLabelsVisible;

  private Font                  summaryValuesFont;
  private Paint                 summaryValuesPaint;

  private NumberFormat          summaryValuesFormatter;

  private ChartStyle            chartStyle;
  /**
   * Stays null until setRange or getRange is called. getRange fills it with an automatic range;
   * drawWallsAndGrid and drawFloorShade read this field directly.
   */
  private Range                 range;

  private boolean               autoSummaryAxisFormatting;

  /**
   * At most one of divisionsCount and stepWidth is non-null; each setter clears the other when
   * given a non-null value.
   */
  private Integer               divisionsCount;
  private Double                stepWidth;
  /**
   * Flips the zero plane in drawFloorShade from the lower side of the cube to the upper side.
   */
  private boolean               inverted;


  /**
   * Creates an empty plot object.
   */
  public Plot3D()
  {
    // A plot without data; draw shows only the no-data message until setDataset is called.
    this( null );
  }


  /**
   * Creates a plot object with given dataset.
   * @param dataset
   */
  public Plot3D( CategoryDataset dataset )
  {
    super();

    // set dataset
    setDataset( dataset );

    // setDataset runs before these fields are set, so it must not use scene, axes or seriesPaints.
    scene = new Renderer3D();

    /* key - axis type, value - axis */
    axes = new Hashtable<>();
    // Must be created before setDrawingSupplier below, because that method clears this table.
    this.seriesPaints = new Hashtable<>();
    gridLinesVisible = true;
    gridLinesPaint = Color.LIGHT_GRAY;
    floorPaint = new Color( 0xb4, 0xb4, 0xb4 );
    wallPaint = new Color( 230, 230, 230 );
    rowAxisPaint = new Color( 221, 221, 221 );
    columnAxisPaint = new Color( 221, 221, 221 );
    summaryAxisPaint = new Color( 221, 221, 221 );
    drawOutline = false;

    colorByRows = true;

    summaryValuesVisible = false;
    summaryValuesLabelsVisible = false;

    summaryValuesFont = ChartAxis.DEFAULT_TICK_LABEL_FONT;
    summaryValuesPaint = Color.BLACK;

    summaryValuesFormatter = new DecimalFormat( "#" );

    chartStyle = ChartStyle.DEFAULT_STYLE;

    autoSummaryAxisFormatting = true;

    inverted = false;

    // getPaint casts the supplier to ChartDrawingSupplier, so any supplier set later must be of
    // that type.
    setDrawingSupplier( new ChartDrawingSupplier() );
  }


  /**
   * Sets the view parameters of the scene.
   */
  public void setViewParams( ViewParams viewParams )
  {
    scene.setViewParams( viewParams );
  }

  public ViewParams getViewParams()
  {
    return scene.getViewParams();
  }

  /**
   * Main drawing method.
   * @param g2
   * @param area
   * @param anchor
   * @param parentState
   * @param info
   * @see org.jfree.chart.plot.Plot#draw(java.awt.Graphics2D, java.awt.geom.Rectangle2D,
   *      java.awt.geom.Point2D, org.jfree.chart.plot.PlotState,
   *      org.jfree.chart.plot.PlotRenderingInfo)
   */
  @Override
  public void draw( Graphics2D g2, Rectangle2D area, Point2D anchor, PlotState parentState, PlotRenderingInfo info )
  {
    // Check area
    boolean areaTooSmall = area.getWidth() <= 100.0;
    // Plots 100 pixels or smaller in either dimension are skipped with no output. The no-data
    // message is drawn only when data is missing, not when the area is too small.
    areaTooSmall |= area.getHeight() <= 100.0;

    // Check data
    boolean noData = DatasetUtilities.isEmptyOrNull(getDataset());

    if (areaTooSmall || noData) {
      if (noData) {
        drawNoDataMessage(g2, area);
      }
      return;
    }

    // Draw the chart content
    g2.setStroke( new BasicStroke( 1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND ) );
    // Trims the area passed in by the caller, so the caller's rectangle shrinks by the insets.
    getInsets().trim( area );
    drawBackground( g2, area );
    // Basic background drawing is done, from here on clean up these settings to avoid side effects
    Shape saveClip = g2.getClip();
    Composite saveComposite = g2.getComposite();
    // Clip, composite and transform are saved here and restored after drawScene, so the
    // translation, foreground alpha and clip used for the scene do not leak into later drawing.
    AffineTransform savedTransform = g2.getTransform();
    g2.clip( area );

    drawScene( g2, area );

    g2.setClip( saveClip );
    g2.setComposite( saveComposite );
    g2.setTransform( savedTransform );
  }


  protected void drawScene( Graphics2D g2, Rectangle2D area )
  {
    scene.setGraphics( g2 );
    scene.setPaint( Color.BLACK );

    PlotContext ctx = new PlotContext( this, area );

    // Cloned so that trimming for labels keeps the full plot area in the context; only the copy is
    // trimmed.
    Rectangle2D trimmedArea = (Rectangle2D) area.clone();
    Chart3DUtilities.labelInsets( scene, ctx ).trim( trimmedArea );
    ctx.setTrimmedArea( trimmedArea );

    // fitPlotArea translates the graphics by the returned offset; the last line of this method
    // undoes that translation.
    Point2D translate = Chart3DUtilities.fitPlotArea( scene, ctx );

    // Draw the walls, floor and grid
    drawWallsAndGrid( ctx );
    // Draw the axes
    drawAxes( ctx );
    // Draw the series
    scene.getGraphics().setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, getForegroundAlpha() ) );
    // Foreground alpha applies only to the series; walls, grid and axes are drawn before it is set
    // and stay opaque.
    drawSeries( ctx );

    // Revert coordinate transformation in graphics context performed by fitPlotArea method
    scene.getGraphics().translate( -translate.getX(), -translate.getY() );
  }


  protected void drawWallsAndGrid( PlotContext ctx )
  {
    // Cube coordinates span 2 units vertically, from corners 0 to 3 at the floor to corners 4 to 6
    // at the top; the grid offsets below are fractions of those 2 units.
    Point4[] corners = Chart3DUtilities.CUBE_CORNERS;
    Polygon3D floor = new Polygon3D( new Point4[] { corners[0], corners[1], corners[2], corners[3] } );
    Polygon3D wallLeft = new Polygon3D( new Point4[] { corners[0], corners[4], corners[5], corners[1] } );
    Polygon3D wallRight = new Polygon3D( new Point4[] { corners[1], corners[5], corners[6], corners[2] } );

    Paint oldPaint = scene.getPaint();

    // Wall paint
    if( getWallPaint() != null )
    {
      scene.setPaint( getWallPaint() );
      scene.fillPolygon( wallLeft );
      scene.fillPolygon( wallRight );
    }

    // Floor paint
    if( getFloorPaint() != null )
    {
      scene.setPaint( getFloorPaint() );
      scene.fillPolygon( floor );
      // The zero-level shade is drawn only when a floor paint is set, because it is called from
      // inside this block.
      drawFloorShade();
    }

    // Row axis paint
    if( getRowAxisPaint() != null )
    {
      scene.setPaint( getRowAxisPaint() );
      scene.drawLine( corners[0], corners[3] );
      scene.drawLine( corners[1], corners[2] );
    }

    // Column axis paint
    if( getColumnAxisPaint() != null )
    {
      scene.setPaint( getColumnAxisPaint() );
      scene.drawLine( corners[0], corners[1] );
      scene.drawLine( corners[3], corners[2] );
    }

    // Summary axis paint
    if( getSummaryAxisPaint() != null )
    {
      scene.setPaint( getSummaryAxisPaint() );

      // Vertical edges of the walls
      scene.drawLine( corners[0], corners[4] );
      scene.drawLine( corners[1], corners[5] );
      scene.drawLine( corners[2], corners[6] );

      // Draw horizontal lines
      scene.drawLine( corners[4], corners[5] );
      scene.drawLine( corners[5], corners[6] );
    }

    // Paint grid lines
    if( isGridLinesVisible() == true && getGridLinesPaint() != null )
    {
      // (re-)draw grid lines
      if( stepWidth != null && stepWidth > 0.0 )
      {
        // float-based grid lines
        scene.setPaint( getGridLinesPaint() );

        // This branch reads the range field directly, so it expects that getRange or setRange has
        // already set it.
        double lowerRange = range.getLowerBound();
        double upperRange = range.getUpperBound();
        double step = stepWidth.doubleValue();

        // Starts at 1 so that no line is drawn on the floor itself; the loop ends before the upper
        // bound, so no line is drawn on the top edge either.
        int h = 1;
        while( true )
        {
          // Example: range 0..100 with step 25 gives lines at 25, 50 and 75; the offset is
          // 2/100*25 = 0.5 cube units per step.
          double value = lowerRange + h * step;

          // break, when outside range
          if( value >= upperRange )
            break;

          // offset of one step in cube coordinates
          double offset = 2.0 / (upperRange - lowerRange) * step;

          Point4 p0 = corners[0].translateY( offset * h );
          Point4 p1 = corners[1].translateY( offset * h );
          Point4 p2 = corners[2].translateY( offset * h );
          scene.drawLine( p0, p1 );
          scene.drawLine( p1, p2 );

          h++;
        }
        // Restore previous state
        scene.setPaint( oldPaint );
        // With a step width, the division-based grid below is skipped entirely.
        return;
      }

      int divisions = Chart3DUtilities.computeDivisions(scene, ctx.getPlot());
      // A single division would give no interior line, so nothing is drawn.
      if( divisions > 1 )
      {
        // Here the grid is actually painted
        scene.setPaint( getGridLinesPaint() );

        // draw grid:
        double rdivisions = 2.0 / divisions;
        // Example: 4 divisions give lines at 0.5, 1.0 and 1.5 cube units above the floor.
        for( int h = 1; h < divisions; ++h )
        {
          Point4 p0 = corners[0].translateY( rdivisions * h );
          Point4 p1 = corners[1].translateY( rdivisions * h );
          Point4 p2 = corners[2].translateY( rdivisions * h );
          scene.drawLine( p0, p1 );
          scene.drawLine( p1, p2 );
        }
      }
    }

    // Restore previous state
    scene.setPaint( oldPaint );
  }


  /**
   * If the range spans zero, draws a translucent plane at the zero level above the floor.
   * If both range borders are either above or below zero no shade is drawn.
   * The shade is drawn only for primitive painters.
   */
  private void drawFloorShade()
  {
    StylePainter painter = StylePainters.getStylePainter( getChartStyle() );

    // Shape painters such as the surfaces draw no zero plane.
    if(!(painter instanceof PrimitivePainter)) {
      return; // draw a shade only for primitive painters
    }

    // retrieve lower and upper bound
    double lowerBound = range.getLowerBound();
    double upperBound = range.getUpperBound();

    // if both are positive or both below zero, no shade is drawn
    if( lowerBound >= 0 || upperBound <= 0 ) {
      return;
    }

    double difference = upperBound - lowerBound;
    // Height of zero in cube units. Example: range -25..75 gives 2*25/100 = 0.5.
    double zeroFactor = 2 * Math.abs( lowerBound ) / difference;

    if( isInverted() ) {
      // When inverted, the level is measured from the top, so 0.5 becomes 1.5.
      zeroFactor = 2 - zeroFactor;
    }

    Point4[] corners = Chart3DUtilities.CUBE_CORNERS;
    Polygon3D floor = new Polygon3D( new Point4[] { corners[0].translateY( zeroFactor ), corners[1].translateY( zeroFactor ), corners[2].translateY( zeroFactor ), corners[3].translateY( zeroFactor ) } );

    // translucent shade color
    Color transparentColor = new Color( 200, 200, 200, 128 );
    scene.setPaint( transparentColor );
    scene.fillPolygon( floor );
  }


  protected void drawAxes( PlotContext ctx )
  {
    // Axes are drawn in the iteration order of the Hashtable, which does not follow the order they
    // were added in.
    for( Iterator it = getAxes(); it.hasNext(); )
    {
      ChartAxis axis = (ChartAxis)it.next();
      axis.draw( scene, ctx );
    }
  }


  protected void drawSeries( PlotContext ctx )
  {
    Plot3D plot = ctx.getPlot();

    StylePainter painter = StylePainters.getStylePainter( plot.getChartStyle() );
    boolean drawSummaryValues = isSummaryValuesVisible();
    boolean drawSummaryValuesLabels = isSummaryValuesLabelsVisible();
    if( painter instanceof PrimitivePainter )
    {
      // Summary values are drawn right after each bar, so later bars can paint over the labels of
      // earlier ones.
      List barItems = StylePainters.createBarItems( scene, plot );
      for( int i = 0; i < barItems.size(); ++i )
      {
        BarItem barItem = (BarItem)barItems.get( i );
        ((PrimitivePainter)painter).paint( barItem, scene, ctx );
        // Draw summary values or their labels if requested
        if( drawSummaryValues || drawSummaryValuesLabels )
        {
          PolygonRenderer.drawSummaryValues( barItem, scene, ctx, drawSummaryValues, drawSummaryValuesLabels );
        }
      }
    }
    else if( painter instanceof ShapePainter )
    {
      List cellOutlines = StylePainters.createCells( scene, plot );
      for( int i = 0; i < cellOutlines.size(); ++i )
      {
        CellOutline cell = (CellOutline)cellOutlines.get( i );
        ((ShapePainter)painter).paint( cell, scene, ctx );
      }
    }
  }


  /**
   * Sets the dataset of this plot. The supplied {@code dataset} is wrapped in an
   * {@link InvertibleCategoryDataset}, so that its rows and columns can be inverted.
   * @param dataset the dataset, may be {@code null}
   */
  public void setDataset( CategoryDataset dataset )
  {
    categoryDataset = null;
    if( dataset != null )
    {
      // Every dataset is wrapped, so the inversion methods can cast getDataset to
      // InvertibleCategoryDataset. The wrapper shows rows and columns swapped.
      categoryDataset = new InvertibleCategoryDataset( dataset );
    }
  }


  /**
   * Sets the drawing supplier and resets the cached paints.
   * @param supplier
   * @see org.jfree.chart.plot.Plot#setDrawingSupplier(org.jfree.chart.plot.DrawingSupplier)
   */
  @Override
  public void setDrawingSupplier( DrawingSupplier supplier )
  {
    super.setDrawingSupplier( supplier );
    // Need to reset the paints when the drawing supplier changes
    seriesPaints.clear();
  }


  /**
   * Returns the wrapped dataset of this plot, or {@code null} if none is set.
   */
  public CategoryDataset getDataset()
  {
    return categoryDataset;
  }


  /**
   * Returns the paint for the given row and column. On the first call the paints are created
   * in advance from the drawing supplier and cached.
   * @param row
   * @param column
   * @return
   */
  public Paint getPaint( int row, int column )
  {
    // The cache is filled only once, with one paint for each index up to the larger of the row and
    // column counts.
    if( seriesPaints.isEmpty() && categoryDataset != null )
    {
      //construct colors in advance
      int rows = Math.max( categoryDataset.getRowCount(), categoryDataset.getColumnCount() );
      ChartDrawingSupplier drawingSupplier = (ChartDrawingSupplier)getDrawingSupplier();
      for( int i = 0; i < rows; i++ )
      {
        final String key = String.valueOf( i );
        Paint nextPaint = drawingSupplier.getNextPaint();
        seriesPaints.put( key, nextPaint );
      }
      // Key "-1" holds an extra paint: the last supplier paint when the supplier has no more than
      // rows paints, otherwise a further new paint.
      final String key = String.valueOf( -1 );
      int paintCount = drawingSupplier.getPaintCount();
      if( paintCount <= rows )
      {
        seriesPaints.put( key, seriesPaints.get( String.valueOf( paintCount - 1 ) ) );
      }
      else
      {
        seriesPaints.put( key, drawingSupplier.getNextPaint() );
      }
    }
    String key = String.valueOf( isColorByRows() ? row : column );
    Paint seriesPaint = seriesPaints.get( key );
    // An index beyond the prepared range gets a new supplier paint, which is then cached.
    if( seriesPaint == null )
    {
      seriesPaint = getDrawingSupplier().getNextPaint();
      seriesPaints.put( key, seriesPaint );
    }
    return seriesPaint;
  }


  /**
   * Returns the next outline paint of the drawing supplier.
   * @return
   */
  @Override
  public Paint getOutlinePaint()
  {
    // Each call advances the supplier, so repeated calls can return different paints.
    return getDrawingSupplier().getNextOutlinePaint();
  }


  /**
   * Returns the next outline stroke of the drawing supplier.
   * @return
   */
  @Override
  public Stroke getOutlineStroke()
  {
    return getDrawingSupplier().getNextOutlineStroke();
  }


  /**
   * Method specific for {@link Plot3D}.
   * @param style
   */
  public void setChartStyle( ChartStyle style )
  {
    this.chartStyle = style;
  }


  /**
   * Method specific for {@link Plot3D}.
   * @return
   */
  public ChartStyle getChartStyle()
  {
    return chartStyle;
  }


  /**
   * Method specific for {@link Plot3D}.
   *
   * @param axis
   */
  public void setAxis( ChartAxis axis )
  {
    // Sets this plot on the axis, then replaces any axis of the same type.
    axis.setPlot( this );
    axes.put( axis.getType(), axis );
  }


  /**
   * Returns axis with given type.
   * @param type
   * @return the axis, or {@code null} if there is none of this type
   */
  public ChartAxis getAxis( Integer type )
  {
    return axes.get( type );
  }


  /**
   * Removes axis with given type from the plot.
   * @param type
   */
  public void removeAxis( Integer type )
  {
    axes.remove( type );
  }


  /**
   * Returns iterator over all the axes in this plot.
   * @return
   */
  public Iterator getAxes()
  {
    return axes.values().iterator();
  }


  public void setGridLinesVisible( boolean gridLinesVisible )
  {
    this.gridLinesVisible = gridLinesVisible;
  }


  public boolean isGridLinesVisible()
  {
    return gridLinesVisible;
  }


  /**
   * Method specific for {@link Plot3D}.
   * @return
   */
  public boolean isSummaryValuesVisible()
  {
    return summaryValuesVisible;
  }


  /**
   * Method specific for {@link Plot3D}.
   * @param summaryValuesVisible
   */
  public void setSummaryValuesVisible( boolean summaryValuesVisible )
  {
    this.summaryValuesVisible = summaryValuesVisible;
  }


  /**
   * Method specific for {@link Plot3D}.
   * @return
   */
  public boolean isSummaryValuesLabelsVisible()
  {
    return summaryValuesLabelsVisible;
  }


  /**
   * Method specific for {@link Plot3D}.
   * @param summaryValuesLabelsVisible
   */
  public void setSummaryValuesLabelsVisible( boolean summaryValuesLabelsVisible )
  {
    this.summaryValuesLabelsVisible = summaryValuesLabelsVisible;
  }


  /**
   * Method specific for {@link Plot3D}.
   * @return
   */
  public Font getSummaryValuesFont()
  {
    return summaryValuesFont;
  }


  public void setSummaryValuesFont( Font font )
  {
    summaryValuesFont = font;
  }


  public Paint getSummaryValuesPaint()
  {
    return summaryValuesPaint;
  }


  public void setSummaryValuesPaint( Paint paint )
  {
    summaryValuesPaint = paint;
  }


  public NumberFormat getSummaryValuesFormatter()
  {
    return summaryValuesFormatter;
  }


  public void setSummaryValuesFormatter( NumberFormat formatter )
  {
    summaryValuesFormatter = formatter;
  }


  public boolean isColorByRows()
  {
    return colorByRows;
  }


  public void setColorByRows( boolean flag )
  {
    colorByRows = flag;
  }


  public Paint getGridLinesPaint()
  {
    return gridLinesPaint;
  }


  public void setGridLinesPaint( Paint paint )
  {
    gridLinesPaint = paint;
  }


  public Paint getWallPaint()
  {
    return wallPaint;
  }


  public void setWallPaint( Paint paint )
  {
    wallPaint = paint;
  }


  public Paint getFloorPaint()
  {
    return floorPaint;
  }


  public void setFloorPaint( Paint paint )
  {
    floorPaint = paint;
  }


  public Paint getRowAxisPaint()
  {
    return rowAxisPaint;
  }


  public void setRowAxisPaint( Paint paint )
  {
    rowAxisPaint = paint;
  }


  public Paint getColumnAxisPaint()
  {
    return columnAxisPaint;
  }


  public void setColumnAxisPaint( Paint paint )
  {
    columnAxisPaint = paint;
  }


  public Paint getSummaryAxisPaint()
  {
    return summaryAxisPaint;
  }

  public boolean isDrawOutline()
  {
    return drawOutline;
  }

  public void setDrawOutline( boolean drawOutline )
  {
    this.drawOutline = drawOutline;
  }

  public void setSummaryAxisPaint( Paint paint )
  {
    summaryAxisPaint = paint;
  }


  /**
   * Method specific for {@link Plot3D}.
   * If user-defined range is null, automatic range is returned, and this range is created.
   * @return
   */
  public Range getRange()
  {
    if( range == null && categoryDataset != null )
    {
      // The automatic range is computed once and cached; a change to the data does not recompute
      // it. Returns null when there is no dataset.
      range = Chart3DUtilities.autoRange( categoryDataset );
    }
    return range;
  }


  /**
   * Method specific for {@link Plot3D}.
   * @param range
   */
  public void setRange( Range range )
  {
    this.range = range;
  }


  /**
   * Method specific for {@link Plot3D}.
   * @return
   */
  public boolean isAutoSummaryAxisFormatting()
  {
    return autoSummaryAxisFormatting;
  }


  /**
   * Method specific for {@link Plot3D}.
   * @param autoSummaryAxisFormatting
   */
  public void setAutoSummaryAxisFormatting( boolean autoSummaryAxisFormatting )
  {
    this.autoSummaryAxisFormatting = autoSummaryAxisFormatting;
  }


  /**
   * Sets the number of divisions; a non-null value clears the step width.
   * @param divisions
   */
  public void setDivisionsCount( Integer divisions )
  {
    divisionsCount = divisions;
    if( divisions != null )
    {
      stepWidth = null;
    }
  }


  public Integer getDivisionsCount()
  {
    return divisionsCount;
  }


  /**
   * Method specific for {@link Plot3D}.
   * Returns the step width between the grid lines.
   */
  public Double getStepWidth()
  {
    return stepWidth;
  }


  /**
   * Method specific for {@link Plot3D}.
   * A non-null step width clears the divisions count.
   */
  public void setStepWidth( Double stepWidth )
  {
    this.stepWidth = stepWidth;
    if( stepWidth != null )
    {
      divisionsCount = null;
    }
  }


  /**
   * Method specific for {@link Plot3D}. Since the plot maintains the dataset, the methods below are required as part of
   * the plot's interface. See also: {@link InvertibleCategoryDataset}.
   * @param row
   */
  public void setRowInverted( boolean row )
  {
    ((InvertibleCategoryDataset)getDataset()).setRowInverted( row );
  }


  /**
   * Method specific for {@link Plot3D}.
   * @return
   */
  public boolean isRowInverted()
  {
    return ((InvertibleCategoryDataset)getDataset()).isRowInverted();
  }


  /**
   * Method specific for {@link Plot3D}.
   * @param column
   */
  public void setColumnInverted( boolean column )
  {
    ((InvertibleCategoryDataset)getDataset()).setColumnInverted( column );
  }


  /**
   * Method specific for {@link Plot3D}.
   * @return
   */
  public boolean isColumnInverted()
  {
    return ((InvertibleCategoryDataset)getDataset()).isColumnInverted();
  }


  /**
   * Method specific for {@link Plot3D}.
   * @return
   */
  public boolean isInverted()
  {
    return inverted;
  }


  /**
   * Method specific for {@link Plot3D}.
   * @param inverted New inverted flag for this plot.
   */
  public void setInverted( boolean inverted )
  {
    this.inverted = inverted;
  }


  public String getPlotType()
  {
    return "Plot3D";
  }

}
