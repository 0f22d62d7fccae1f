/*
 * Renders a category dataset as a 3D chart inside a JFreeChart plot area, drawing through a
 * Canvas3D. draw rejects empty data or an area of 100 pixels or less in either direction, trims
 * the insets, paints the background and then calls drawContent, saving the clip, composite and
 * transform so it can restore them. drawContent lays out the plot with PlotLayout3D and moves the
 * origin. It then paints, in order, the walls and floor with grid lines, the registered Axis3D
 * objects, and finally the series through the StylePainter chosen for the chart style. The value
 * range and the per-series paints are cached in fields and filled lazily. The grid uses either a
 * step width or a division count, and the two setters clear each other.
 */
package com.inet.chart3d;

import com.inet.chart3d.geom.Canvas3D;
import com.inet.chart3d.geom.ConnectItem3D;
import com.inet.chart3d.geom.DataItem3D;
import com.inet.chart3d.geom.Face3D;
import com.inet.chart3d.geom.ViewParams;
import com.inet.chart3d.geom.Vertex3D;
import com.inet.chart3d.axis.Axis3D;
import com.inet.chart3d.painter.BarPainter;
import com.inet.chart3d.painter.ConnectPainter;
import com.inet.chart3d.painter.PainterFactory;
import com.inet.chart3d.painter.StylePainter;
import com.inet.chart3d.painter.SummaryPainter;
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

public class Plot3D extends Plot {
    /**
     * Shared 3D drawing surface; drawContent binds it to the current Graphics2D on each call, and
     * the view parameters are stored on it.
     */
    private Canvas3D               graphics3D;
    private Hashtable<Integer, Axis3D> axes;
    /**
     * Paint cache keyed by the decimal string of a row or column index, plus the key "-1" for an
     * extra paint; setDrawingSupplier empties it.
     */
    private Hashtable<String, Paint> seriesPaints;
    private CategoryDataset        dataset;
    private Font                   summaryValuesFont;
    private Paint                  summaryValuesPaint;
    private NumberFormat           summaryValuesFormatter;
    private ChartStyle             chartStyle;
    private boolean                gridLinesVisible;
    private Paint                  gridLinesPaint;
    private Paint                  wallPaint;
    private Paint                  floorPaint;
    private Paint                  rowAxisPaint;
    private Paint                  columnAxisPaint;
    private Paint                  summaryAxisPaint;
    private boolean                drawOutline;
    private boolean                colorByRows;
    private boolean                summaryValuesVisible;
    private boolean                summaryValuesLabelsVisible;
    /**
     * Value range used for heights; getRange computes it once from the dataset while it is null.
     */
    private Range                  range;
    private boolean                autoSummaryAxisFormatting;
    /**
     * After either setter receives a non-null value, only one of divisionsCount and stepWidth is
     * non-null.
     */
    private Integer                divisionsCount;
    private Double                 stepWidth;
    /**
     * Affects only where drawBelowZeroFloor places its zero plane; row and column inversion live
     * on the dataset wrapper instead.
     */
    private boolean                inverted;

    public Plot3D() {
        this( (CategoryDataset)null );
    }

    public Plot3D( CategoryDataset categorydataset ) {
        // setDataset touches no other field, so it can run before the caches exist.
        this.setDataset( categorydataset );
        this.graphics3D = new Canvas3D();
        this.axes = new Hashtable<>();
        this.seriesPaints = new Hashtable<>();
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
        this.summaryValuesFont = Axis3D.DEFAULT_FONT;
        this.summaryValuesPaint = Color.BLACK;
        this.summaryValuesFormatter = new DecimalFormat( "#" );
        this.chartStyle = ChartStyle.DEFAULT_STYLE;
        this.autoSummaryAxisFormatting = true;
        this.inverted = false;
        // Must come after seriesPaints is created, because the overriding setDrawingSupplier
        // clears that table.
        setDrawingSupplier( new ChartDrawingSupplier() );
    }

    public void setViewParams( ViewParams viewparams ) {
        this.graphics3D.setViewParams( viewparams );
    }

    public ViewParams getViewParams() {
        return this.graphics3D.getViewParams();
    }

