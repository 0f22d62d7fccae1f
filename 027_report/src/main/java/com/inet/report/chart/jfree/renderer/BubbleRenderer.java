package com.inet.report.chart.jfree.renderer;

import org.jfree.chart.LegendItem;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYBubbleRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYZDataset;
import com.inet.report.MarkerRenderer;
import com.inet.report.chart.jfree.data.BubbleDataset;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

import org.jfree.ui.RectangleEdge;

/**
 * Bubble renderer with a configurable bubble shape and bubble scale.
 */
public final class BubbleRenderer extends XYBubbleRenderer
{
    /**
     * Selects the bubble shape in createShape: 0 rectangle, 1 ellipse, 2 triangle, 3 diamond. Any
     * other value yields no shape.
     */
    private final int shapeType;

    /**
     * Multiplier applied to every bubble size, so doubling it doubles both the padding of the
     * bounds and the drawn bubble.
     */
    private final double scale;

    /**
     * Largest z value of the dataset, computed on first use. 0 means not yet computed or no
     * positive z, so the scan runs again on the next call.
     */
    private double cachedMaxZ = 0.0;

    /**
     * Creates a new bubble renderer.
     *
     * @param shapeType  the shape-type used to draw the bubbles.
     * @param scale the bubble scale.
     */
    public BubbleRenderer( int shapeType, double scale )
    {
        // Sizes are scaled on the range axis, so drawItem takes both the width and the height of a
        // bubble in pixels from the range axis.
        super( XYBubbleRenderer.SCALE_ON_RANGE_AXIS );
        this.shapeType = shapeType;
        this.scale = scale;
    }

    /**
     * Calculates the range lower- and upper-bound of the renderered dataset. If necessary, the rangeminor / rangemax
     * is adjusted if bubbles would fall out of visible area
     * @param dataset The xy dataset to use.
     * @return The lower- and upper-bounds.
     */
    public final Range findRangeBounds( XYDataset dataset )
    {
        Range range = super.findRangeBounds( dataset );
        if( range == null )
        {
            return null;
        }
        // Length of the unpadded data bounds, so bubble sizes here are relative to the data span,
        // not to the final axis.
        double lengthY = range.getLength();
        if( dataset != null )
        {
            // Requires a BubbleDataset; any other XYDataset throws ClassCastException here.
            BubbleDataset ds = (BubbleDataset)dataset;

            // find the maximum and minimum values (remembering that
            // there may be no data)
            double minimum = range.getLowerBound();
            double maximum = range.getUpperBound();

            int seriesCount = ds.getSeriesCount();

            for( int s = 0; s < seriesCount; s++ )
            {
                int itemCount = ds.getItemCount( s );
                for( int item = 0; item < itemCount; item++ )
                {
                    double x = ds.getYValue( s, item );
                    // Example: z 5, largest z 10, length 100, scale 0.5 gives 5 * 100 * 0.5 / 10 =
                    // 25, so a value of 40 widens the bounds to at least 15..65.
                    double bubbleSize = bubbleSize( ds.getZValue( s, item ), lengthY, ds );

                    double lvalue = x;
                    double uvalue = x;
                    if( !Double.isNaN( lvalue ) && !Double.isNaN( bubbleSize ) )
                    {
                        // A NaN value leaves the bounds as they are; passing NaN to Math.min or
                        // Math.max would turn the bound into NaN.
                        minimum = Math.min( minimum, lvalue - bubbleSize );
                    }
                    if( !Double.isNaN( uvalue ) && !Double.isNaN( bubbleSize ) )
                    {
                        maximum = Math.max( maximum, uvalue + bubbleSize );
                    }
                }
            }
            // With no items the bounds equal the ones from the superclass.
            range = new Range( minimum, maximum );
        }
        return range;
    }

