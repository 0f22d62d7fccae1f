package com.inet.chart3d;

import com.inet.chart3d.axis.BaseAxis2;
import com.inet.chart3d.geom.Bar3D;
import com.inet.chart3d.geom.GridCell;
import com.inet.chart3d.geom.Point4D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.Renderer;
import com.inet.chart3d.geom.ViewParams;
import com.inet.chart3d.painter.FacePainter;
import com.inet.chart3d.painter.PaintMarker;
import com.inet.chart3d.painter.PainterUtil;
import com.inet.chart3d.painter.PainterUtils;
import com.inet.chart3d.painter.Painter;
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
 * A <code>Plot</code> that displays data in a 3D scene. The data can be displayed in various styles, like <b>BarChart</b> or <b>SurfaceChart</b>.
 */
public class Plot3D extends Plot {

    //  the <code>Renderer</code> is used to display the data
    private Renderer scene;

    /** The axes to use in the plot **/
    private Hashtable axes;

    /** The paint cache **/
    private Hashtable paintCache;

    /** A flag indicating whether or not grid-lines are visible **/
    private boolean gridLinesVisible;

    /** The grid-lines painter **/
    private Paint gridLinesPaint;

    /** The wall painter **/
    private Paint wallPaint;

    /** The floor painter **/
    private Paint floorPaint;

    /** The paint of the row-axis **/
    private Paint rowAxisPaint;

    /** The paint of the column-axis **/
    private Paint columnAxisPaint;

    /** The paint of the summary-axis **/
    private Paint summaryAxisPaint;

    /** Draws an outline for every plotted bar, if set to <code>true</code>. **/
    private boolean drawOutline;

    /** Indicates whether the values are colored by row or by column */
    private boolean colorByRows;

    /** The dataset of the plot. **/
    private CategoryDataset dataset;

    /** Display the values on summary axis. **/
    private boolean summaryValuesVisible;

    /** Display the summary axis labels. **/
    private boolean summaryValuesLabelsVisible;

    /** The font of the displayed values **/
    private Font summaryValuesFont;

    /** The color of the displayed values **/
    private Paint summaryValuesPaint;

    /** The formatter for the displayed values **/
    private NumberFormat summaryValuesFormatter;

    /** The 3D style **/
    private ChartStyle chartStyle;

    /** The range **/
    private Range range;

    /** flag */
    private boolean autoSummaryAxisFormatting;

    /**
     * Manual division count of the summary axis. If <code>divisionsCount</code> is different from <code>null</code> the manual
     * <code>stepWidth</code> is reset.
     */
    private Integer divisionsCount;

    /**
     * Manual step width
     */
    private Double stepWidth;

    /** The inversion flag for the summary axis **/
    private boolean inverted;

    /**
     * Creates a new Plot3D object with no data.
     */
    public Plot3D() {
        this( null );
    }

    /**
     * Create a new Plot3D object for data.
     *
     * @param dataset the data
     */
    public Plot3D( CategoryDataset dataset ) {
        // setDataset runs before the other fields are set, and it touches only the dataset field.
        setDataset( dataset );
        this.scene = new Renderer();

        this.axes = new Hashtable();
        this.paintCache = new Hashtable();

        this.gridLinesVisible = true;
        this.gridLinesPaint = Color.LIGHT_GRAY;

        this.floorPaint = new Color( 180, 180, 180 );
        this.wallPaint = new Color( 230, 230, 230 );

        this.rowAxisPaint = new Color( 221, 221, 221 );
        this.columnAxisPaint = new Color( 221, 221, 221 );
        this.summaryAxisPaint = new Color( 221, 221, 221 );

        this.drawOutline = false;
        this.colorByRows = true;

        this.summaryValuesVisible = false;
        this.summaryValuesLabelsVisible = false;
        this.summaryValuesFont = BaseAxis2.SMALL_FONT;
        this.summaryValuesPaint = Color.BLACK;
        // The pattern "#" shows no fraction digits, so 12.6 is shown as 13.
        this.summaryValuesFormatter = new DecimalFormat( "#" );

        this.chartStyle = ChartStyle.DEFAULT_STYLE;

        this.autoSummaryAxisFormatting = true;

        this.inverted = false;

        // This must come after paintCache is created, because setDrawingSupplier clears the cache.
        setDrawingSupplier( new ChartDrawingSupplier() );
    }