    public void draw( Graphics2D graphics2d, Rectangle2D rectangle2d, Point2D point2d, PlotState plotstate, PlotRenderingInfo plotrenderinginfo ) {
        // An area 100 pixels wide or high, or smaller, draws nothing at all, not even the
        // background; the no-data message appears only when the dataset is missing or empty.
        boolean toosmall = rectangle2d.getWidth() <= 100d || rectangle2d.getHeight() <= 100d;
        boolean noData = DatasetUtilities.isEmptyOrNull( getDataset() );
        if ( toosmall || noData ) {
            if ( noData ) {
                drawNoDataMessage( graphics2d, rectangle2d );
            }
            return;
        }
        graphics2d.setStroke( new BasicStroke( 1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND ) );
        getInsets().trim( rectangle2d );
        drawBackground( graphics2d, rectangle2d );
        Shape shape = graphics2d.getClip();
        Composite composite = graphics2d.getComposite();
        AffineTransform affinetransform = graphics2d.getTransform();
        // Clipping to the trimmed area keeps the 3D geometry inside it. The saved clip, composite
        // and transform are put back afterwards, so the caller's Graphics2D ends unchanged.
        graphics2d.clip( rectangle2d );
        drawContent( graphics2d, rectangle2d );
        graphics2d.setClip( shape );
        graphics2d.setComposite( composite );
        graphics2d.setTransform( affinetransform );
    }

    protected void drawContent( Graphics2D graphics2d, Rectangle2D rectangle2d ) {
        this.graphics3D.setGraphics( graphics2d );
        this.graphics3D.setPaint( Color.BLACK );
        DrawContext drawcontent = new DrawContext( this, rectangle2d );
        Rectangle2D rectangle = (Rectangle2D)rectangle2d.clone();
        // Insets are trimmed from a clone so the caller's rectangle keeps its size.
        PlotLayout3D.calculateInsets( this.graphics3D, drawcontent ).trim( rectangle );
        drawcontent.setPlotArea( rectangle );
        Point2D point2d = PlotLayout3D.translateToOrigin( this.graphics3D, drawcontent );
        drawWallsAndAxes( drawcontent );
        drawAxes( drawcontent );
        // AlphaComposite rule 3 is SRC_OVER; set at this point, it makes only the series
        // translucent, while walls and axes stay opaque.
        this.graphics3D.getGraphics().setComposite( AlphaComposite.getInstance( 3, getForegroundAlpha() ) );
        drawSeries( drawcontent );
        // Moves the graphics back by the point that translateToOrigin returned.
        this.graphics3D.getGraphics().translate( -point2d.getX(), -point2d.getY() );
    }

    protected void drawWallsAndAxes( DrawContext drawcontent ) {
        Vertex3D[] vertices = PlotLayout3D.VERTICES;
        // Vertices 0 to 3 span the floor, and the two walls rise from the edges 0-1 and 1-2 up to
        // vertices 4, 5 and 6. The grid code treats the height from floor to top as 2 units.
        Face3D floor = new Face3D( new Vertex3D[] { vertices[0], vertices[1], vertices[2], vertices[3] } );
        Face3D wall1 = new Face3D( new Vertex3D[] { vertices[0], vertices[4], vertices[5], vertices[1] } );
        Face3D wall2 = new Face3D( new Vertex3D[] { vertices[1], vertices[5], vertices[6], vertices[2] } );
        Paint paint = this.graphics3D.getPaint();

        if ( getWallPaint() != null ) {
            this.graphics3D.setPaint( getWallPaint() );
            this.graphics3D.fill( wall1 );
            this.graphics3D.fill( wall2 );
        }
        if ( getFloorPaint() != null ) {
            this.graphics3D.setPaint( getFloorPaint() );
            this.graphics3D.fill( floor );
            // The below-zero plane is drawn only when a floor paint is set, and right after the
            // floor.
            drawBelowZeroFloor();
        }

        if ( getRowAxisPaint() != null ) {
            this.graphics3D.setPaint( getRowAxisPaint() );
            this.graphics3D.drawLine( vertices[0], vertices[3] );
            this.graphics3D.drawLine( vertices[1], vertices[2] );
        }
        if ( getColumnAxisPaint() != null ) {
            this.graphics3D.setPaint( getColumnAxisPaint() );
            this.graphics3D.drawLine( vertices[0], vertices[1] );
            this.graphics3D.drawLine( vertices[3], vertices[2] );
        }
        if ( getSummaryAxisPaint() != null ) {
            this.graphics3D.setPaint( getSummaryAxisPaint() );
            this.graphics3D.drawLine( vertices[0], vertices[4] );
            this.graphics3D.drawLine( vertices[1], vertices[5] );
            this.graphics3D.drawLine( vertices[2], vertices[6] );
            this.graphics3D.drawLine( vertices[4], vertices[5] );
            this.graphics3D.drawLine( vertices[5], vertices[6] );
        }

        if ( isGridLinesVisible() ) {
            if ( getGridLinesPaint() != null ) {

                // A positive step width takes precedence over the division count.
                if ( stepWidth != null && stepWidth > 0 ) {
                    this.graphics3D.setPaint( getGridLinesPaint() );
                    double range1 = range.getLowerBound();
                    double range2 = range.getUpperBound();
                    double step = stepWidth;
                    // One line is drawn for each whole step above the lower bound that stays below
                    // the upper bound. With range 0 to 100 and step 25, the factor is 0.5, so
                    // lines sit at heights 0.5, 1.0 and 1.5, and the loop stops when 0 + 4 * 25
                    // reaches 100. The range field is read directly, so it must already be set or
                    // computed by getRange.
                    for ( int i = 1; !( range1 + i * step >= range2 ); i++ ) {
                        double factor = ( 2 / ( range2 - range1 ) ) * step;
                        Vertex3D p1 = vertices[0].raise( factor * i );
                        Vertex3D p2 = vertices[1].raise( factor * i );
                        Vertex3D p3 = vertices[2].raise( factor * i );
                        this.graphics3D.drawLine( p1, p2 );
                        this.graphics3D.drawLine( p2, p3 );
                    }
                    this.graphics3D.setPaint( paint );
                    // The early return skips the restore at the end of the method, so the paint is
                    // put back here first.
                    return;
                }

                int i = PlotLayout3D.calculateDivisionCount( this.graphics3D, drawcontent.getPlot() );
                // With i divisions, i - 1 interior lines are drawn at heights 2j/i; for i = 4
                // these are 0.5, 1.0 and 1.5. A count of one or less draws no grid lines.
                if ( i > 1 ) {
                    this.graphics3D.setPaint( getGridLinesPaint() );
                    double stepFactor = 2d / i;
                    for ( int j = 1; j < i; j++ ) {
                        Vertex3D p1 = vertices[0].raise( stepFactor * j );
                        Vertex3D p2 = vertices[1].raise( stepFactor * j );
                        Vertex3D p3 = vertices[2].raise( stepFactor * j );
                        this.graphics3D.drawLine( p1, p2 );
                        this.graphics3D.drawLine( p2, p3 );
                    }
                }
            }
        }

        this.graphics3D.setPaint( paint );
    }