    /**
     * Calculates the Domain lower- and upper-bound of the renderered dataset. If necessary, the rangeminor / rangemax
     * is adjusted if bubbles would fall out of visible area
     * @param dataset The xy dataset to use.
     * @return The lower- and upper.bounds.
     */
    public final Range findDomainBounds( XYDataset dataset )
    {
        Range range = super.findDomainBounds( dataset );
        if( range == null )
        {
            return null;
        }
        double lengthX = range.getLength();
        if( dataset != null )
        {
            BubbleDataset ds = (BubbleDataset)dataset;

            // find the maximum and minimum values (remembering that
            // there may be no data)
            double minimum = range.getLowerBound();
            double maximum = range.getUpperBound();

            int seriesCount = ds.getSeriesCount();

            for( int s = 0; s < seriesCount; s++ )
            {
                int itemCount = ds.getItemCount( s );
                for( int item = 0; item < itemCount; item++ )
                {
                    double x = ds.getXValue( s, item );
                    // Same padding as for the range, but relative to the domain span.
                    double bubbleSize = bubbleSize( ds.getZValue( s, item ), lengthX, ds );

                    double lvalue = x;
                    double uvalue = x;
                    if( !Double.isNaN( lvalue ) && !Double.isNaN( bubbleSize ) )
                    {
                        minimum = Math.min( minimum, lvalue - bubbleSize );
                    }
                    if( !Double.isNaN( uvalue ) && !Double.isNaN( bubbleSize ) )
                    {
                        maximum = Math.max( maximum, uvalue + bubbleSize );
                    }
                }
            }
            range = new Range( minimum, maximum );
        }
        return range;
    }

    /**
     * Returns a legend item for a series.
     *
     * @param datasetIndex  the dataset index (zero-based).
     * @param series  the series index (zero-based).
     *
     * @return The legend item.
     */
    public final LegendItem getLegendItem( int datasetIndex, int series )
    {
        LegendItem result = null;
        // Result stays null when there is no plot, no dataset at the index, or the series is
        // hidden.
        XYPlot p = getPlot();
        if( p != null )
        {
            XYDataset dataset = p.getDataset( datasetIndex );
            if( dataset != null )
            {
                // Only the visibility of item 0 decides whether the series gets a legend entry.
                if( getItemVisible( series, 0 ) )
                {
                    String label = getLegendItemLabelGenerator().generateLabel( dataset, series );
                    // The description repeats the label.
                    String description = label;
                    String toolTipText = null;
                    if( getLegendItemToolTipGenerator() != null )
                    {
                        toolTipText = getLegendItemToolTipGenerator().generateLabel( dataset, series );
                    }
                    String urlText = null;
                    if( getLegendItemURLGenerator() != null )
                    {
                        urlText = getLegendItemURLGenerator().generateLabel( dataset, series );
                    }
                    Shape shape = getSeriesShape( series );
                    Paint paint = getSeriesPaint( series );
                    Paint outlinePaint = getSeriesOutlinePaint( series );
                    Stroke outlineStroke = getSeriesOutlineStroke( series );
                    result = new LegendItem(
                        label,
                        description,
                        toolTipText,
                        urlText,
                        shape,
                        paint,
                        outlineStroke,
                        outlinePaint );
                }
            }
        }
        return result;
    }

