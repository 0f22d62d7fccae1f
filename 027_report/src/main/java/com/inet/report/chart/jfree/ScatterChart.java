/*
 * Builds a scatter chart as a LineChart subclass whose hooks are overridden for an XYPlot. The
 * dataset is a ScatterDataset. fillDataset creates the chart through ChartFactory on first use and
 * afterwards only swaps the dataset. The configure and style hooks apply gridlines, axis placement
 * and visibility, fonts and colors, item labels, legend shapes and an optional fixed range from
 * the chart options. setCategoryData turns a two-row value array into one single-point series per
 * column, and BubbleChart reuses all of this while replacing the dataset, the first chart build,
 * the legend shapes and the label generator.
 */
package com.inet.report.chart.jfree;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.labels.XYItemLabelGenerator;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.Range;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import com.inet.report.ChartHelper;
import com.inet.report.ChartUtil;
import com.inet.report.chart.jfree.data.ScatterDataset;
import com.inet.report.chart.jfree.label.ItemLabelPositions;

import java.awt.BasicStroke;

public class ScatterChart extends LineChart {

    /**
     * Creates a new chart object for the passed chart format.
     * 
     * @param helper the ChartHelper callback interface.
     */
    public ScatterChart(ChartHelper helper) {
        super(helper);
    }

    /**
     * @see com.inet.report.chart.jfree.LineChart#createDataset()
     */
    @Override
    public Dataset createDataset() {
        return new ScatterDataset();
    }

    /**
     * @see com.inet.report.chart.jfree.LineChart#fillDataset(org.jfree.data.general.Dataset)
     */
    @Override
    protected void fillDataset( Dataset ds ) {
        ScatterDataset sds = ( (ScatterDataset)ds );
        // Reuses the existing chart, so earlier configuration of the plot stays in place and only
        // the dataset changes.
        if( chart != null ) {
            XYPlot plot = (XYPlot)chart.getPlot();
            plot.setDataset( sds );
        } else {
            // The two false arguments turn off tooltips and URL generation; the axis labels come
            // from groupTitle and yAxisTitle.
            chart = ChartFactory.createScatterPlot( title, groupTitle, yAxisTitle, sds, chartOptions.getPlotOrientation(), showLegend, false, false );
        }
    }

    /**
     * @see com.inet.report.chart.jfree.LineChart#configureAxes(org.jfree.chart.plot.Plot, org.jfree.data.general.Dataset)
     */
    @Override
    protected final void configureAxes( Plot plot, Dataset ds ) {
        // With text data the axes are left exactly as they were created.
        if( chartOptions.isTextData() ) {
            return;
        }
        XYPlot xyPlot = (XYPlot)plot;
        xyPlot.setDomainGridlinesVisible( chartOptions.getChart().getShowGroupGridlines() );
        xyPlot.setRangeGridlinesVisible( chartOptions.getChart().getShowDataGridlines() );

        // The domain axis stays visible if either the bottom or the top flag is set. The top flag
        // wins and moves the axis to the top or right edge.
        boolean bottomAxis = chartOptions.getChart().getGroupAxisBottom();
        bottomAxis |= chartOptions.getChart().getGroupAxisTop();
        if( !bottomAxis ) {
            org.jfree.chart.axis.ValueAxis valueAxis = xyPlot.getDomainAxis();
            valueAxis.setVisible( false );
        } else {
            boolean top = chartOptions.getChart().getGroupAxisTop();
            if( top ) {
                xyPlot.setDomainAxisLocation( org.jfree.chart.axis.AxisLocation.TOP_OR_RIGHT );
            }
        }

        // Both BubbleChart and ChartFactory.createScatterPlot create a NumberAxis for the range,
        // and this cast relies on that.
        NumberAxis numAxis = (NumberAxis)xyPlot.getRangeAxis();
        // If neither left nor right is set, the range axis is hidden, though configureNumberAxis
        // still runs on it. Right moves the axis to the bottom-or-right location, and left alone
        // keeps the plot's default placement.
        if( !chartOptions.getChart().getDataAxisLeft() && !chartOptions.getChart().getDataAxisRight() ) {
            numAxis.setVisible( false );
        } else if( chartOptions.getChart().getDataAxisRight() ) {
            xyPlot.setRangeAxisLocation( org.jfree.chart.axis.AxisLocation.BOTTOM_OR_RIGHT );
        }
        configureNumberAxis( numAxis, ds );

        // The adapted line is a red range marker placed at getAdaptedLineAt and drawn with a
        // stroke of width 2.
        if( chartOptions.getChart().getDrawAdaptedLine() ) {
            org.jfree.chart.plot.Marker adaptedLine = new org.jfree.chart.plot.ValueMarker( chartOptions.getChart().getAdaptedLineAt() );
            adaptedLine.setPaint( java.awt.Color.red );
            adaptedLine.setStroke( new BasicStroke( 2 ) );
            xyPlot.addRangeMarker( adaptedLine );
        }
    }