    private void drawBelowZeroFloor() {
        // Only bar-style painters get the zero plane.
        StylePainter painter = PainterFactory.getPainter( getChartStyle() );
        if ( !( painter instanceof BarPainter ) ) {
            return;
        }
        
        double range1 = range.getLowerBound();
        double range2 = range.getUpperBound();
        // The plane is needed only when the range strictly crosses zero: -50 to 150 passes, while
        // 0 to 150 and -50 to 0 do not.
        if ( range1 >= 0 || range2 <= 0 ) {
            return;
        }
        
        // Height of zero on the 0-to-2 scale: for -50 to 150 it is 2 * 50 / 200 = 0.5, or 2 - 0.5
        // = 1.5 when inverted.
        double height = 2 * Math.abs( range1 ) / ( range2 - range1 );
        if ( isInverted() ) {
            height = 2 - height;
        }
        
        Vertex3D[] vertices = PlotLayout3D.VERTICES;
        Face3D floor = new Face3D( new Vertex3D[] { vertices[0].raise( height ), vertices[1].raise( height ), vertices[2].raise( height ), vertices[3].raise( height ), } );
        
        // Alpha 128 makes the plane about half transparent. The paint is not restored here; the
        // caller sets its own paint before each later part and restores the original at its end.
        graphics3D.setPaint( new Color( 200, 200, 200, 128 ) );
        graphics3D.fill( floor );

    }

    protected void drawAxes( DrawContext drawcontent ) {
        // Hashtable values come in no defined order, so axes are not drawn by id.
        Iterator iterator = getAxes();
        while ( iterator.hasNext() ) {
            Axis3D axis3d = (Axis3D)iterator.next();
            axis3d.draw( this.graphics3D, drawcontent );
        }
    }

