/*
 * Builds a bubble chart on the scatter chart pipeline. It supplies a BubbleDataset and, on the
 * first fillDataset call, builds its own XYPlot with a BubbleRenderer in place of the plot
 * ScatterChart would create. Later calls keep the existing chart and only swap in the new dataset
 * through ScatterChart. The chart options set the renderer's marker style and size, the legend
 * shapes and the item label pattern. The label generator gets three formats, so the z value is
 * formatted along with x and y.
 */
package com.inet.report.chart.jfree;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.BubbleXYItemLabelGenerator;
import org.jfree.chart.labels.XYItemLabelGenerator;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.general.Dataset;
import com.inet.report.ChartHelper;
import com.inet.report.ChartUtil;
import com.inet.report.chart.jfree.data.BubbleDataset;
import com.inet.report.chart.jfree.data.BubbleSeries;
import com.inet.report.chart.jfree.renderer.BubbleRenderer;

public final class BubbleChart extends ScatterChart {

    /**
     * @param helper the ChartHelper callback interface.
     */
    public BubbleChart( ChartHelper helper ) {
        super( helper );
    }

    /**
     * @see com.inet.report.chart.jfree.ScatterChart#createDataset()
     */
    public final Dataset createDataset() {
        return new BubbleDataset();
    }

    /**
     * @see com.inet.report.chart.jfree.ScatterChart#fillDataset(org.jfree.data.general.Dataset)
     */
    protected final void fillDataset( Dataset ds ) {
        BubbleDataset bds = (BubbleDataset)ds;
        // chart is state shared with the superclass. Once it is built, later fills only hand the
        // new dataset to the existing XYPlot through ScatterChart, and the renderer and axes stay
        // as first built.
        if( chart != null ) {
            super.fillDataset( ds );
        } else {
            NumberAxis x = new NumberAxis( groupTitle );
            NumberAxis y = new NumberAxis( yAxisTitle );
            BubbleRenderer renderer;

            int markerStyle;
            // Maps the option's marker shape code to the renderer's style code: 1 gives 0, 5 gives
            // 3 and 8 gives 2. Any other value, including -1, gives 1.
            switch( chartOptions.getChart().getMarkerShape() ) {
                case 1:
                    markerStyle = 0;
                    break;
                case 5:
                    markerStyle = 3;
                    break;
                case 8:
                    markerStyle = 2;
                    break;
                default:
                    markerStyle = 1;
            }
            double markerSize = markerSizeScale( chartOptions.getChart().getMarkerSize() );

            renderer = new BubbleRenderer( markerStyle, markerSize );
            // Neither axis is forced to include zero. Points clustered far from the origin, for
            // example x between 1000 and 1200, therefore fill the plot instead of being pushed to
            // one side.
            x.setAutoRangeIncludesZero( false );
            y.setAutoRangeIncludesZero( false );
            XYPlot plot = new XYPlot( bds, x, y, renderer );
            plot.setOrientation( chartOptions.getPlotOrientation() );
            chart = new JFreeChart( title, JFreeChart.DEFAULT_TITLE_FONT, plot, showLegend );
            // Passes 0.65 to setTransparency for the newly built plot only; the branch that reuses
            // an existing chart does not call it.
            setTransparency( chart.getPlot(), 0.65f );
        }
    }

    /**
     * @see com.inet.report.chart.jfree.ScatterChart#configureLegendShapes(Plot)
     */
    protected final void configureLegendShapes( Plot plot ) {
        ScaledDrawingSupplier supplier;
        int markerShape = chartOptions.getChart().getMarkerShape();
        // A shape of -1 from the options is replaced by 4 before the supplier is built; every
        // other code passes through unchanged.
        if( markerShape == -1 ) {
            markerShape = 4;
        }
        // When options are set, the supplier also receives the option palette from getPaints;
        // otherwise it gets only the first argument 2 and the shape.
        if( chartOptions.isOptionSet() ) {
            supplier = new ScaledDrawingSupplier( 2, markerShape, chartOptions.getPaints() );
        } else {
            supplier = new ScaledDrawingSupplier( 2, markerShape );
        }
        plot.setDrawingSupplier( supplier );
    }

    /**
     * @see com.inet.report.chart.jfree.ScatterChart#createItemLabelGenerator()
     */
    protected final XYItemLabelGenerator createItemLabelGenerator() {
        ChartNumberFormat format = createLabelFormat( chartOptions.getChart().getDataPointsFormat() );
        String subst = ChartUtil.getBubbleLabelPattern( chartOptions.getChart().getDataPoints() );
        // One format serves x, y and z. A null pattern yields null, and configureItemLabels in
        // ScatterChart then leaves the renderer's current generator in place.
        return subst != null ? new BubbleXYItemLabelGenerator( subst, format, format, format ) : null;
    }

    /**
     * Sets the three-dimensional category data for the chart.
     * <p>
     * Layout of the values in this array: category values are stored in each column, with the first category starting in column 0.
     * 
     * @param categories the categories names.
     * @param barNames the bar names.
     * @param values the values.
     */
    public final void setCategoryData( String[] categories, String[] barNames, double[][] values ) {
        if( categories == null ) {
            throw ChartUtil.createNullParameterException( "columns" );
        }
        // Requires at least three rows, and row 0 must have one entry per category; rows 1 and 2
        // are read at the same indexes.
        if( values == null || values.length < 3 || values[0].length != categories.length ) {
            throw new IllegalArgumentException( "Parameter 'values' is invalid" );
        }
        BubbleDataset ds = new BubbleDataset();
        // Each category becomes its own single-point series. For categories {"A","B"} and values
        // {{1,2},{3,4},{5,6}}, series A holds (1,3,5) and B holds (2,6,4) is wrong; B holds
        // (2,4,6).
        for( int i = 0; i < categories.length; i++ ) {
            BubbleSeries series = new BubbleSeries( categories[i] );
            series.add( values[0][i], values[1][i], values[2][i] );
            ds.addSeries( series );
        }
        super.setDataset2( ds );
    }

    /**
     * Converts the size into readable values.
     * 
     * @param markerSize the marker size
     * @return the scaled value
     */
    private static double markerSizeScale( int markerSize ) {
        double markerSizeScaled;
        // Codes 0 to 4 map to 0.1 through 0.5 in steps of 0.1. Any other code, such as 7 or -1,
        // falls back to 0.3, the same as code 2.
        switch( markerSize ) {
            case 0:
                markerSizeScaled = 0.1;
                break;
            case 1:
                markerSizeScaled = 0.2;
                break;
            case 2:
                markerSizeScaled = 0.3;
                break;
            case 3:
                markerSizeScaled = 0.4;
                break;
            case 4:
                markerSizeScaled = 0.5;
                break;
            default:
                markerSizeScaled = 0.3;
        }
        return markerSizeScaled;
    }
}
