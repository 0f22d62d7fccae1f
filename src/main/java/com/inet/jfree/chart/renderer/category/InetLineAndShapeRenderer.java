package com.inet.jfree.chart.renderer.category;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.AbstractDataset;

/**
 * A line renderer of category charts that can connect its lines over missing values and that decides how values
 * outside the range of the value axis are drawn.
 */
public class InetLineAndShapeRenderer extends LineAndShapeRenderer {

    private boolean linesIncludeNull;

    private Boolean drawOutOfRange;

    /**
     * Creates a renderer.
     * @param lines true to draw lines between the items
     * @param shapes true to draw a shape at each item
     */
    public InetLineAndShapeRenderer( boolean lines, boolean shapes ) {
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
    public void drawItem( Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea, CategoryPlot plot, CategoryAxis domainAxis,
                          ValueAxis rangeAxis, CategoryDataset dataset, int row, int column, int pass ) {
        CategoryDataset data = drawOutOfRange == null ? dataset : new RangeDataset( dataset, rangeAxis.getRange(), drawOutOfRange );
        if( pass != 0 || !linesIncludeNull ) {
            super.drawItem( g2, state, dataArea, plot, domainAxis, rangeAxis, data, row, column, pass );
            return;
        }
        if( !getItemVisible( row, column ) || !getItemLineVisible( row, column ) || state.getVisibleSeriesIndex( row ) < 0 ) {
            return;
        }
        Number value = data.getValue( row, column );
        int previous = column - 1;
        while( previous >= 0 && data.getValue( row, previous ) == null ) {
            previous--;
        }
        if( value == null || previous < 0 ) {
            return;
        }
        double x0 = getCategoryPosition( state, dataArea, plot, domainAxis, data, row, previous );
        double x1 = getCategoryPosition( state, dataArea, plot, domainAxis, data, row, column );
        double y0 = rangeAxis.valueToJava2D( data.getValue( row, previous ).doubleValue(), dataArea, plot.getRangeAxisEdge() );
        double y1 = rangeAxis.valueToJava2D( value.doubleValue(), dataArea, plot.getRangeAxisEdge() );
        Line2D line = plot.getOrientation() == PlotOrientation.HORIZONTAL ? new Line2D.Double( y0, x0, y1, x1 ) : new Line2D.Double( x0, y0, x1, y1 );
        g2.setPaint( getItemPaint( row, column ) );
        g2.setStroke( getItemStroke( row, column ) );
        g2.draw( line );
    }

    /**
     * Returns the position of an item on the category axis, as the super class places it.
     */
    private double getCategoryPosition( CategoryItemRendererState state, Rectangle2D dataArea, CategoryPlot plot, CategoryAxis domainAxis,
                                        CategoryDataset dataset, int row, int column ) {
        if( getUseSeriesOffset() ) {
            return domainAxis.getCategorySeriesMiddle( column, dataset.getColumnCount(), state.getVisibleSeriesIndex( row ),
                                                       state.getVisibleSeriesCount(), getItemMargin(), dataArea, plot.getDomainAxisEdge() );
        }
        return domainAxis.getCategoryMiddle( column, getColumnCount(), dataArea, plot.getDomainAxisEdge() );
    }

    /**
     * A view of a dataset whose values outside a range are moved to the border of the range or left out.
     */
    private static class RangeDataset extends AbstractDataset implements CategoryDataset {

        private final CategoryDataset dataset;

        private final Range range;

        private final boolean toBorder;

        /**
         * Creates the view.
         * @param dataset the dataset
         * @param range the range of the value axis
         * @param toBorder true to move outer values to the border, false to leave them out
         */
        RangeDataset( CategoryDataset dataset, Range range, boolean toBorder ) {
            this.dataset = dataset;
            this.range = range;
            this.toBorder = toBorder;
        }

        @Override
        public Number getValue( int row, int column ) {
            Number value = dataset.getValue( row, column );
            if( value == null || range.contains( value.doubleValue() ) ) {
                return value;
            }
            return toBorder ? Double.valueOf( range.constrain( value.doubleValue() ) ) : null;
        }

        @Override
        public Number getValue( Comparable rowKey, Comparable columnKey ) {
            return getValue( getRowIndex( rowKey ), getColumnIndex( columnKey ) );
        }

        @Override
        public Comparable getRowKey( int row ) {
            return dataset.getRowKey( row );
        }

        @Override
        public int getRowIndex( Comparable key ) {
            return dataset.getRowIndex( key );
        }

        @Override
        public List getRowKeys() {
            return dataset.getRowKeys();
        }

        @Override
        public Comparable getColumnKey( int column ) {
            return dataset.getColumnKey( column );
        }

        @Override
        public int getColumnIndex( Comparable key ) {
            return dataset.getColumnIndex( key );
        }

        @Override
        public List getColumnKeys() {
            return dataset.getColumnKeys();
        }

        @Override
        public int getRowCount() {
            return dataset.getRowCount();
        }

        @Override
        public int getColumnCount() {
            return dataset.getColumnCount();
        }
    }
}