    protected void drawSeries( DrawContext drawcontent ) {
        Plot3D plot3d = drawcontent.getPlot();
        StylePainter painter = PainterFactory.getPainter( plot3d.getChartStyle() );
        boolean summaryValuesVisible = isSummaryValuesVisible();
        boolean summaryValuesLabelsVisible = isSummaryValuesLabelsVisible();

        // Bar-style painters draw each data item and then its summary directly after it. Connect
        // painters draw the connecting items without summaries, and any other painter draws no
        // series at all.
        if ( painter instanceof BarPainter ) {
            List<DataItem3D> list = PainterFactory.getDataItems( this.graphics3D, plot3d );
            for ( int i = 0; i < list.size(); i++ ) {
                DataItem3D dataitem3d = list.get( i );
                ( (BarPainter)painter ).paint( dataitem3d, this.graphics3D, drawcontent );
                if ( summaryValuesVisible || summaryValuesLabelsVisible ) {
                    SummaryPainter.paintSummary( dataitem3d, this.graphics3D, drawcontent, summaryValuesVisible, summaryValuesLabelsVisible );
                }
            }
        } else if ( painter instanceof ConnectPainter ) {
            List<ConnectItem3D> list = PainterFactory.getConnectItems( this.graphics3D, plot3d );
            for ( int i = 0; i < list.size(); i++ ) {
                ConnectItem3D connectitem3d = list.get( i );
                ( (ConnectPainter)painter ).paint( connectitem3d, this.graphics3D, drawcontent );
            }
        }
    }

    public void setDataset( CategoryDataset categorydataset ) {
        // The dataset is wrapped so that row and column inversion can be switched; getDataset
        // returns the wrapper, not the argument. The cached range and series paints are not reset
        // here.
        this.dataset = categorydataset == null ? null : new InvertibleCategoryDataset( categorydataset );
    }

    public void setDrawingSupplier( DrawingSupplier s ) {
        // Cached series paints came from the old supplier, so they are dropped and rebuilt from
        // the new one on the next getPaint.
        super.setDrawingSupplier( s );
        seriesPaints.clear();
    }

    public CategoryDataset getDataset() {
        return this.dataset;
    }

    public Paint getPaint( int row, int column ) {
        // The cache is built once, while it is empty and a dataset exists: one paint per index up
        // to the larger of the row and column counts, keyed "0", "1" and so on. For 3 rows and 5
        // columns that gives keys "0" to "4". The supplier must be a ChartDrawingSupplier at this
        // point, or the cast fails.
        if ( seriesPaints.isEmpty() && dataset != null ) {
            int max = Math.max( dataset.getRowCount(), dataset.getColumnCount() );
            ChartDrawingSupplier ds = (ChartDrawingSupplier)getDrawingSupplier();
            for ( int i = 0; i < max; i++ ) {
                String key = String.valueOf( i );
                Paint paint = ds.getNextPaint();
                seriesPaints.put( key, paint );
            }

            String key = String.valueOf( -1 );
            // Key "-1" gets a fresh paint when the supplier holds more paints than max; otherwise
            // it shares the paint stored under key accentUsed - 1.
            int accentUsed = ds.getPaintCount();
            if ( accentUsed <= max ) {
                // all paints of the supplier are in use, reuse the last of them
                seriesPaints.put( key, seriesPaints.get( String.valueOf( accentUsed - 1 ) ) );
            } else {
                // take the next unused paint
                seriesPaints.put( key, ds.getNextPaint() );
            }
        }

        // Colour follows the row or the column index. An index missing from the cache draws a new
        // paint from the supplier and keeps it for later calls.
        String key = String.valueOf( isColorByRows() ? row : column );
        Paint paint = seriesPaints.get( key );
        if ( paint == null ) {
            paint = getDrawingSupplier().getNextPaint();
            seriesPaints.put( key, paint );
        }
        return paint;
    }

    public Paint getOutlinePaint() {
        // Each call advances the supplier, so repeated calls may return different paints;
        // getOutlineStroke behaves the same way for strokes.
        return getDrawingSupplier().getNextOutlinePaint();
    }

    public Stroke getOutlineStroke() {
        return getDrawingSupplier().getNextOutlineStroke();
    }

    public void setChartStyle( ChartStyle s ) {
        chartStyle = s;
    }

    public ChartStyle getChartStyle() {
        return chartStyle;
    }

    public void setAxis( Axis3D axis3d ) {
        // The axis gets this plot as its owner first; an axis with the same id replaces the
        // earlier one.
        axis3d.setPlot( this );
        axes.put( axis3d.getAxisId(), axis3d );
    }

    public Axis3D getAxis( Integer integer ) {
        return axes.get( integer );
    }

    public void removeAxis( Integer integer ) {
        axes.remove( integer );
    }

    public Iterator getAxes() {
        return axes.values().iterator();
    }

    public void setGridLinesVisible( boolean flag ) {
        this.gridLinesVisible = flag;
    }

    public boolean isGridLinesVisible() {
        return this.gridLinesVisible;
    }

    public boolean isSummaryValuesVisible() {
        return this.summaryValuesVisible;
    }

