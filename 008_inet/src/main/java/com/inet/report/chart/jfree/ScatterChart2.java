package com.inet.report.chart.jfree;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.BubbleXYItemLabelGenerator;
import org.jfree.chart.labels.XYItemLabelGenerator;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.general.Dataset;
import com.inet.report.ChartHelper;
import com.inet.report.ChartRenderer;
import com.inet.report.chart.jfree.data.BubbleDataset;
import com.inet.report.chart.jfree.data.BubbleSeries;
import com.inet.report.chart.jfree.renderer.ScaledBubbleRenderer;

/**
 * Bubble Chart implementation with JFreeChart engine.
 * 
 */
public class ScatterChart2 extends ScatterChart {


    /**
     * Creates a new chart-component.
     * 
     * @param renderer the renderer to access this component.
     */
    public ScatterChart2( ChartRenderer renderer ) {

        super( renderer );
    }

    @Override
    public Dataset createDataset() {

        return new BubbleDataset();
    }

    @Override
    protected void populateDataset( Dataset dataset ) {

        BubbleDataset bubbleDataset = (BubbleDataset)dataset;
        // Once a chart exists, only the data is refreshed; the plot, axes and renderer below are
        // built only on the first call.
        if( getChart() != null ) {
            super.populateDataset( dataset );
        } else {
            XYPlot plot;
            NumberAxis domainAxis = new NumberAxis( getXAxisTitle() );
            NumberAxis rangeAxis = new NumberAxis( getYAxisTitle2() );

            int markerShape;
            // The configured marker shape code is mapped to the shape index of the renderer; every
            // code not listed falls back to 1.
            switch( getConfig().getChartProperties().getMarkerShape() ) {
                case 1:
                    markerShape = 0;
                    break;
                case 5:
                    markerShape = 3;
                    break;
                case 8:
                    markerShape = 2;
                    break;
                default:
                    markerShape = 1;
                    break;
            }
            double markerSizeScale = markerSizeScale( getConfig().getChartProperties().getMarkerSize() );
            ScaledBubbleRenderer renderer = new ScaledBubbleRenderer( markerShape, markerSizeScale );
            // Bubble data seldom lies near zero, so the axes fit the data range and do not stretch
            // to include the origin.
            domainAxis.setAutoRangeIncludesZero( false );
            rangeAxis.setAutoRangeIncludesZero( false );
            plot = new XYPlot( bubbleDataset, domainAxis, rangeAxis, renderer );
            plot.setOrientation( getConfig().getOrientation() );
            setChart( new JFreeChart( getTitle2(), JFreeChart.DEFAULT_TITLE_FONT, plot, isShowLegend() ) );
            // Partial opacity lets overlapping bubbles stay visible.
            setForegroundAlpha( getChart().getPlot(), 0.65F );
            ChartFactory.getChartTheme().apply( getChart() );
        }
    }

    @Override
    protected void applyMarkerShapes( Plot plot ) {

        ScaledDrawingSupplier supplier = null;
        int shape = getConfig().getChartProperties().getMarkerShape();
        // A shape value of -1 is replaced by 4 before it reaches the supplier.
        if( shape == -1 ) {
            shape = 4;
        }
        if( getConfig().hasPaintTheme() ) {
            supplier = new ScaledDrawingSupplier( 2, shape, getConfig().getPaintTheme() );
        } else {
            supplier = new ScaledDrawingSupplier( 2, shape );
        }

        if( supplier != null ) {
            plot.setDrawingSupplier( supplier );
        }
    }

    @Override
    protected XYItemLabelGenerator createXYItemLabelGenerator() {

        ChartNumberFormat numberFormat = createFormat( getConfig().getChartProperties().getDataPointsFormat() );
        String labelPattern = ChartHelper.getLabelPattern( getConfig().getChartProperties().getDataPoints() );

        // Without a label pattern, no generator is returned and no point labels are shown.
        if( labelPattern != null ) {
            return new BubbleXYItemLabelGenerator( labelPattern, numberFormat, numberFormat, numberFormat );
        } else {
            return null;
        }
    }

    /**
     * Sets the dataset of points in the form of x-values, y-values and radius.
     * 
     * @param seriesName the name of a series, must not be <code>null</code>, the number of series is provided by the
     *            length of this array
     * @param categories the names of categories, not used
     * @param values an array of at least three series that defines the x-values, y-values and bubble-radius of
     *            the points, must not be <code>null</code>
     */
    @Override
    public void setData( String[] seriesName, String[] categories, double[][] values ) {

        if( seriesName == null ) {
            throw ChartHelper.nullParameterException( "columns" );
        }
        // values[0], values[1] and values[2] hold x, y and radius, each indexed by series, so
        // every series gets exactly one bubble; rows after the third are ignored.
        if( values == null || values.length < 3 || values[0].length != seriesName.length ) {
            throw new IllegalArgumentException( "Parameter 'values' is invalid" );
        }
        BubbleDataset dataset = new BubbleDataset();
        for( int i = 0; i < seriesName.length; i++ ) {
            BubbleSeries series = new BubbleSeries( seriesName[i] );
            series.add( values[0][i], values[1][i], values[2][i] );
            dataset.addSeries( series );
        }
        super.setDataset2( dataset );
    }

    /**
     * Returns the factor by which a given marker size gets multiplied when determining the radiusof a marker in a
     * bubble chart.
     * 
     * @param markerSize the marker size
     * @return the factor to apply to all radius value
     */
    public static double markerSizeScale( int markerSize ) {

        double markerSizeScale;
        // Sizes 0 to 4 map to 0.1 up to 0.5 in steps of 0.1; any other size uses the middle value
        // 0.3.
        switch( markerSize ) {
            case 0:
                markerSizeScale = 0.1D;
                break;
            case 1:
                markerSizeScale = 0.2D;
                break;
            case 2:
                markerSizeScale = 0.3D;
                break;
            case 3:
                markerSizeScale = 0.4D;
                break;
            case 4:
                markerSizeScale = 0.5D;
                break;
            default:
                markerSizeScale = 0.3D;
                break;
        }
        return markerSizeScale;
    }

}
