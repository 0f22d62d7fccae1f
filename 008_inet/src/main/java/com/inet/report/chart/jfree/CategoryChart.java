/*
 * Builds stacked area category charts for four style codes, using 2D or 3D axes and renderers, two
 * of them with a "0.00%" value axis. The first populateDataset call creates the chart for the
 * configured style and applies margins, transparency and the theme; later calls only swap the
 * dataset into the existing plot. The overrides make item labels, range finding and the manual
 * range depend on the ChartHelper style checks.
 */
package com.inet.report.chart.jfree;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryAxis3D;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberAxis3D;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DatasetUtilities;
import com.inet.report.ChartHelper;
import com.inet.report.ChartRenderer;
import com.inet.report.chart.jfree.renderer.PercentageStackedAreaRenderer;
import com.inet.report.chart.jfree.renderer.StackedArea3DRenderer;

import java.text.DecimalFormat;

import org.jfree.util.SortOrder;

public class CategoryChart extends BarChartBuilder {

    public CategoryChart( ChartRenderer chartRenderer ) {
        super( chartRenderer );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.chart.jfree.AbstractChart#populateDataset(org.jfree.data.general.Dataset)
     */
    @Override
    protected void populateDataset( Dataset dataset ) {

        // An existing chart only receives the new dataset; axes, renderer and theme are not built
        // again.
        if( getChart() != null ) {
            CategoryPlot plot = getChart().getCategoryPlot();
            plot.setDataset( (CategoryDataset)dataset );
            return;
        }

        // Only these four styles create a chart, and the code after the switch depends on one
        // existing.
        switch( getConfig().getChartFormat().getStyle() ) {
            case 532: {
                CategoryAxis domainAxis = new CategoryAxis( getXAxisTitle() );
                NumberAxis rangeAxis = new NumberAxis( getYAxisTitle2() );
                PercentageStackedAreaRenderer renderer = new PercentageStackedAreaRenderer();
                CategoryPlot plot = new CategoryPlot( (CategoryDataset)dataset, domainAxis, rangeAxis, renderer );
                plot.setOrientation( getConfig().getOrientation() );
                setChart( new JFreeChart( getTitle2(), JFreeChart.DEFAULT_TITLE_FONT, plot, isShowLegend() ) );
            }
                break;
            case 533: {
                CategoryAxis columnAxis = new CategoryAxis( getXAxisTitle() );
                NumberAxis valueAxis = new NumberAxis( getYAxisTitle2() );
                PercentageStackedAreaRenderer renderer = new PercentageStackedAreaRenderer( true );
                CategoryPlot plot = new CategoryPlot( (CategoryDataset)dataset, columnAxis, valueAxis, renderer );
                plot.setOrientation( getConfig().getOrientation() );
                NumberAxis numberAxis = (NumberAxis)plot.getRangeAxis();
                // Percent format with two decimals, so 0.25 shows as 25.00%. Zero axis margins let
                // the axis end at its range bounds, which findRange sets to 0 to 1 for this kind.
                numberAxis.setNumberFormatOverride( new DecimalFormat( "0.00%" ) );
                numberAxis.setLowerMargin( 0 );
                numberAxis.setUpperMargin( 0 );
                setChart( new JFreeChart( getTitle2(), JFreeChart.DEFAULT_TITLE_FONT, plot, isShowLegend() ) );
            }
                break;
            case 534: {
                CategoryAxis3D categoryAxis = new CategoryAxis3D( getXAxisTitle() );
                NumberAxis3D valueAxis = new NumberAxis3D( getYAxisTitle2() );
                StackedArea3DRenderer renderer = new StackedArea3DRenderer();
                CategoryPlot plot = new CategoryPlot( (CategoryDataset)dataset, categoryAxis, valueAxis, renderer );
                // Horizontal plots draw columns in descending order; all other orientations draw
                // them in ascending order.
                if( getConfig().getOrientation() == PlotOrientation.HORIZONTAL ) {
                    plot.setColumnRenderingOrder( SortOrder.DESCENDING );
                } else {
                    plot.setColumnRenderingOrder( SortOrder.ASCENDING );
                    if( getConfig().getChartFormat().getDescendingDataAxis() ) {
                    }
                }
                plot.setOrientation( getConfig().getOrientation() );

                setChart( new JFreeChart( getTitle2(), JFreeChart.DEFAULT_TITLE_FONT, plot, isShowLegend() ) );
            }
                break;
            case 535: {
                CategoryAxis3D categoryAxis = new CategoryAxis3D( getXAxisTitle() );
                NumberAxis3D valueAxis = new NumberAxis3D( getYAxisTitle2() );
                StackedArea3DRenderer renderer = new StackedArea3DRenderer( true );
                CategoryPlot plot = new CategoryPlot( (CategoryDataset)dataset, categoryAxis, valueAxis, renderer );
                NumberAxis numberAxis = (NumberAxis)plot.getRangeAxis();
                numberAxis.setNumberFormatOverride( new DecimalFormat( "0.00%" ) );
                numberAxis.setLowerMargin( 0 );
                numberAxis.setUpperMargin( 0 );
                if( getConfig().getOrientation() == PlotOrientation.HORIZONTAL ) {
                    plot.setColumnRenderingOrder( SortOrder.DESCENDING );
                } else {
                    plot.setColumnRenderingOrder( SortOrder.ASCENDING );
                    if( getConfig().getChartFormat().getDescendingDataAxis() ) {
                    }
                }
                plot.setOrientation( getConfig().getOrientation() );
                setChart( new JFreeChart( getTitle2(), JFreeChart.DEFAULT_TITLE_FONT, plot, isShowLegend() ) );
            }
                break;
        }

        CategoryPlot plot = getChart().getCategoryPlot();

        CategoryAxis domainAxis = plot.getDomainAxis();
        // Zero margins put the first and last categories at the edges of the plot, with no gap
        // beside them.
        domainAxis.setLowerMargin( 0 );
        domainAxis.setUpperMargin( 0 );

        // Half transparent only when transparency is enabled; otherwise setForegroundAlpha makes
        // the plot opaque.
        float alpha = 0.5f;
        setForegroundAlpha( plot, alpha );

        // The theme is applied before configure's later title, axis and label steps, so those
        // settings take precedence over it.
        ChartFactory.getChartTheme().apply( getChart() );
    }

    @Override
    protected CategoryItemLabelGenerator createItemLabelGenerator() {
        // Passes whether the style belongs to kind 533 to the inherited createValueLabelGenerator.
        return createValueLabelGenerator( ChartHelper.isKind533( getStyle2() ) );
    }

    /**
     * Kind 532 uses stacked bounds, so values 3 and 5 in one category reach up to 8. Kind 533 is
     * fixed to 0 to 1. Other styles return null, so computeStepSize yields 0.
     */
    @Override
    protected Range findRange( Dataset dataset ) {
        Range range = null;
        if( dataset != null && dataset instanceof CategoryDataset ) {
            CategoryDataset categoryDataset = (CategoryDataset)dataset;
            if( ChartHelper.isKind532( getStyle2() ) ) {
                return DatasetUtilities.findStackedRangeBounds( categoryDataset );
            } else if( ChartHelper.isKind533( getStyle2() ) ) {
                return new Range( 0, 1 );
            }
        }
        return range;
    }

    /**
     * Reports every chart built here as stacked.
     */
    @Override
    protected boolean isStacked() {
        return true;
    }

    /**
     * Kind 533 keeps its own percentage axis and skips the configured manual min and max; every
     * other style applies them as the base class does.
     */
    @Override
    protected void applyRange( Plot plot ) {
        if( !ChartHelper.isKind533( getStyle2() ) ) {
            super.applyRange( plot );
        }
    }

}
