/*
 * Builds a JFreeChart polar chart for the report. Category and series values become (angle, value)
 * points in an XYChartDataset, which fillDataset places on a new or an existing polar plot. The
 * inherited style field picks one of two setups: 2128 uses an unstacked dataset with a
 * DefaultPolarItemRenderer, and 2129 uses a stacked dataset with a filled PolarRenderer and a
 * half-transparent plot. The configure and style methods then read the chart options and cast the
 * plot to PolarPlot, so they rely on fillDataset having built or reused one.
 */
package com.inet.report.chart.jfree;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PolarPlot;
import org.jfree.chart.renderer.DefaultPolarItemRenderer;
import org.jfree.data.Range;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import com.inet.report.ChartHelper;
import com.inet.report.ChartUtil;
import com.inet.report.chart.jfree.data.XYChartDataset;
import com.inet.report.chart.jfree.plot.ChartPolarPlot;
import com.inet.report.chart.jfree.renderer.PolarRenderer;

import java.awt.Shape;

import org.jfree.ui.RectangleInsets;

public final class BubbleRenderer extends AbstractChartBuilder
{

    public BubbleRenderer( ChartHelper chartHelper )
    {
        super( chartHelper );
    }

    public final Dataset createDataset()
    {
        // Style 2128 gets plain y values, and 2129 gets y values summed with earlier series at the
        // same item; any other style falls back to the parent's dataset.
        if( style == 2128 )
            return new XYChartDataset( false );
        if( style == 2129 )
            return new XYChartDataset( true );
        return super.createDataset();
    }

    protected final void fillDataset( Dataset dataset )
    {
        XYDataset xydataset = (XYDataset)dataset;
        // An existing chart only receives the new data and keeps its axis, renderer and settings;
        // otherwise the plot and the chart are built here.
        if( chart != null )
        {
            PolarPlot polarplot1 = (PolarPlot)chart.getPlot();
            polarplot1.setDataset( xydataset );
        }
        else
        {
            ChartPolarPlot chartpolarplot = new ChartPolarPlot();
            chartpolarplot.setDataset( xydataset );
            // The radius axis loses its line, tick marks and label padding; configureAxes later
            // decides whether it is visible at all.
            NumberAxis numberaxis = new NumberAxis();
            numberaxis.setAxisLineVisible( false );
            numberaxis.setTickMarksVisible( false );
            numberaxis.setTickLabelInsets( new RectangleInsets( 0.0D, 0.0D, 0.0D, 0.0D ) );
            chartpolarplot.setAxis( numberaxis );
            if( style == 2128 )
            {
                DefaultPolarItemRenderer defaultpolaritemrenderer = new DefaultPolarItemRenderer();
                chartpolarplot.setRenderer( defaultpolaritemrenderer );
                chart = new JFreeChart( title, JFreeChart.DEFAULT_TITLE_FONT, chartpolarplot, showLegend );
            }
            else if( style == 2129 )
            {
                PolarRenderer polarrenderer = new PolarRenderer();
                polarrenderer.setFilled( new Boolean( true ) );
                chartpolarplot.setRenderer( polarrenderer );
                chart = new JFreeChart( title, JFreeChart.DEFAULT_TITLE_FONT, chartpolarplot, showLegend );
            }
            chartpolarplot.setOutlineStroke( null );
            // The transparency is set after the chart exists because it works on chart.getPlot();
            // only the filled style gets the alpha of 0.5.
            if( style == 2129 )
                setTransparency( chart.getPlot(), 0.5F );
        }
    }

    protected final Range findRange( Dataset dataset )
    {
        // Anything that is not an XYDataset, including null, yields null; otherwise the bounds
        // come from JFreeChart's DatasetUtilities.
        return (dataset == null || !(dataset instanceof XYDataset)) ? null : DatasetUtilities.findRangeBounds( (XYDataset)dataset );
    }

