package com.inet.chart3d;

import com.inet.chart3d.axis.Axis3D;
import com.inet.chart3d.geom.Bar3D;
import com.inet.chart3d.geom.Point3D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.ProjectionContext;
import com.inet.chart3d.geom.Series3D;
import com.inet.chart3d.geom.ViewParams;
import com.inet.chart3d.painter.BarPainter2;
import com.inet.chart3d.painter.FacePainter;
import com.inet.chart3d.painter.MarkerPainter;
import com.inet.chart3d.painter.PaintUtils;
import com.inet.chart3d.painter.PainterFactory2;
import org.jfree.chart.plot.DrawingSupplier;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DatasetUtilities;
import com.inet.report.chart.jfree.CustomDrawingSupplier;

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
 * Renders a category dataset as a 3D chart inside a unit cube projected by a ProjectionContext.
 * The cube's vertical extent spans 2 units, so a value is placed at 2 * (v - min) / (max - min)
 * above the floor.
 */
public class Plot3D extends Plot {

    /**
     * Holds the graphics context and view parameters for one draw pass. drawContent replaces the
     * graphics on every call.
     */
    private ProjectionContext canvas;
    /**
     * Axes keyed by their location, so setting a second axis at the same location replaces the
     * first.
     */
    private Hashtable<Integer, Axis3D> axisMap;
    /**
     * Paint cache keyed by the row or column index as a string. The key "-1" holds an extra paint.
     * The cache is cleared whenever the drawing supplier changes.
     */
    private Hashtable<String, Paint> seriesPaints;

    private boolean gridLinesVisible;
    private Paint gridLinesPaint;
    private Paint wallPaint;
    private Paint floorPaint;
    private Paint rowAxisPaint;
    private Paint columnAxisPaint;
    private Paint summaryAxisPaint;
    private boolean drawOutline;

    private boolean colorByRows;
    private CategoryDataset dataset;
    private boolean summaryValuesVisible;
    private boolean summaryValuesLabelsVisible;
    private Font summaryValuesFont;
    private Paint summaryValuesPaint;
    private NumberFormat summaryValuesFormatter;
    private ChartStyle chartStyle;

    private Range range;

    private boolean autoSummaryAxisFormatting;

    /**
     * Only one of divisionsCount and stepWidth is non-null after either setter runs with a
     * non-null value.
     */
    private Integer divisionsCount;

    private Double stepWidth;

    /**
     * Flips the negative-floor plane so it is measured from the top of the cube instead of the
     * floor.
     */
    private boolean inverted;

    /**
     * Default constructor.
     */
    public Plot3D() {
        this( null );
    }

    /**
     * Constructs a Plot3D with a CategoryDataset.
     *
     * @param dataset
     *            The data for this plot.
     */
    public Plot3D( CategoryDataset dataset ) {
        super();
        // This must run before the other fields are set. setDataset touches only the dataset
        // field, so the order is harmless.
        setDataset( dataset );
        canvas = new ProjectionContext();
        axisMap = new Hashtable<Integer, Axis3D>();
        seriesPaints = new Hashtable<String, Paint>();
        gridLinesVisible = true;
        gridLinesPaint = Color.LIGHT_GRAY;
        floorPaint = new Color( 180, 180, 180 );
        wallPaint = new Color( 230, 230, 230 );
        rowAxisPaint = new Color( 221, 221, 221 );
        columnAxisPaint = new Color( 221, 221, 221 );
        summaryAxisPaint = new Color( 221, 221, 221 );
        drawOutline = false;
        colorByRows = true;
        summaryValuesVisible = false;
        summaryValuesLabelsVisible = false;
        summaryValuesFont = Axis3D.DEFAULT_FONT;
        summaryValuesPaint = Color.BLACK;
        summaryValuesFormatter = new DecimalFormat( "#" );
        chartStyle = ChartStyle.DEFAULT_STYLE;
        autoSummaryAxisFormatting = true;
        inverted = false;
        // This must come after seriesPaints is created, because the override clears it. getPaint
        // later casts the supplier to CustomDrawingSupplier.
        setDrawingSupplier( new CustomDrawingSupplier() );
    }