    /**
     * Applies the ViewParams to the scene. The data will be visualized wit this parameters.
     *
     * @param params the params
     */
    public void setViewParams( ViewParams params ) {
        scene.applyViewParams( params );
    }

    /**
     * @return The ViewParams of the scene.
     */
    public ViewParams getViewParams() {
        return scene.getViewParams();
    }

    /**
     * @see Plot#draw(Graphics2D, Rectangle2D, Point2D, PlotState, PlotRenderingInfo)
     */
    public void draw( Graphics2D g2, Rectangle2D area, Point2D anchor, PlotState parentState, PlotRenderingInfo info ) {
        // A plot of 100 pixels or less in either direction draws nothing. The no-data message
        // appears only for an empty or null dataset, not for a small plot.
        boolean smallPlot = area.getWidth() <= 100 || area.getHeight() <= 100;
        boolean emptyOrNull = DatasetUtilities.isEmptyOrNull( getDataset() );
        if( smallPlot || emptyOrNull ) {
            // print the no data message
            if( emptyOrNull ) {
                drawNoDataMessage( g2, area );
            }
            return;
        }
        Stroke stk = new BasicStroke( 1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND );
        g2.setStroke( stk );

        // Insets are removed before the background is drawn, so the background and the clip cover
        // only the inner area.
        getInsets().trim( area );

        // draw the plot background.
        drawBackground( g2, area );

        // drawPlot changes the composite and translates the graphics, so the clip, composite and
        // transform are saved here and restored afterwards.
        Shape saveClip = g2.getClip();
        Composite saveComposite = g2.getComposite();
        AffineTransform saveTransform = g2.getTransform();
        g2.clip( area );

        drawPlot( g2, area );

        g2.setClip( saveClip );
        g2.setComposite( saveComposite );
        g2.setTransform( saveTransform );
    }