    protected final void configureAxes( Plot plot, Dataset dataset )
    {
        // Charts with text data leave the polar axes untouched.
        if( chartOptions.isTextData() )
        {
            return;
        }
        else
        {
            PolarPlot polarplot = (PolarPlot)plot;
            // Group gridlines map to the angular spokes and data gridlines to the radial circles.
            polarplot.setAngleGridlinesVisible( chartOptions.getChart().getShowGroupGridlines() );
            polarplot.setRadiusGridlinesVisible( chartOptions.getChart().getShowDataGridlines() );
            NumberAxis numberaxis = (NumberAxis)polarplot.getAxis();
            // A polar plot has one angle scale and one radius axis, so either group-axis side
            // turns on the angle labels and either data-axis side shows the radius axis.
            boolean flag = chartOptions.getChart().getGroupAxisBottom() || chartOptions.getChart().getGroupAxisTop();
            polarplot.setAngleLabelsVisible( flag );
            flag = chartOptions.getChart().getDataAxisLeft() || chartOptions.getChart().getDataAxisRight();
            polarplot.getAxis().setVisible( flag );
            configureNumberAxis( numberaxis, dataset );
            return;
        }
    }

    protected final void styleAxes( Plot plot )
    {
        PolarPlot polarplot = (PolarPlot)plot;
        polarplot.setAngleLabelFont( chartOptions.getChart().getFontXAxis() );
        polarplot.setAngleLabelPaint( ChartUtil.getPaint( chartOptions.getChart(), 10445 ) );
        polarplot.getAxis().setInverted( chartOptions.getChart().getDescendingDataAxis() );
    }

    protected final void configureRange( Plot plot )
    {
        // With auto range off, the fixed minimum and maximum from the options replace whatever
        // range the axis held before.
        if( !chartOptions.getChart().getAutoRange() )
        {
            PolarPlot polarplot = (PolarPlot)plot;
            ValueAxis valueaxis = polarplot.getAxis();
            valueaxis.setRange( chartOptions.getChart().getDataValuesMin(), chartOptions.getChart().getDataValuesMax() );
        }
    }

    protected final void configureLegendShapes( Plot plot )
    {
        PolarPlot polarplot = (PolarPlot)plot;
        if( chartOptions.isScaled() )
        {
            // A scaled chart gets a drawing supplier sized to the scale before the marker shape is
            // chosen.
            plot.setDrawingSupplier( new ScaledDrawingSupplier( chartOptions.getScale() ) );
        }
        int i = chartOptions.getChart().getMarkerShape();
        // A marker shape of -1 falls back to shape number 4 of
        // ScaledDrawingSupplier.shapeForSeries.
        if( i == -1 )
            i = 4;
        Shape shape = ScaledDrawingSupplier.shapeForSeries( i );
        // The cast expects the plot's renderer to be a DefaultPolarItemRenderer, and the one shape
        // applies to all series.
        DefaultPolarItemRenderer defaultpolaritemrenderer = (DefaultPolarItemRenderer)polarplot.getRenderer();
        defaultpolaritemrenderer.setShape( shape );
    }

    /**
     * This chart type sets no item labels, so the inherited hook is left empty.
     */
    protected final void configureItemLabels( Plot plot )
    {
    }

    public final void setCategoryData( String categories[], String series[], double values[][] )
    {
        // A null category array is rejected before any dataset is built, and the error names the
        // argument columns.
        if( categories == null )
            throw ChartUtil.createNullArgumentException( "columns" );
        XYChartDataset xychartdataset = null;
        if( style == 2128 )
            xychartdataset = new XYChartDataset( false );
        else
        if( style == 2129 )
            xychartdataset = new XYChartDataset( true );
        // the categories are spread evenly over the full circle
        double d = 360D / (double)categories.length;
        // Each series restarts at angle 0 and steps by d for each value, so with 4 categories the
        // values land at 0, 90, 180 and 270 degrees; values[i] belongs to series[i] by position.
        for( int i = 0; i < series.length; i++ )
        {
            double d1 = 0.0D;
            XYSeries xyseries = new XYSeries( series[i] );
            double d2[] = values[i];
            for( int j = 0; j < d2.length; j++ )
            {
                xyseries.add( d1, d2[j] );
                d1 += d;
            }

            xychartdataset.addSeries( xyseries );
        }

        // The tick names use the same spacing of 360 divided by the category count, so each label
        // sits at the angle of its column's values.
        xychartdataset.setTickNames( categories );
        super.setDataset2( xychartdataset );
    }
}