    /**
     * Sets the view parameters to be used when rendering this plot.
     *
     * @param viewParams
     *            The ViewParams object to be used when projecting the plot.
     */
    public void setViewParams( ViewParams viewParams ) {
        canvas.setViewParams( viewParams );
    }

    /**
     * Returns the view parameters that will be used when rendering this plot.
     *
     * @return A ViewParams instance.
     */
    public ViewParams getViewParams() {
        return canvas.getViewParams();
    }

    /**
     * Draws the 3D chart on a Java 2D graphics device.
     *
     * @param g2
     *            The graphics device.
     * @param area
     *            The area inside which the 3D chart will be drawn.
     * @param anchor
     *            The anchor (ignored for now).
     * @param parentState
     *            The plot state (ignored for now).
     * @param info
     *            Collects info about the drawing (ignored for now).
     * @see org.jfree.chart.plot.Plot#draw(java.awt.Graphics2D, java.awt.geom.Rectangle2D, java.awt.geom.Point2D, org.jfree.chart.plot.PlotState, org.jfree.chart.plot.PlotRenderingInfo)
     */
    @Override
    public void draw( Graphics2D g2, Rectangle2D area, Point2D anchor, PlotState parentState, PlotRenderingInfo info ) {

        // Areas 100 pixels or less in either dimension are skipped silently. The no-data message
        // appears only when the dataset is empty or null.
        boolean b1 = area.getWidth() <= 100;
        boolean b2 = area.getHeight() <= 100;
        boolean b3 = DatasetUtilities.isEmptyOrNull( getDataset() );
        if( b1 || b2 || b3 ) {
            if( b3 ) {
                drawNoDataMessage( g2, area );
            }
            return;
        }

        g2.setStroke( new BasicStroke( 1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND ) );

        // This trims the area in place, so the caller's rectangle is reduced by the insets.
        getInsets().trim( area );

        drawBackground( g2, area );

        // Save Java 2D settings.
        Shape savedClip = g2.getClip();
        Composite savedComposite = g2.getComposite();
        AffineTransform savedTransform = g2.getTransform();

        // The clip, composite and transform are saved first because drawContent changes all three,
        // and the caller's Graphics2D is restored afterward.
        g2.clip( area );

        drawContent( g2, area );

        // Restore Java 2D settings.
        g2.setClip( savedClip );
        g2.setComposite( savedComposite );
        g2.setTransform( savedTransform );
    }