    /**
     * Redraws the plot to the given area.
     *
     * @param g2
     * @param area
     */
    protected void drawPlot( Graphics2D g2, Rectangle2D area ) {
        scene.setGraphics( g2 );
        scene.setPaint( Color.BLACK );

        PlotInfo plotInfo = new PlotInfo( this, area );

        // A copy is trimmed, so the area already held by plotInfo keeps the outer bounds.
        Rectangle2D innerArea = (Rectangle2D)area.clone();
        PlotUtils.axisInsets( scene, plotInfo ).trim( innerArea );

        plotInfo.setInnerBounds( innerArea );
        Point2D viewPortTranslation = PlotUtils.fitToArea( scene, plotInfo );
        drawSceneFrame( plotInfo );
        drawAxes( plotInfo );

        // The foreground alpha is set after the frame and axes are drawn, so only the series are
        // translucent.
        scene.getGraphics().setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, getForegroundAlpha() ) );
        drawSeries( plotInfo );

        // This undoes the translation returned by fitToArea.
        scene.getGraphics().translate( -viewPortTranslation.getX(), -viewPortTranslation.getY() );

    }

    /**
     * Draws the frame of the scene. Draws the floor and a grid for the axes.
     *
     * @param info
     */
    protected void drawSceneFrame( PlotInfo info ) {

        // Corners 0 to 3 form the floor, and corners 4 to 6 lie above corners 0 to 2. The walls
        // rise from the floor edges 0-1 and 1-2.
        Point4D[] cubeCorners = PlotUtils.CUBE_CORNERS;
        Polygon3D floor = new Polygon3D( new Point4D[] { cubeCorners[0], cubeCorners[1], cubeCorners[2], cubeCorners[3] } );
        Polygon3D wall1 = new Polygon3D( new Point4D[] { cubeCorners[0], cubeCorners[4], cubeCorners[5], cubeCorners[1] } );
        Polygon3D wall2 = new Polygon3D( new Point4D[] { cubeCorners[1], cubeCorners[5], cubeCorners[6], cubeCorners[2] } );

        Paint savePaint = scene.getPaint();

        if( getWallPaint() != null ) {
            scene.setPaint( getWallPaint() );
            scene.fillPolygon( wall1 );
            scene.fillPolygon( wall2 );
        }
        if( getFloorPaint() != null ) {
            scene.setPaint( getFloorPaint() );
            // draw the first quadrangle of the scene
            scene.fillPolygon( floor );

            // The shadow is drawn only when a floor paint is set. It comes right after the floor,
            // so the axis and grid lines drawn later cover it.
            drawFloorShadow();
        }
        if( getRowAxisPaint() != null ) {
            scene.setPaint( getRowAxisPaint() );
            scene.drawLine( cubeCorners[0], cubeCorners[3] );
            scene.drawLine( cubeCorners[1], cubeCorners[2] );
        }

        if( getColumnAxisPaint() != null ) {
            scene.setPaint( getColumnAxisPaint() );
            scene.drawLine( cubeCorners[0], cubeCorners[1] );
            scene.drawLine( cubeCorners[3], cubeCorners[2] );
        }
        
        if( getSummaryAxisPaint() != null ) {
            scene.setPaint( getSummaryAxisPaint() );
            scene.drawLine( cubeCorners[0], cubeCorners[4] );
            scene.drawLine( cubeCorners[1], cubeCorners[5] );
            scene.drawLine( cubeCorners[2], cubeCorners[6] );
            scene.drawLine( cubeCorners[4], cubeCorners[5] );
            scene.drawLine( cubeCorners[5], cubeCorners[6] );
        }
        if( isGridLinesVisible() && getGridLinesPaint() != null ) {
            // A positive manual stepWidth wins over the automatic division count. A zero or
            // negative step falls through to the automatic branch.
            if( stepWidth != null && stepWidth > 0 ) {
                scene.setPaint( getGridLinesPaint() );

                double lowerBound = range.getLowerBound();
                double upperBound = range.getUpperBound();

                int i = 1;
                double sw = stepWidth;
                // No line is drawn at or beyond the upper bound; at i = 4 in the example below, 0
                // + 100 reaches 100 and the loop stops. The check stepWidth > 0 above ensures the
                // loop ends.
                while( true ) {
                    if( lowerBound + i * sw >= upperBound ) {
                        break;
                    }
                    // The value axis of the cube spans 2 units, so one value step maps to 2 /
                    // (upper - lower) * stepWidth. For a range of 0 to 100 and a stepWidth of 25,
                    // the step is 0.5 and lines are drawn at 0.5, 1.0 and 1.5.
                    double step = 2.0 / ( upperBound - lowerBound ) * sw;
                    Point4D p0 = cubeCorners[0].moveY( step * i );
                    Point4D p1 = cubeCorners[1].moveY( step * i );
                    Point4D p2 = cubeCorners[2].moveY( step * i );
                    // Grid lines run only across the two walls, from corner 0 to 1 and from corner
                    // 1 to 2.
                    scene.drawLine( p0, p1 );
                    scene.drawLine( p1, p2 );
                    i++;
                }
                
                scene.setPaint( savePaint );
            }
            else {
                // N divisions give N - 1 inner lines, so a count of 0 or 1 draws none. With 4
                // divisions the step is 0.5 and lines sit at 0.5, 1.0 and 1.5.
                int divisionCount = PlotUtils.divisionCount( scene, info.getPlot() );
                if( divisionCount > 1 ) {
                    scene.setPaint( getGridLinesPaint() );
                    double step = ( 2.0 ) / divisionCount;
                    for( int i = 1; i < divisionCount; i++ ) {
                        Point4D p0 = cubeCorners[0].moveY( step * i );
                        Point4D p1 = cubeCorners[1].moveY( step * i );
                        Point4D p2 = cubeCorners[2].moveY( step * i );
                        scene.drawLine( p0, p1 );
                        scene.drawLine( p1, p2 );
                    }
                }
            }
        }

        scene.setPaint( savePaint );
    }

    /**
     * Draws a translucent plane at the zero level if the range contains negative and positive values.
     */
    private void drawFloorShadow() {
        Object painter = PainterUtil.createPainter( getChartStyle() );
        // Only bar-type painters get the shadow, so surface styles skip it.
        if ( ( painter instanceof Painter ) ) {
            double lowerBound = range.getLowerBound();
            double upperBound = range.getUpperBound();
            // When the range does not cross zero there is no zero plane to mark.
            if( lowerBound >= 0 || upperBound <= 0 ) {
                return;
            }
            // dy is the height of zero within the 2-unit cube. For a range of -50 to 150, dy = 2 *
            // 50 / 200 = 0.5; with an inverted summary axis it becomes 1.5.
            double dy = ( 2.0 * Math.abs( lowerBound ) ) / ( upperBound - lowerBound );
            if( isInverted() ) {
                dy = 2 - dy;
            }
            Point4D[] cubeCorners = PlotUtils.CUBE_CORNERS;
            Polygon3D floor = new Polygon3D( new Point4D[] { 
                    cubeCorners[0].moveY( dy ), 
                    cubeCorners[1].moveY( dy ), 
                    cubeCorners[2].moveY( dy ), 
                    cubeCorners[3].moveY( dy )
            } );

            // The gray is half transparent, so the floor and the bars stay visible through the
            // plane.
            scene.setPaint( new Color( 200, 200, 200, 128 ) );
            scene.fillPolygon( floor );
        }
    }

    /**
     * Draws the axes on the plot.
     *
     * @param info the plot informations
     */
    protected void drawAxes( PlotInfo info ) {
        Iterator iter = getAxes();
        while( iter.hasNext() ) {
            BaseAxis2 axis = (BaseAxis2)iter.next();
            axis.draw( scene, info );
        }
    }

    /**
     * Draws the data-series.
     *
     * @param info
     */
    protected void drawSeries( PlotInfo info ) {

        Plot3D plot = info.getPlot();

        // The style decides the painter. A Painter draws bars, a FacePainter draws surface grid
        // cells, and any other painter draws no data.
        PaintMarker painter = PainterUtil.createPainter( plot.getChartStyle() );

        boolean summaryValuesVisible = isSummaryValuesVisible();
        boolean summaryValuesLabelsVisible = isSummaryValuesLabelsVisible();

        if( painter instanceof Painter ) {
            // create the bars for the series
            List bars = PainterUtil.createBars( scene, plot );
            for( int i = 0; i < bars.size(); i++ ) {
                Bar3D bar = (Bar3D)bars.get( i );
                ( (Painter)painter ).paint( bar, scene, info );
                // Each summary value is painted right after its bar, so bars painted later can
                // cover it.
                if( summaryValuesVisible || summaryValuesLabelsVisible ) {
                    PainterUtils.drawSummaryValues( bar, scene, info, summaryValuesVisible, summaryValuesLabelsVisible );
                }
            }
        }
        else if( painter instanceof FacePainter ) {
            List gridCells = PainterUtil.createSurfaceFaces( scene, plot );
            for( int i = 0; i < gridCells.size(); i++ ) {
                GridCell gridCell = (GridCell)gridCells.get( i );
                ( (FacePainter)painter ).paint( gridCell, scene, info );
            }
        }
    }

    /**
     * Sets the dataset for the plot.
     *
     * @param dataset the dataset
     */
    public void setDataset( CategoryDataset dataset ) {
        // The dataset is wrapped, so getDataset returns an OrientedCategoryDataset rather than the
        // object passed in. The row and column inversion methods rely on this cast. The cached
        // range and paints are not reset here.
        this.dataset = dataset == null ? null : new OrientedCategoryDataset( dataset );
    }

    /**
     * Sets the <code>DrawingSupplier</code> for the plot.  Alters the cached values for the paint-providing-methods.
     *
     * @param supplier
     */
    @Override
    public void setDrawingSupplier( DrawingSupplier supplier ) {
        super.setDrawingSupplier( supplier );
        // Cached paints came from the old supplier, so clearing the cache makes getPaint refill it
        // from the new one.
        paintCache.clear();
    }

    /**
     * Returns the dataset for the plot.
     */
    public CategoryDataset getDataset() {
        return dataset;
    }

    /**
     * Returns a PAINT for a specific data-value in the scene.
     *
     * @param row the row for the value
     * @param column the column for the value
     */
    public Paint getPaint( int row, int column ) {

        // The cache is filled once, on the first call that has a dataset. It holds one paint for
        // each index up to the larger of the row and column count, keyed "0" to "c-1". The cast
        // means any supplier other than ChartDrawingSupplier fails here with ClassCastException.
        if( paintCache.isEmpty() && dataset != null ) {
            // hard-code the row and column PAINTs.
            int c = Math.max( dataset.getRowCount(), dataset.getColumnCount() );

            ChartDrawingSupplier drawingSupplier = (ChartDrawingSupplier)getDrawingSupplier();
            for( int i = 0; i < c; i++ ) {
                String cachekey = String.valueOf( i );
                Paint paint = drawingSupplier.getNextPaint();
                paintCache.put( cachekey, paint );
            }
            // Key "-1" holds one extra paint. If the supplier offers no more colors than c, it
            // repeats the paint at the supplier's last index. For example, c = 5 with 3 supplied
            // colors gives key "-1" the paint of key "2".
            String cachekey = String.valueOf( -1 );
            int suppliedColors = drawingSupplier.getSeriesCount();
            if( suppliedColors <= c )
            // pick the last one in the cache for more colors!
            {
                paintCache.put( cachekey, paintCache.get( String.valueOf( suppliedColors - 1 ) ) );
            }
            else
            // pick the next one in the drawing supplier...
            {
                paintCache.put( cachekey, drawingSupplier.getNextPaint() );
            }
        }

        // respect the color-by-row-or-column setting...
        String cacheKey = String.valueOf( isColorByRows() ? row : column );
        Paint paint = (Paint)paintCache.get( cacheKey );
        if( paint == null ) {
            paint = getDrawingSupplier().getNextPaint();
            paintCache.put( cacheKey, paint );
        }
        return paint;
    }

    /**
     * Returns the next outline PAINT from the supplier.
     */
    public Paint getOutlinePaint() {
        // Every call advances the supplier's outline sequence, so consecutive calls can return
        // different paints.
        return getDrawingSupplier().getNextOutlinePaint();
    }

    /**
     * Returns the next outline STROKE from the supplier.
     */
    public Stroke getOutlineStroke() {
        // Like getOutlinePaint, each call takes the next stroke from the supplier.
        return getDrawingSupplier().getNextOutlineStroke();
    }

    /**
     * Sets the style of the 3D chart.
     *
     * @param chartStyle the desired style
     */
    public void setChartStyle( ChartStyle chartStyle ) {
        this.chartStyle = chartStyle;
    }

    /**
     * @return the style of the 3D chart
     */
    public ChartStyle getChartStyle() {
        return chartStyle;
    }

    /**
     * Sets an <code>axis</code> for the plot with its type.
     *
     * @param axis the axis
     */
    public void setAxis( BaseAxis2 axis ) {
        axis.setPlot( this );
        // Only one axis is kept per type, so setting a second axis of the same type replaces the
        // first.
        axes.put( axis.getType(), axis );
    }

    /**
     * Returns the axis for the given <code>axisType.</code>
     *
     * @param axisType the type of the axis
     */
    public BaseAxis2 getAxis( Integer axisType ) {
        Object o = axes.get( axisType );
        return (BaseAxis2)o;
    }

    /**
     * Removes an axis from the plot.
     *
     * @param axisType the type of axis to be removed
     */
    public void removeAxis( Integer axisType ) {
        this.axes.remove( axisType );
    }

    /**
     * Returns an <code>Iterator</code> of <code>BaseAxis2</code> objects for all the axes.
     *
     * @return an <code>Iterator</code> of <code>BaseAxis2</code> objects for all the axes.
     */
    public Iterator getAxes() {
        // Hashtable gives no iteration order, so the axes are drawn in no fixed order.
        return axes.values().iterator();
    }

    /**
     * Sets a flag indicating whether or not grid-lines are visible along the data-plane of the scene.
     *
     * @param visible the value
     */
    public void setGridLinesVisible( boolean visible ) {
        gridLinesVisible = visible;
    }

    /**
     * Returns {@code true}, if grid-lines are visible along the data-plane of the scene.
     *
     * @return {@code true}, if grid-lines are visible along the data-plane of the scene.
     */
    public boolean isGridLinesVisible() {
        return gridLinesVisible;
    }

    /**
     * Returns a flag indicating whether or not the values are visible.
     *
     * @return a flag indicating whether or not the values are visible.
     */
    public boolean isSummaryValuesVisible() {
        return summaryValuesVisible;
    }

    /**
     * Sets a flag indicating whether or not the value should be visible. Set to true will display the value for a data element.
     *
     * @param summaryValuesVisible the flag
     */
    public void setSummaryValuesVisible( boolean summaryValuesVisible ) {
        this.summaryValuesVisible = summaryValuesVisible;
    }

    /**
     * Indicates whether or not the category-labels will be displayed for the bars.
     *
     * @return a flag if domain labels are visible.
     */
    public boolean isSummaryValuesLabelsVisible() {
        return summaryValuesLabelsVisible;
    }

    /**
     * Sets a flag to display the category-labels for the bar-plots.
     *
     * @param summaryValuesLabelsVisible the value
     */
    public void setSummaryValuesLabelsVisible( boolean summaryValuesLabelsVisible ) {
        this.summaryValuesLabelsVisible = summaryValuesLabelsVisible;
    }

    /**
     * Returns the summary values font.
     *
     * @return the <b>summary</b> values font.
     */
    public Font getSummaryValuesFont() {
        return summaryValuesFont;
    }

    /**
     * Sets the <b>summary</b> values font.
     *
     * @param summaryValuesFont the font.
     */
    public void setSummaryValuesFont( Font summaryValuesFont ) {
        this.summaryValuesFont = summaryValuesFont;
    }

    /**
     * Returns the summary values paint.
     *
     * @return the <b>summary</b> values paint.
     */
    public Paint getSummaryValuesPaint() {
        return summaryValuesPaint;
    }

    /**
     * Sets the <b>summary</b> values paint.
     *
     * @param summaryValuesPaint the paint.
     */
    public void setSummaryValuesPaint( Paint summaryValuesPaint ) {
        this.summaryValuesPaint = summaryValuesPaint;
    }

    /**
     * Returns the summary values formatter.
     *
     * @return the <b>summary</b> values formatter.
     */
    public NumberFormat getSummaryValuesFormatter() {
        return summaryValuesFormatter;
    }

    /**
     * Sets the <b>summary</b> values formatter.
     *
     * @param summaryValuesFormatter the formatter.
     */
    public void setSummaryValuesFormatter( NumberFormat summaryValuesFormatter ) {
        this.summaryValuesFormatter = summaryValuesFormatter;
    }

    /**
     * Returns {@code true}, if shapes drawn in the scene will be colored by row, and {@code false} of the shapes will be colored by column.
     *
     * @return {@code true}, if by-row coloring else {@code false}.
     */
    public boolean isColorByRows() {
        return colorByRows;
    }

    /**
     * Sets the flag for coloring values in the scene according to the rows or columns of the data-source.
     */
    public void setColorByRows( boolean colorByRows ) {
        this.colorByRows = colorByRows;
    }

    /**
     * Returns the grid-line PAINT for the sides of the plot.
     *
     * @return the grid-line PAINT.
     */
    public Paint getGridLinesPaint() {
        return gridLinesPaint;
    }

    /**
     * Sets the grid-line PAINT for the sides of the plot.  The default grid-line PAINT is {@link java.awt.Color#LIGHT_GRAY}
     *
     * @param gridLinesPaint the PAINT.
     */
    public void setGridLinesPaint( Paint gridLinesPaint ) {
        this.gridLinesPaint = gridLinesPaint;
    }

    /**
     * Returns the PAINT of the two side-walls of the plot.  This method may return {@code null} to indicate that the side-walls will not be filled.
     *
     * @return the PAINT for the side-walls.
     */
    public Paint getWallPaint() {
        return wallPaint;
    }

    /**
     * Sets the PAINT of the two side-walls of the plot.  The default side-wall PAINT is a light gray (230, 230, 230).
     *
     * @param wallPaint the PAINT (if {@code null} the walls will not be filled).
     */
    public void setWallPaint( Paint wallPaint ) {
        this.wallPaint = wallPaint;
    }

    /**
     * Returns the PAINT of the floor of the plot.  This method may return {@code null} to indicate that the floor will not be filled.
     */
    public Paint getFloorPaint() {
        return floorPaint;
    }

    /**
     * Sets the PAINT of the floor of the plot. The default floor PAINT is a gray (180, 180, 180).
     *
     * @param floorPaint the PAINT (if {@code null} the floor will not be filled).
     */
    public void setFloorPaint( Paint floorPaint ) {
        this.floorPaint = floorPaint;
    }

    /**
     * Returns the PAINT of the row-axis. This axis is the intersection of a wall and the floor plane in the direction of the rows.
     *
     * @return the PAINT of the row-axis.
     */
    public Paint getRowAxisPaint() {
        return rowAxisPaint;
    }

    /**
     * Sets the PAINT for the row-axis. the row-axis is the intersection of a wall and the floor plane in the direction of the rows.
     *
     * @param rowAxisPaint the PAINT.
     */
    public void setRowAxisPaint( Paint rowAxisPaint ) {
        this.rowAxisPaint = rowAxisPaint;
    }

    /**
     * Returns the PAINT of the column-axis. This axis is the intersection of a wall and the floor plane in the direction of the columns.
     *
     * @return the PAINT of the column-axis.
     */
    public Paint getColumnAxisPaint() {
        return columnAxisPaint;
    }

    /**
     * Sets the PAINT for the column-axis. the column-axis is the intersection of a wall and the floor plane in the direction of the column.
     *
     * @param columnAxisPaint the PAINT.
     */
    public void setColumnAxisPaint( Paint columnAxisPaint ) {
        this.columnAxisPaint = columnAxisPaint;
    }

    /**
     * Returns the PAINT of the summary-axis. This axis is the intersection of both walls in a corner of the scene.
     *
     * @return the PAINT of the summary-axis.
     */
    public Paint getSummaryAxisPaint() {
        return summaryAxisPaint;
    }

    /**
     * Returns if the border of a painted bar should be visible or not.
     *
     * @return the border flag.
     */
    public boolean isDrawOutline() {
        return drawOutline;
    }

    /**
     * Sets the flag to display the border of a painted bar.
     *
     * @param drawOutline the border flag.
     */
    public void setDrawOutline( boolean drawOutline ) {
        this.drawOutline = drawOutline;
    }

    /**
     * Sets the PAINT for the summary-axis. The summary-axis is the intersection of both walls in a corner of the scene.
     *
     * @param summaryAxisPaint the PAINT.
     */
    public void setSummaryAxisPaint( Paint summaryAxisPaint ) {
        this.summaryAxisPaint = summaryAxisPaint;
    }

    /**
     * Returns the range.
     *
     * @return the range
     */
    public Range getRange() {
        // The range is computed once from the dataset and kept until setRange replaces it. Setting
        // a new dataset does not recompute it.
        if( range == null && dataset != null ) {
            range = PlotUtils.rangeFor( dataset );
        }
        return range;
    }

    /**
     * Forces a range for the plot.
     *
     * @param newRange the new range
     */
    public void setRange( Range newRange ) {
        this.range = newRange;
    }

    /**
     * If the usage of automatic range-formating was activated.
     *
     * @return adjust range-formating.
     */
    public boolean isAutoSummaryAxisFormatting() {
        return autoSummaryAxisFormatting;
    }

    /**
     * Activates the usage of range-formating.
     *
     * @param autoSummaryAxisFormatting
     */
    public void setAutoSummaryAxisFormatting( boolean autoSummaryAxisFormatting ) {
        this.autoSummaryAxisFormatting = autoSummaryAxisFormatting;
    }

    /**
     * Manual division count of the summary axis. If <code>divisionsCount</code> is different from <code>null</code> the manual
     * <code>stepWidth</code> is reset.
     *
     * @param divisionsCount manual division count of the axis or <code>null</code> for auto division-count.
     */
    public void setDivisionsCount( Integer divisionsCount ) {
        // divisionsCount and stepWidth exclude each other. Setting one to a non-null value clears
        // the other, while setting null leaves the other unchanged.
        this.divisionsCount = divisionsCount;
        if( this.divisionsCount != null ) {
            this.stepWidth = null;
        }
    }

    /**
     * @see #setDivisionsCount(Integer)
     */
    public Integer getDivisionsCount() {
        return divisionsCount;
    }

    /**
     * @see #setStepWidth(Double)
     */
    public Double getStepWidth() {
        return stepWidth;
    }

    /**
     * Manual step width of the summary axis. If <code>stepWidth</code> is different from <code>null</code> the manual
     * <code>divisionsCount</code> is reset.
     *
     * @param stepWidth the step width or <code>null</code>
     */
    public void setStepWidth( Double stepWidth ) {
        // This is the counterpart of setDivisionsCount: a non-null step width clears the division
        // count.
        this.stepWidth = stepWidth;
        if( this.stepWidth != null ) {
            this.divisionsCount = null;
        }
    }

    /**
     * Row inversion reverses the columns of the dataset. A dataset must be set; with none, this
     * call throws NullPointerException.
     */
    public void setRowInverted( boolean z ) {
        ( (OrientedCategoryDataset)getDataset() ).setColumnsReversed( z );
    }

    public boolean isRowInverted() {
        return ( (OrientedCategoryDataset)getDataset() ).isColumnsReversed();
    }

    /**
     * Column inversion reverses the rows of the dataset, the mirror of setRowInverted.
     */
    public void setColumnInverted( boolean z ) {
        ( (OrientedCategoryDataset)getDataset() ).setRowsReversed( z );
    }

    public boolean isColumnInverted() {
        return ( (OrientedCategoryDataset)getDataset() ).isRowsReversed();
    }

    /**
     * drawFloorShadow reads this to move the zero plane to its mirrored height.
     */
    public boolean isInverted() {
        return inverted;
    }

    /**
     * the summary axis will be drawn inverse.
     *
     * @param z <code>true</code> for inverted summary axis.
     */
    public void setInverted( boolean z ) {
        this.inverted = z;
    }

    /**
     * Returns the type of this plot.
     */
    public String getPlotType() {
        return "Plot3D";
    }
}