    public void setSummaryValuesVisible( boolean flag ) {
        this.summaryValuesVisible = flag;
    }

    public boolean isSummaryValuesLabelsVisible() {
        return this.summaryValuesLabelsVisible;
    }

    public void setSummaryValuesLabelsVisible( boolean flag ) {
        this.summaryValuesLabelsVisible = flag;
    }

    public Font getSummaryValuesFont() {
        return this.summaryValuesFont;
    }

    public void setSummaryValuesFont( Font font ) {
        this.summaryValuesFont = font;
    }
    public Paint getSummaryValuesPaint() {
        return this.summaryValuesPaint;
    }
    public void setSummaryValuesPaint( Paint paint ) {
        this.summaryValuesPaint = paint;
    }
    public NumberFormat getSummaryValuesFormatter() {
        return this.summaryValuesFormatter;
    }

    public void setSummaryValuesFormatter( NumberFormat numberformat ) {
        this.summaryValuesFormatter = numberformat;
    }
    public boolean isColorByRows() {
        return this.colorByRows;
    }
    public void setColorByRows( boolean flag ) {
        this.colorByRows = flag;
    }
    public Paint getGridLinesPaint() {
        return this.gridLinesPaint;
    }

    public void setGridLinesPaint( Paint paint ) {
        this.gridLinesPaint = paint;
    }

    public Paint getWallPaint() {
        return wallPaint;
    }

    public void setWallPaint( Paint paint ) {
        this.wallPaint = paint;
    }

    public Paint getFloorPaint() {
        return floorPaint;
    }

    public void setFloorPaint( Paint paint ) {
        this.floorPaint = paint;
    }

    public Paint getRowAxisPaint() {
        return rowAxisPaint;
    }

    public void setRowAxisPaint( Paint paint ) {
        this.rowAxisPaint = paint;
    }

    public Paint getColumnAxisPaint() {
        return columnAxisPaint;
    }

    public void setColumnAxisPaint( Paint paint ) {
        columnAxisPaint = paint;
    }

    public Paint getSummaryAxisPaint() {
        return this.summaryAxisPaint;
    }

    public boolean isDrawOutline() {
        return drawOutline;
    }
    public void setDrawOutline( boolean flag ) {
        drawOutline = flag;
    }


    public void setSummaryAxisPaint( Paint paint ) {
        this.summaryAxisPaint = paint;
    }

    public Range getRange() {
        // Computed once from the dataset and then reused; setRange(null) makes the next call
        // compute it again.
        if ( range == null && dataset != null ) {
            range = PlotLayout3D.calculateRange( dataset );
        }
        return range;
    }

    public void setRange( Range range ) {
        this.range = range;
    }

    public boolean isAutoSummaryAxisFormatting() {
        return this.autoSummaryAxisFormatting;
    }
    public void setAutoSummaryAxisFormatting( boolean autoNumberFormatting ) {
        this.autoSummaryAxisFormatting = autoNumberFormatting;
    }
    public void setDivisionsCount( Integer divisions ) {
        // A non-null division count clears the step width so the grid uses the count; null leaves
        // the step width as it is.
        this.divisionsCount = divisions;
        if ( divisions != null ) {
            stepWidth = null;
        }
    }
    public Integer getDivisionsCount() {
        return divisionsCount;
    }
    public Double getStepWidth() {
        return stepWidth;
    }
    public void setStepWidth( Double width ) {
        // A non-null step width clears the division count; drawWallsAndAxes uses the step width
        // only when it is positive.
        this.stepWidth = width;
        if ( width != null ) {
            divisionsCount = null;
        }
    }
    
    
   /**
    * These four accessors cast the wrapper created by setDataset, so a dataset must be set before
    * any of them is called.
    */
   public void setRowInverted(boolean inverted) {
       ((InvertibleCategoryDataset)getDataset()).setRowInverted(inverted);
   }
   
    public boolean isRowInverted( ) {
        return ((InvertibleCategoryDataset)getDataset()).isRowInverted();
    }

    public void setColumnInverted(boolean inverted) {
        ((InvertibleCategoryDataset)getDataset()).setColumnInverted(inverted);
    }
    
    public boolean isColumnInverted( ) {
        return ((InvertibleCategoryDataset)getDataset()).isColumnInverted();
    }
    
    public boolean isInverted() {
        return inverted;
    }
    public void setInverted( boolean inverted ) {
        this.inverted = inverted;
    }

    public String getPlotType() {
        // Name reported to JFreeChart for this plot type.
        return "Plot3D";
    }
}