    /**
     * Draws the drawing surface content: walls, floor, axes and data.
     *
     * @param g2
     *            The graphics device.
     * @param plotArea
     *            The area inside which the content is drawn.
     */
    protected void drawContent( Graphics2D g2, Rectangle2D plotArea ) {

        // Store graphics context in canvas.
        canvas.setGraphics( g2 );

        // Keep default color to black.
        canvas.setPaint( Color.BLACK );

        // Compute the data area by trimming the plot area.
        PlotContext plotContext = new PlotContext( this, plotArea );
        // The data area is a clone, so trimming for the axis insets leaves plotArea intact for the
        // axes and labels.
        Rectangle2D dataArea = (Rectangle2D)plotArea.clone();
        Plot3DUtils.computeInsets( canvas, plotContext ).trim( dataArea );
        plotContext.setDataArea( dataArea );

        // The returned offset is the translation applied to fit the scene. It is undone at the end
        // of drawContent.
        Point2D pt = Plot3DUtils.fitScene( canvas, plotContext );
        // Draw the plane and (outer) axes.
        drawPlaneAndAxes( plotContext );

        // Draw axes.
        drawAxes( plotContext );

        // The foreground alpha applies only to the data series. The walls, floor, grid and axes
        // drawn above stay opaque.
        canvas.getGraphics().setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, getForegroundAlpha() ) );

        // Draw data.
        drawSeries( plotContext );

        // This reverses the translation from fitScene. draw also restores the saved transform, so
        // this matters only when drawContent is called directly.
        canvas.getGraphics().translate( -pt.getX(), -pt.getY() );
    }

    /**
     * Draws the plane and (outer) axes.
     *
     * @param plotContext
     *            The context of the plot being drawn.
     */
    protected void drawPlaneAndAxes( PlotContext plotContext ) {

        // The indices used below treat 0-3 as the floor corners and 4-6 as the top of the back
        // walls.
        Point3D[] cube = Plot3DUtils.CUBE_CORNERS;

        // Floor
        Polygon3D floor = new Polygon3D( new Point3D[] {cube[0], cube[1], cube[2], cube[3]} );

        // Left wall.
        Polygon3D leftWall = new Polygon3D( new Point3D[] {cube[0], cube[4], cube[5], cube[1]} );

        // Right wall.
        Polygon3D rightWall = new Polygon3D( new Point3D[] {cube[1], cube[5], cube[6], cube[2]} );

        Paint savedPaint = canvas.getPaint();

        if( getWallPaint() != null ) {
            canvas.setPaint( getWallPaint() );
            canvas.fillPolygon( leftWall );
            canvas.fillPolygon( rightWall );
        }

        if( getFloorPaint() != null ) {
            canvas.setPaint( getFloorPaint() );
            canvas.fillPolygon( floor );
            // This is nested in the floor check, so the zero-level plane never appears when the
            // floor paint is null.
            drawNegativeFloor();
        }

        // Row axis.
        if( getRowAxisPaint() != null ) {
            canvas.setPaint( getRowAxisPaint() );
            canvas.drawLine( cube[0], cube[3] );
            canvas.drawLine( cube[1], cube[2] );
        }

        // Column axis.
        if( getColumnAxisPaint() != null ) {
            canvas.setPaint( getColumnAxisPaint() );
            canvas.drawLine( cube[0], cube[1] );
            canvas.drawLine( cube[3], cube[2] );
        }

        // Summary axis.
        if( getSummaryAxisPaint() != null ) {
            canvas.setPaint( getSummaryAxisPaint() );
            canvas.drawLine( cube[0], cube[4] );
            canvas.drawLine( cube[1], cube[5] );
            canvas.drawLine( cube[2], cube[6] );
            canvas.drawLine( cube[4], cube[5] );
            canvas.drawLine( cube[5], cube[6] );
        }

        // Draw grid lines on the walls.
        if( isGridLinesVisible() && getGridLinesPaint() != null ) {
            // A positive step width takes precedence over division counts. Grid lines go at min +
            // i*step strictly below max. For example, a range of 0..100 with step 25 draws lines
            // at 25, 50 and 75, each at height 0.5*i. The range must be set here, because it is
            // read directly rather than through getRange.
            if( stepWidth != null && stepWidth > 0 ) {
                // Set up grid line color.
                canvas.setPaint( getGridLinesPaint() );
                double min = range.getLowerBound();
                double max = range.getUpperBound();
                double step = stepWidth;
                for( int i = 1;; i++ ) {
                    if( min + i * step >= max ) {
                        break;
                    }
                    // This converts the value step into cube units across the 2-unit height. For
                    // example, 2 / (100 - 0) * 25 = 0.5.
                    double h = (2 / (max - min)) * step;
                    Point3D p0 = cube[0].shiftUp( h * i );
                    Point3D p1 = cube[1].shiftUp( h * i );
                    Point3D p2 = cube[2].shiftUp( h * i );
                    canvas.drawLine( p0, p1 );
                    canvas.drawLine( p1, p2 );
                }
                // Restore pen with default color.
                canvas.setPaint( savedPaint );
                // The early return skips the divisions branch below. The paint is restored just
                // before it.
                return;
            }
            int divisions = Plot3DUtils.computeDivisions( canvas, plotContext.getPlot() );

            // A single division has no interior lines, so nothing is drawn. With 4 divisions, h =
            // 0.5 and lines are drawn at 0.5, 1.0 and 1.5.
            if( divisions > 1 ) {

                // Set up grid line color.
                canvas.setPaint( getGridLinesPaint() );

                // Compute coordinate of grid line interval.
                double h = 2.0 / divisions;

                for( int i = 1; i < divisions; i++ ) {
                    Point3D p0 = cube[0].shiftUp( h * i );
                    Point3D p1 = cube[1].shiftUp( h * i );
                    Point3D p2 = cube[2].shiftUp( h * i );
                    canvas.drawLine( p0, p1 );
                    canvas.drawLine( p1, p2 );
                }
            }
        }

        // Restore pen with default color.
        canvas.setPaint( savedPaint );
    }

    /**
     * Draws a translucent plane at the zero level of bar charts whose range spans negative and positive values.
     */
    private void drawNegativeFloor() {

        MarkerPainter painter = PainterFactory2.getPainter( getChartStyle() );
        if( !(painter instanceof BarPainter2) ) {
            return;
        }

        double min = range.getLowerBound();
        double max = range.getUpperBound();

        if( min >= 0 || max <= 0 ) {
            return;
        }

        // This is the height of zero within the 2-unit cube. For example, a range of -20..80 gives
        // h = 2 * 20 / 100 = 0.4, which becomes 1.6 when inverted.
        double h = 2 * Math.abs( min ) / (max - min);
        if( isInverted() ) {
            h = 2 - h;
        }

        Point3D[] cube = Plot3DUtils.CUBE_CORNERS;
        Polygon3D floor = new Polygon3D( new Point3D[] {cube[0].shiftUp( h ), cube[1].shiftUp( h ), cube[2].shiftUp( h ), cube[3].shiftUp( h )} );

        // The plane is half-transparent (alpha 128) so the bars behind it stay visible.
        canvas.setPaint( new Color( 200, 200, 200, 128 ) );
        canvas.fillPolygon( floor );
    }

    /**
     * Draw axes on frame.
     *
     * @param plotContext
     *            The context of the plot being drawn.
     */
    protected void drawAxes( PlotContext plotContext ) {

        Iterator iter = getAxes();
        while( iter.hasNext() ) {
            Axis3D axis = (Axis3D)iter.next();
            axis.draw( canvas, plotContext );
        }

    }

    /**
     * Draw the data.
     *
     * @param plotContext
     *            The context of the plot being drawn.
     */
    protected void drawSeries( PlotContext plotContext ) {
        // Get the plotting style.
        Plot3D plot = plotContext.getPlot();
        MarkerPainter painter = PainterFactory2.getPainter( plot.getChartStyle() );
        // Summary value flags.
        boolean drawSummaryValues = isSummaryValuesVisible();
        boolean drawSummaryValuesLabels = isSummaryValuesLabelsVisible();
        if( painter instanceof BarPainter2 ) {
            // Bar painters also draw the summary values if requested.
            List<Series3D> seriesList = PainterFactory2.createSeries( canvas, plot );
            for( int i = 0; i < seriesList.size(); i++ ) {
                Series3D series = (Series3D)seriesList.get( i );
                ((BarPainter2)painter).paint( series, canvas, plotContext );
                if( drawSummaryValues || drawSummaryValuesLabels ) {
                    PaintUtils.drawSummaryLabel( series, canvas, plotContext, drawSummaryValues, drawSummaryValuesLabels );
                }
            }
        } else if( painter instanceof FacePainter ) {
            List<Bar3D> barList = PainterFactory2.createBars( canvas, plot );
            for( int i = 0; i < barList.size(); i++ ) {
                Bar3D bar = (Bar3D)barList.get( i );
                ((FacePainter)painter).paint( bar, canvas, plotContext );
            }
        }
    }

    // DATASET METHODS AND "GETTERS" AND "SETTERS" ****************************************************************

    /**
     * Sets the data that will be displayed by this 3D plot.
     *
     * @param dataset
     *            The dataset to represent.
     */
    public void setDataset( CategoryDataset dataset ) {
        // Every dataset is wrapped with its rows and columns swapped, so the inversion flags and
        // callers see the transposed view. A null dataset stays null.
        this.dataset = (dataset == null ? null : new InvertibleCategoryDataset( dataset ));
    }

    /**
     * Set the drawing supplier for the plot.
     *
     * @param supplier
     *            The new drawing supplier.
     */
    @Override
    public void setDrawingSupplier( DrawingSupplier supplier ) {
        super.setDrawingSupplier( supplier );
        // Cached paints came from the old supplier, so they are dropped. getPaint then rebuilds
        // the cache on next use.
        seriesPaints.clear();
    }

    /**
     * Returns the data displayed by this plot.
     *
     * @return A <code>dataset</code> object.
     */
    public CategoryDataset getDataset() {
        return this.dataset;
    }

    /**
     * Returns color for paint by row and index.
     *
     * @param rowIndex
     *            Row index.
     * @param colIndex
     *            Column index.
     * @return color
     */
    public Paint getPaint( int rowIndex, int colIndex ) {
        // The cache is filled lazily with one paint per index, up to max(rows, columns). Key "-1"
        // gets the last supplier paint if the palette is no larger than that count, otherwise the
        // next unused paint. For example, 3 indices with 5 palette paints means key "-1" takes the
        // 4th paint.
        if( seriesPaints.isEmpty() && dataset != null ) {
            int s = Math.max( dataset.getRowCount(), dataset.getColumnCount() );
            CustomDrawingSupplier ds = (CustomDrawingSupplier)getDrawingSupplier();
            for( int i = 0; i < s; i++ ) {
                String key = String.valueOf( i );
                Paint p = ds.getNextPaint();
                seriesPaints.put( key, p );
            }
            String key = String.valueOf( -1 );
            int paintCount = ds.getPaintCount();
            if( paintCount <= s ) {
                seriesPaints.put( key, seriesPaints.get( String.valueOf( paintCount - 1 ) ) );
            } else {
                seriesPaints.put( key, ds.getNextPaint() );
            }
        }
        boolean colorByRow = isColorByRows();
        String id = String.valueOf( colorByRow ? rowIndex : colIndex );
        Paint p = seriesPaints.get( id );
        // Indices beyond the prefilled range get the next paint and are cached, so a repeated call
        // returns the same paint.
        if( p == null ) {
            p = getDrawingSupplier().getNextPaint();
            seriesPaints.put( id, p );
        }
        return p;
    }

    /**
     * Returns the paint that should be used to draw the series outline.
     *
     * @return The paint.
     */
    @Override
    public Paint getOutlinePaint() {
        // Each call advances the supplier, so repeated calls can return different paints.
        return getDrawingSupplier().getNextOutlinePaint();
    }

    /**
     * Returns the stroke to be used when drawing the outlines of the columns.
     *
     * @return The stroke.
     */
    @Override
    public Stroke getOutlineStroke() {
        return getDrawingSupplier().getNextOutlineStroke();
    }

    /**
     * Sets the chart style to be used to draw variable values.
     *
     * @param chartStyle
     *            The preference for how data objects should be rendered.
     */
    public void setChartStyle( ChartStyle chartStyle ) {
        this.chartStyle = chartStyle;
    }

    /**
     * Returns the chart style to be used to draw variable values.
     *
     * @return The preference for how data objects should be rendered (possibly <code>null</code>).
     */
    public ChartStyle getChartStyle() {
        return this.chartStyle;
    }

    /**
     * Sets an axis in a 3D plot.
     *
     * @param axis
     *            The axis to be displayed on the 3D plot.
     */
    public void setAxis( Axis3D axis ) {
        // The plot assigns itself as the axis's owner. The axis must not be null.
        axis.setPlot( this );

        axisMap.put( axis.getLocation(), axis );
    }

    /**
     * Returns the axis associated with the specified location in the 3D plot.
     *
     * @param location
     *            The axis location.
     * @return An <code>Axis3D</code> instance or <code>null</code> if no axis is configured.
     */
    public Axis3D getAxis( Integer location ) {
        return (Axis3D)axisMap.get( location );
    }

    /**
     * Removes the axis at the specified location. Does nothing if no axis is configured there.
     *
     * @param location
     *            The axis location.
     */
    public void removeAxis( Integer location ) {
        axisMap.remove( location );
    }

    /**
     * Returns an <code>Iterator</code> containing all the axes in the 3D chart.
     *
     * @return An <code>Iterator</code> containing all the axes in the 3D chart.
     */
    public Iterator getAxes() {
        return axisMap.values().iterator();
    }

    /**
     * Set the flag indicating whether grid lines are drawn.
     *
     * @param gridLinesVisible
     *            <code>true</code> to visible grid lines and <code>false</code> to hide them.
     */
    public void setGridLinesVisible( boolean gridLinesVisible ) {
        this.gridLinesVisible = gridLinesVisible;
    }

    /**
     * Returns <code>true</code> if grid lines are drawn and <code>false</code> otherwise.
     *
     * @return True if grid lines are drawn and false otherwise.
     */
    public boolean isGridLinesVisible() {
        return gridLinesVisible;
    }

    /**
     * Returns <code>true</code> if bar charts summary values are drawn, or <code>false</code> otherwise.
     *
     * @return <code>true</code> if bar charts summary values are drawn, or <code>false</code> otherwise.
     */
    public boolean isSummaryValuesVisible() {
        return summaryValuesVisible;
    }

    /**
     * Sets a the summary values visible flag. If set to <code>true</code>, bar charts summary values are drawn.
     *
     * @param summaryValuesVisible
     *            The <code>true</code> if bar charts summary values are drawn, or <code>false</code> otherwise.
     */
    public void setSummaryValuesVisible( boolean summaryValuesVisible ) {
        this.summaryValuesVisible = summaryValuesVisible;
    }

    /**
     * Returns <code>true</code> if summary values labels are drawn, or <code>false</code> otherwise.
     *
     * @return <code>true</code> if summary values labels are drawn, or <code>false</code> otherwise.
     */
    public boolean isSummaryValuesLabelsVisible() {
        return summaryValuesLabelsVisible;
    }

    /**
     * If set to <code>true</code>, summary values labels are drawn.
     *
     * @param summaryValuesLabelsVisible
     *            The <code>true</code> if summary values labels are drawn, or <code>false</code> otherwise.
     */
    public void setSummaryValuesLabelsVisible( boolean summaryValuesLabelsVisible ) {
        this.summaryValuesLabelsVisible = summaryValuesLabelsVisible;
    }

    /**
     * Returns the font to be used to draw the summary values.
     *
     * @return a <code>Font</code> instance.
     */
    public Font getSummaryValuesFont() {
        return summaryValuesFont;
    }

    /**
     * Sets the font to be used when drawing the summary values.
     *
     * @param summaryValuesFont
     *            The summary values font to be used Font.
     */
    public void setSummaryValuesFont( Font summaryValuesFont ) {
        this.summaryValuesFont = summaryValuesFont;
    }

    /**
     * Returns the color to be used to draw summary values.
     *
     * @return The color to be used to draw summary values.
     */
    public Paint getSummaryValuesPaint() {
        return summaryValuesPaint;
    }

    /**
     * Sets the color to be used when drawing summary values.
     *
     * @param summaryValuesPaint
     *            The summary values color to be used.
     */
    public void setSummaryValuesPaint( Paint summaryValuesPaint ) {
        this.summaryValuesPaint = summaryValuesPaint;
    }

    /**
     * Returns the formatter to be used to format the summary values.
     *
     * @return The formatter to be used to format the summary values.
     */
    public NumberFormat getSummaryValuesFormatter() {
        return summaryValuesFormatter;
    }

    /**
     * Sets the formatter to be used when formatting summary values.
     *
     * @param summaryValuesFormatter
     *            The summary values formatter to be used.
     */
    public void setSummaryValuesFormatter( NumberFormat summaryValuesFormatter ) {
        this.summaryValuesFormatter = summaryValuesFormatter;
    }

    /**
     * Returns <code>true</code> if the categories are color by row, or <code>false</code> if color by column.
     *
     * @return <code>true</code> if the categories are color by row, or <code>false</code>.
     */
    public boolean isColorByRows() {
        return colorByRows;
    }

    /**
     * Sets color by row flag.
     *
     * @param colorByRows
     *            The flag (true if color by rows, or false if by columns).
     */
    public void setColorByRows( boolean colorByRows ) {
        this.colorByRows = colorByRows;
    }

    /**
     * Returns the color to be used to draw grid lines.
     *
     * @return the color to be used to draw grid lines.
     */
    public Paint getGridLinesPaint() {
        return gridLinesPaint;
    }

    /**
     * Sets the color to be used to draw grid lines.
     *
     * @param gridLinesPaint
     *            The color to be used to draw grid lines.
     */
    public void setGridLinesPaint( Paint gridLinesPaint ) {
        this.gridLinesPaint = gridLinesPaint;
    }

    /**
     * Returns the color to be used to paint the walls, or <code>null</code> if the walls will not be drawn.
     *
     * @return the color to be used to paint the walls, or <code>null</code> if the walls will not be drawn.
     */
    public Paint getWallPaint() {
        return wallPaint;
    }

    /**
     * Sets the color to be used to paint the walls. Set this property to <code>null</code> to instruct the
     * renderer not to draw the walls.
     *
     * @param wallPaint
     *            The color to be used to paint the walls, or <code>null</code>.
     */
    public void setWallPaint( Paint wallPaint ) {
        this.wallPaint = wallPaint;
    }

    /**
     * Returns the color to be used to paint the floor, or <code>null</code> if the floor will not be drawn.
     *
     * @return the color to be used to paint the floor, or <code>null</code> if the floor will not be drawn.
     */
    public Paint getFloorPaint() {
        return floorPaint;
    }

    /**
     * Sets the color to be used to paint the floor. Set this property to <code>null</code> to instruct the renderer not
     * to draw the floor.
     *
     * @param floorPaint
     *            The color to be used to paint the floor, or <code>null</code>.
     */
    public void setFloorPaint( Paint floorPaint ) {
        this.floorPaint = floorPaint;
    }

    /**
     * Returns the color to be used to draw the axis corresponding to the rows, or <code>null</code> if this axis is not
     * be drawn.
     *
     * @return the color to be used to draw the axis corresponding to the rows, or <code>null</code> if this axis is not
     *         be drawn.
     */
    public Paint getRowAxisPaint() {
        return rowAxisPaint;
    }

    /**
     * Sets the color to be used to draw the axis corresponding to the rows. Set this property to <code>null</code> to
     * instruct the renderer not to draw this axis.
     *
     * @param rowAxisPaint
     *            The color to be used to draw the axis corresponding to the rows, or <code>null</code>.
     */
    public void setRowAxisPaint( Paint rowAxisPaint ) {
        this.rowAxisPaint = rowAxisPaint;
    }

    /**
     * Returns the color to be used to draw the axis corresponding to the columns, or <code>null</code> if this axis is
     * not be drawn.
     *
     * @return the color to be used to draw the axis corresponding to the columns, or <code>null</code> if this axis is
     *         not be drawn.
     */
    public Paint getColumnAxisPaint() {
        return columnAxisPaint;
    }

    /**
     * Sets the color to be used to draw the axis corresponding to the columns. Set this property to <code>null</code>
     * to instruct the renderer not to draw this axis.
     *
     * @param columnAxisPaint
     *            The color to be used to draw the axis corresponding to the columns, or <code>null</code>.
     */
    public void setColumnAxisPaint( Paint columnAxisPaint ) {
        this.columnAxisPaint = columnAxisPaint;
    }

    /**
     * Returns the color to be used to draw the axis corresponding to the summary values, or <code>null</code> if this
     * axis is not be drawn.
     *
     * @return the color to be used to draw the axis corresponding to the summary values, or <code>null</code> if this
     *         axis is not be drawn.
     */
    public Paint getSummaryAxisPaint() {
        return summaryAxisPaint;
    }

    /**
     * Returns <code>true</code> if this plot draws the outline of the items, and <code>false</code> otherwise.
     *
     * @return <code>true</code> if this plot draws the outline of the items, and <code>false</code> otherwise.
     */
    public boolean isDrawOutline() {
        return drawOutline;
    }

    /**
     * If set to <code>true</code>, the plot draws the outline of the items, otherwise it does not.
     *
     * @param drawOutline
     *            Draws outline if <code>true</code>.
     */
    public void setDrawOutline( boolean drawOutline ) {
        this.drawOutline = drawOutline;
    }

    /**
     * Sets the color to be used to draw the axis corresponding to the summary values. Set this property to
     * <code>null</code> to instruct the renderer not to draw this axis.
     *
     * @param summaryAxisPaint
     *            The color to be used to draw the axis corresponding to the summary values, or <code>null</code>.
     */
    public void setSummaryAxisPaint( Paint summaryAxisPaint ) {
        this.summaryAxisPaint = summaryAxisPaint;
    }

    /**
     * Returns the range of values to be plotted.
     *
     * @return The min/max values.
     */
    public Range getRange() {
        if( range == null && dataset != null ) {
            // The range is computed once and cached. A later setDataset does not recompute it
            // unless setRange(null) is called.
            range = Plot3DUtils.computeRange( dataset );
        }
        return range;
    }

    /**
     * Sets the range of values to be plotted.
     *
     * @param range
     *            The range to set.
     */
    public void setRange( Range range ) {
        this.range = range;
    }

    /**
     * Returns true if rich formatting is to be used on the summary axis.
     *
     * @return The auto summary axis formatting.
     */
    public boolean isAutoSummaryAxisFormatting() {
        return autoSummaryAxisFormatting;
    }

    /**
     * Sets if rich formatting is to be used on the summary axis.
     *
     * @param autoSummaryAxisFormatting
     *            True if rich formatting is to be used on the summary axis, otherwise false.
     */
    public void setAutoSummaryAxisFormatting( boolean autoSummaryAxisFormatting ) {
        this.autoSummaryAxisFormatting = autoSummaryAxisFormatting;
    }

    /**
     * Sets the divisions count. A non-null value clears the step width.
     *
     * @param divisionsCount
     *            The divisions count.
     */
    public void setDivisionsCount( Integer divisionsCount ) {
        this.divisionsCount = divisionsCount;
        if( divisionsCount != null ) {
            this.stepWidth = null;
        }
    }

    /**
     * Returns the divisions count or null if this property is not set.
     *
     * @return The divisions count.
     */
    public Integer getDivisionsCount() {
        return divisionsCount;
    }

    /**
     * Returns the step width for grid division in summary axis.
     *
     * @return The step width.
     */
    public Double getStepWidth() {
        return stepWidth;
    }

    /**
     * Sets the step width for grid division in summary axis.
     *
     * @param stepWidth
     *            The step width.
     */
    public void setStepWidth( Double stepWidth ) {
        this.stepWidth = stepWidth;
        if( stepWidth != null ) {
            this.divisionsCount = null;
        }
    }

    /**
     * Sets whether the row order is inverted.
     *
     * @param rowInverted
     *            Row inverted.
     */
    public void setRowInverted( boolean rowInverted ) {
        ((InvertibleCategoryDataset)getDataset()).setRowInverted( rowInverted );
    }

    /**
     * Returns true if the row order is inverted.
     *
     * @return Row inverted.
     */
    public boolean isRowInverted() {
        return ((InvertibleCategoryDataset)getDataset()).isRowInverted();
    }

    /**
     * Sets whether the column order is inverted.
     *
     * @param colInverted
     *            Column inverted.
     */
    public void setColumnInverted( boolean colInverted ) {
        ((InvertibleCategoryDataset)getDataset()).setColumnInverted( colInverted );
    }

    /**
     * Returns true if the column order is inverted.
     *
     * @return Column inverted.
     */
    public boolean isColumnInverted() {
        return ((InvertibleCategoryDataset)getDataset()).isColumnInverted();
    }

    public boolean isInverted() {
        return inverted;
    }

    public void setInverted( boolean inverted ) {
        this.inverted = inverted;
    }

    /*
     * Returns the plot type as a string.
     */
    @Override
    public String getPlotType() {
        return "Plot3D";
    }

}