    /**
     * Draws the visual representation of a single data item.
     *
     * @param g2  the graphics device.
     * @param state  the renderer state.
     * @param dataArea  the area within which the data is being drawn.
     * @param info  collects information about the drawing.
     * @param plot  the plot (can be used to obtain standard color information
     *              etc).
     * @param domainAxis  the domain (horizontal) axis.
     * @param rangeAxis  the range (vertical) axis.
     * @param dataset  the dataset.
     * @param series  the series index (zero-based).
     * @param item  the item index (zero-based).
     * @param crosshairState  information about the crosshair state.
     * @param pass  the current pass index.
     */
    public final void drawItem( Graphics2D g2,
                                XYItemRendererState state,
                                Rectangle2D dataArea,
                                PlotRenderingInfo info,
                                XYPlot plot,
                                ValueAxis domainAxis,
                                ValueAxis rangeAxis,
                                XYDataset dataset,
                                int series,
                                int item,
                                CrosshairState crosshairState,
                                int pass )
    {
        PlotOrientation orientation = plot.getOrientation();
        double x = dataset.getXValue( series, item );
        double y = dataset.getYValue( series, item );
        double z = Double.NaN;

        // get the z-value for the current item...
        if( dataset instanceof XYZDataset )
        {
            XYZDataset xyzData = (XYZDataset)dataset;

            // Size is relative to the current range-axis length, matching the range-axis scale
            // type set in the constructor.
            Range r = rangeAxis.getRange();
            z = bubbleSize( xyzData.getZValue( series, item ), r.getLength(), xyzData );
        }
        // Datasets without z values and items with a NaN z are skipped: nothing is drawn, no
        // entity is added and the crosshair is not updated.
        if( Double.isNaN( z ) )
        {
            return;
        }

        RectangleEdge domainAxisLocation = plot.getDomainAxisEdge();
        RectangleEdge rangeAxisLocation = plot.getRangeAxisEdge();
        double transX = domainAxis.valueToJava2D( x, dataArea, domainAxisLocation );
        double transY = rangeAxis.valueToJava2D( y, dataArea, rangeAxisLocation );

        double transDomain = 0.0;
        double transRange = 0.0;
        switch( getScaleType() )
        {
            case SCALE_ON_DOMAIN_AXIS:
            {
                double d0 = domainAxis.valueToJava2D( 0.0, dataArea, domainAxisLocation );
                double d1 = domainAxis.valueToJava2D( z, dataArea, domainAxisLocation );
                transDomain = d1 - d0;
                transRange = transDomain;
            }
                break;
            case SCALE_ON_RANGE_AXIS:
            {
                // Java2D y grows downward, so d0 - d1 is positive for a positive z on a normal
                // range axis.
                double d0 = rangeAxis.valueToJava2D( 0.0, dataArea, rangeAxisLocation );
                double d1 = rangeAxis.valueToJava2D( z, dataArea, rangeAxisLocation );
                transRange = d0 - d1;
                transDomain = transRange;
            }
                break;
            default:
            {
                double domain0 = domainAxis.valueToJava2D( 0.0, dataArea, domainAxisLocation );
                double range0 = rangeAxis.valueToJava2D( 0.0, dataArea, rangeAxisLocation );
                double domain1 = domainAxis.valueToJava2D( z, dataArea, domainAxisLocation );
                double range1 = rangeAxis.valueToJava2D( z, dataArea, rangeAxisLocation );
                transDomain = domain1 - domain0;
                transRange = range0 - range1;
            }
                break;
        }

        // Taking the absolute value keeps width and height non-negative for inverted axes and
        // negative z.
        transDomain = Math.abs( transDomain );
        transRange = Math.abs( transRange );

        // draw the item...
        Shape bubble = null;
        if( orientation == PlotOrientation.VERTICAL )
        {
            // Centers the shape on the data point by moving the origin half a width left and half
            // a height up.
            bubble = createShape( shapeType, transX - transDomain / 2, transY - transRange / 2, transDomain, transRange );
        }
        else if( orientation == PlotOrientation.HORIZONTAL )
        {
            // In horizontal plots the domain runs vertically, so the coordinates and the sizes
            // swap places.
            bubble = createShape( shapeType, transY - transRange / 2, transX - transDomain / 2, transRange, transDomain );
        }

        g2.setPaint( getItemPaint( series, item ) );
        g2.fill( bubble );

        // draw the outline hairline..
        g2.setStroke( new BasicStroke( 1f ) );
        g2.setPaint( Color.lightGray );
        g2.draw( bubble );

        if( isItemLabelVisible( series, item ) )
        {
            if( orientation == PlotOrientation.VERTICAL )
            {
                drawItemLabel( g2, orientation, dataset, series, item, transX, transY, false );
            }
            else if( orientation == PlotOrientation.HORIZONTAL )
            {
                // The label anchor swaps its coordinates for the same reason as the shape.
                drawItemLabel( g2, orientation, dataset, series, item, transY, transX, false );
            }
        }

        // add an item entity, if this information is being collected
        EntityCollection entities = null;
        if( info != null )
        {
            entities = info.getOwner().getEntityCollection();
        }

        if( entities != null )
        {
            String tip = null;
            XYToolTipGenerator generator = getToolTipGenerator( series, item );
            if( generator != null )
            {
                tip = generator.generateToolTip( dataset, series, item );
            }
            String url = null;
            if( getURLGenerator() != null )
            {
                url = getURLGenerator().generateURL( dataset, series, item );
            }
            // The bubble shape is the hot spot, so tooltips and links react over the whole bubble.
            XYItemEntity entity = new XYItemEntity( bubble, dataset, series, item, tip, url );
            entities.add( entity );
        }

        updateCrosshairValues( crosshairState, x, y, transX, transY, orientation );
    }

