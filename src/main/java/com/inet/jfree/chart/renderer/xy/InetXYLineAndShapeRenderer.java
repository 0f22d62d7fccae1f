package com.inet.jfree.chart.renderer.xy;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.DomainOrder;
import org.jfree.data.Range;
import org.jfree.data.general.AbstractSeriesDataset;
import org.jfree.data.xy.XYDataset;

/**
 * A line renderer of XY charts that can connect its lines over missing values and that decides how values outside
 * the range of the value axis are drawn.
 */
public class InetXYLineAndShapeRenderer extends XYLineAndShapeRenderer {

    private boolean linesIncludeNull;

    private Boolean drawOutOfRange;

    /**
     * Creates a renderer.
     * @param lines true to draw lines between the items
     * @param shapes true to draw a shape at each item
     */
    public InetXYLineAndShapeRenderer( boolean lines, boolean shapes ) {
        super( lines, shapes );
    }

    /**
     * Sets whether a line goes on over missing values to the next item of the series; otherwise a missing value
     * interrupts the line.
     * @param linesIncludeNull true to connect over missing values
     */
    public void setLinesIcludeNull( boolean linesIncludeNull ) {
        this.linesIncludeNull = linesIncludeNull;
        fireChangeEvent();
    }

    /**
     * Sets how values outside the range of the value axis are drawn.
     * @param drawOutOfRange null to draw them where they are (cut off at the plot border), true to draw them at
     *            the border of the axis range, false to leave them out
     */
    public void setDrawOutOfRange( Boolean drawOutOfRange ) {
        this.drawOutOfRange = drawOutOfRange;
        fireChangeEvent();
    }

    @Override
    public void drawItem( Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot, ValueAxis domainAxis,
                          ValueAxis rangeAxis, XYDataset dataset, int series, int item, CrosshairState crosshairState, int pass ) {
        XYDataset data = drawOutOfRange == null ? dataset : new RangeDataset( dataset, rangeAxis.getRange(), drawOutOfRange );
        if( !isLinePass( pass ) || !linesIncludeNull || getDrawSeriesLineAsPath() ) {
            super.drawItem( g2, state, dataArea, info, plot, domainAxis, rangeAxis, data, series, item, crosshairState, pass );
            return;
        }
        if( !getItemVisible( series, item ) || !getItemLineVisible( series, item ) ) {
            return;
        }
        double x1 = data.getXValue( series, item );
        double y1 = data.getYValue( series, item );
        int previous = item - 1;
        while( previous >= 0 && Double.isNaN( data.getYValue( series, previous ) ) ) {
            previous--;
        }
        if( Double.isNaN( x1 ) || Double.isNaN( y1 ) || previous < 0 || Double.isNaN( data.getXValue( series, previous ) ) ) {
            return;
        }
        double tx0 = domainAxis.valueToJava2D( data.getXValue( series, previous ), dataArea, plot.getDomainAxisEdge() );
        double ty0 = rangeAxis.valueToJava2D( data.getYValue( series, previous ), dataArea, plot.getRangeAxisEdge() );
        double tx1 = domainAxis.valueToJava2D( x1, dataArea, plot.getDomainAxisEdge() );
        double ty1 = rangeAxis.valueToJava2D( y1, dataArea, plot.getRangeAxisEdge() );
        Line2D line = plot.getOrientation() == PlotOrientation.HORIZONTAL ? new Line2D.Double( ty0, tx0, ty1, tx1 )
                        : new Line2D.Double( tx0, ty0, tx1, ty1 );
        g2.setPaint( getItemPaint( series, item ) );
        g2.setStroke( getItemStroke( series, item ) );
        g2.draw( line );
    }

    /**
     * A view of a dataset whose y values outside a range are moved to the border of the range or left out.
     */
    private static class RangeDataset extends AbstractSeriesDataset implements XYDataset {

        private final XYDataset dataset;

        private final Range range;

        private final boolean toBorder;

        /**
         * Creates the view.
         * @param dataset the dataset
         * @param range the range of the value axis
         * @param toBorder true to move outer values to the border, false to leave them out
         */
        RangeDataset( XYDataset dataset, Range range, boolean toBorder ) {
            this.dataset = dataset;
            this.range = range;
            this.toBorder = toBorder;
        }

        @Override
        public int getSeriesCount() {
            return dataset.getSeriesCount();
        }

        @Override
        public Comparable getSeriesKey( int series ) {
            return dataset.getSeriesKey( series );
        }

        @Override
        public DomainOrder getDomainOrder() {
            return dataset.getDomainOrder();
        }

        @Override
        public int getItemCount( int series ) {
            return dataset.getItemCount( series );
        }

        @Override
        public Number getX( int series, int item ) {
            return dataset.getX( series, item );
        }

        @Override
        public double getXValue( int series, int item ) {
            return dataset.getXValue( series, item );
        }

        @Override
        public Number getY( int series, int item ) {
            double y = getYValue( series, item );
            return Double.isNaN( y ) ? null : Double.valueOf( y );
        }

        @Override
        public double getYValue( int series, int item ) {
            double y = dataset.getYValue( series, item );
            if( Double.isNaN( y ) || range.contains( y ) ) {
                return y;
            }
            return toBorder ? range.constrain( y ) : Double.NaN;
        }
    }
}