    /**
     * @see com.inet.report.chart.jfree.LineChart#styleAxes(org.jfree.chart.plot.Plot)
     */
    @Override
    protected final void styleAxes( Plot plot ) {
        XYPlot xyPlot = (XYPlot)plot;
        ValueAxis axis = xyPlot.getDomainAxis();

        axis.setLabelFont( chartOptions.getChart().getFontGroupsTitle() );
        axis.setLabelPaint( ChartUtil.getColor( chartOptions.getChart(), 10443 ) );
        axis.setTickLabelFont( chartOptions.getChart().getFontXAxis() );
        axis.setTickLabelPaint( ChartUtil.getColor( chartOptions.getChart(), 10445 ) );

        double textRotation = chartOptions.getChart().getTextRotationXAxis();
        // Any positive rotation, whether 30 or 90, only switches the domain tick labels to
        // vertical; the exact angle is not applied.
        if( textRotation > 0 ) {
            axis.setVerticalTickLabels( true );
        }

        axis = xyPlot.getRangeAxis();

        axis.setLabelFont( chartOptions.getChart().getFontDataTitle() );
        axis.setLabelPaint( ChartUtil.getColor( chartOptions.getChart(), 10444 ) );
        axis.setTickLabelFont( chartOptions.getChart().getFontYAxis() );
        axis.setTickLabelPaint( ChartUtil.getColor( chartOptions.getChart(), 10446 ) );

        // A descending data axis is shown by inverting the range axis; the data itself is not
        // reordered.
        axis.setInverted( chartOptions.getChart().getDescendingDataAxis() );
    }

    /**
     * @see com.inet.report.chart.jfree.LineChart#configureItemLabels(Plot)
     */
    @Override
    protected final void configureItemLabels( Plot plot ) {
        // Labels are set up only for numeric data with a nonzero data points option.
        if( !chartOptions.isTextData() && chartOptions.getChart().getDataPoints() != 0 ) {
            XYPlot xyPlot = (XYPlot)plot;
            XYItemRenderer renderer = xyPlot.getRenderer();

            // configure item label generation
            renderer.setItemLabelsVisible( true );
            // Subclasses supply the generator. When it returns null, labels stay switched on and
            // the renderer keeps whatever generator it already had.
            XYItemLabelGenerator generator = createItemLabelGenerator();
            if( generator != null ) {
                renderer.setItemLabelGenerator( generator );
            }

            // set position of item label
            ItemLabelPosition position = ItemLabelPositions.getDefaultPosition( chartOptions.getChart().getDataPointsPosition() );
            // Only the positive item label position is set; the renderer's negative position is
            // not changed here.
            AbstractRenderer aRenderer = (AbstractRenderer)renderer;
            aRenderer.setPositiveItemLabelPosition( position );

            xyPlot.setRenderer( renderer );
        }
    }

    /**
     * Creates the XYItemLabelGenerator for the plot's item labels.
     * 
     * @return the XYItemLabelGenerator
     */
    protected XYItemLabelGenerator createItemLabelGenerator() {
        // x and y share one format built from the data points format. A null pattern from
        // getXYLabelPattern yields no generator.
        ChartNumberFormat format = createLabelFormat( chartOptions.getChart().getDataPointsFormat() );
        String subst = ChartUtil.getXYLabelPattern( chartOptions.getChart().getDataPoints() );
        return subst != null ? new StandardXYItemLabelGenerator( subst, format, format ) : null;
    }

    /**
     * @see com.inet.report.chart.jfree.LineChart#configureLegendShapes(Plot)
     */
    @Override
    protected void configureLegendShapes( Plot plot ) {
        XYPlot xyPlot = (XYPlot)plot;
        // The cast holds for the renderer that createScatterPlot installs. BubbleChart overrides
        // this method, so its own renderer never reaches this cast.
        XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer)xyPlot.getRenderer();
        renderer.setShapesVisible( true );
        renderer.setShapesFilled( true );
        applyDrawingSupplier( plot, true );
    }

    /**
     * @see com.inet.report.chart.jfree.LineChart#configureRange(Plot)
     */
    @Override
    protected final void configureRange( Plot plot ) {
        // With auto range off, the range axis is fixed to the options' minimum and maximum; with
        // auto range on, the axis is left untouched.
        if( !chartOptions.getChart().getAutoRange() ) {
            XYPlot xyPlot = (XYPlot)plot;
            NumberAxis axis = (NumberAxis)xyPlot.getRangeAxis();
            axis.setRange( chartOptions.getChart().getDataValuesMin(), chartOptions.getChart().getDataValuesMax() );
        }
    }

    /**
     * Determines the range bounds of the dataset.
     * 
     * @param ds the dataset
     * @return the range of the data values.
     */
    @Override
    protected final Range findRange( Dataset ds ) {
        Range range = null;
        // Returns null for a null or non-XY dataset; otherwise returns the bounds of the y values
        // across all series.
        if( ds != null && ds instanceof XYDataset ) {
            XYDataset xyds = (XYDataset)ds;
            range = DatasetUtilities.findRangeBounds( xyds );
        }
        return range;
    }

    /**
     * Sets the two-dimensional category data for the chart.
     * <p>
     * Layout of the values in this array: category values are stored in each column, with the first category starting in column 0.
     * 
     * @param columns the column keys (we use this as series names).
     * @param rows the row keys (not used).
     * @param values the values.
     */
    public void setCategoryData( String[] columns, String[] rows, double[][] values ) {
        if( columns == null ) {
            throw ChartUtil.createNullParameterException( "columns" );
        }
        // Requires at least two rows, with row 0 holding one entry per column; the rows argument
        // is never read. For columns {"A","B"} and values {{1,2},{5,6}}, series A gets the point
        // (1,5) and B gets (2,6).
        if( values == null || values.length < 2 || values[0].length != columns.length ) {
            throw new IllegalArgumentException( "Parameter 'values' is invalid" );
        }
        ScatterDataset dataset = new ScatterDataset();
        for( int i = 0; i < columns.length; i++ ) {
            XYSeries series = new XYSeries( columns[i] );
            series.add( values[0][i], values[1][i] );
            dataset.addSeries( series );
        }
        setDataset2( dataset );
    }
}