    /**
     * Scales z relative to the maximum z value and the given axis length.
     * @param z value from the z-dataset
     * @param rangeLength length of the axis range
     * @param ds the dataset to render
     * @return the scaled z value
     */
    private double bubbleSize( double z, double rangeLength, XYZDataset ds )
    {
        // The largest z maps to axis length * scale, and other z values map proportionally below
        // it.
        double maxZ = getMaxZValue( ds );
        if( maxZ <= 0 )
        {
            return Double.NaN;
        }
        return (z * rangeLength) * scale / maxZ;
    }

    /**
     * returns the maximum z value for all data items
     * @param ds the dataset to render
     * @return the maximum z value for all data items
     */
    private double getMaxZValue( XYZDataset ds )
    {

        // Once filled, the cache is kept for the lifetime of the renderer and reused for any later
        // dataset.
        if( cachedMaxZ == 0 )
        {
            double maxZ = 0;
            if( ds != null )
            {

                int seriesCount = ds.getSeriesCount();
                for( int s = 0; s < seriesCount; s++ )
                {
                    int itemCount = ds.getItemCount( s );
                    for( int item = 0; item < itemCount; item++ )
                    {
                        double z = ds.getZValue( s, item );
                        if( !Double.isNaN( z ) )
                        {
                            // NaN values are skipped. Because the scan starts at 0, negative z
                            // values never raise the maximum.
                            maxZ = Math.max( maxZ, z );
                        }
                    }
                }
            }
            cachedMaxZ = maxZ;
        }
        return cachedMaxZ;
    }

    /**
     * Creates the bubble shape: 0 rectangle, 1 ellipse, 2 triangle, 3 diamond, otherwise null.
     */
    private static Shape createShape( int shapeType, double x, double y, double w, double h )
    {

        Shape result = null;
        int[] x_values = null;
        int[] y_values = null;
        switch( shapeType )
        {
            case 0:
                result = new Rectangle2D.Double( x, y, w, h );
                break;
            case 1:
                result = new Ellipse2D.Double( x, y, w, h );
                break;
            case 2:
                // Triangle with its apex at the top center and its base along the bottom edge.
                x_values = MarkerRenderer.toIntArray3( x + w / 2., x + w, x );
                y_values = MarkerRenderer.toIntArray3( y, y + h, y + h );
                // Polygon takes int coordinates, so triangle and diamond corners lie on whole
                // pixels, unlike the rectangle and the ellipse.
                result = new Polygon( x_values, y_values, 3 );
                break;
            case 3:
                // Diamond with corners at the midpoints of the left, top, right and bottom edges.
                x_values = MarkerRenderer.toIntArray4( x, x + w / 2., x + w, x + w / 2. );
                y_values = MarkerRenderer.toIntArray4( y + h / 2., y, y + h / 2., y + h );
                result = new Polygon( x_values, y_values, 4 );
                break;
        }
        return result;
    }
}
