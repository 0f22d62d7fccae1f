package com.inet.report.chart.jfree;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryAxis3D;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberAxis3D;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer3D;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DatasetUtilities;
import com.inet.report.ChartUtil;
import com.inet.report.ChartHelper;
import com.inet.report.chart.jfree.data.ReportCategoryDataset;
import com.inet.report.chart.jfree.label.CategoryValueLabelGenerator;
import com.inet.report.chart.jfree.label.ItemLabelPositions;

import java.text.DecimalFormat;

import org.jfree.util.SortOrder;

/**
 * Creates and modifies bar charts including all supported styles.
 * 
 */
public class BarChart extends AbstractChartBuilder {

    /**
     * Creates a new builder instance.
     * 
     * @param helper the chart helper supplying further information like the chart style
     */
    public BarChart( ChartHelper helper ) {
        super( helper );
    }

    /**
     * Transforms a Dataset into a dataset with equal unit values where only the arity is preserved.
     * 
     * @param dataset the original data
     * @return the converted dataset
     */
    private static CategoryDataset toUnitDataset( CategoryDataset dataset ) {
        // The result has the same row and column keys in the same order, with every cell set to 1.
        // For example, 2 rows by 3 columns of any values, including nulls, become six cells of
        // 1.0, so a percent renderer draws equal shares per column.
        DefaultCategoryDataset newDataset = new ReportCategoryDataset();
        // Columns form the outer loop, so column keys are added to the new dataset in source
        // order. Rows are added in the order of the first column.
        for( int i = 0; i < dataset.getColumnCount(); i++ ) {
            Comparable<?> columnKey = dataset.getColumnKey( i );
            for( int r = 0; r < dataset.getRowCount(); r++ ) {
                newDataset.addValue( 1., dataset.getRowKey( r ), columnKey );
            }
        }
        return newDataset;
    }

    /**
     * Creates a bar chart using the style option.
     */
    @Override
    protected void fillDataset( Dataset dataset ) {
        // An existing chart only gets its dataset swapped, and it keeps every style set earlier.
        // The early return also skips the transparency step, so transparency is applied once, on
        // creation.
        if( chart != null ) {
            // A bar chart has only one plot, so we name it directly by calling "getCategoryPlot()" 
            chart.getCategoryPlot().setDataset( (CategoryDataset)dataset );
            return;
        } else {
            // Get values to use within the JFree* method calls
            final boolean showLegend = this.showLegend;
            final CategoryDataset data = (CategoryDataset)dataset;

            // A style value outside 0 to 5 matches no case and leaves chart null. The getPlot call
            // after the switch then throws a NullPointerException.
            switch( style ) {
                case 0:
                    chart = org.jfree.chart.ChartFactory.createBarChart( title, groupTitle, yAxisTitle, data, chartOptions.getOrientation(), showLegend, // include legend
                                                                              false, // tool tips
                                                                              false );
                    // Only this style gets the bar margin. setBarMargin changes nothing unless the
                    // chart options are stacked.
                    setBarMargin( (CategoryPlot)chart.getPlot() );
                    break;
                case 1:
                    // The same style value gives a stacked or a side-by-side chart, depending on
                    // isStacked().
                    if( isStacked() ) {
                        chart = org.jfree.chart.ChartFactory.createStackedBarChart( title, groupTitle, yAxisTitle, data, chartOptions.getOrientation(), showLegend, // include legend
                                                                                         false, // tool tips
                                                                                         false );
                    } else {
                        chart = org.jfree.chart.ChartFactory.createBarChart( title, groupTitle, yAxisTitle, data, chartOptions.getOrientation(), showLegend, // include legend
                                                                                  false, // tool tips
                                                                                  false );
                    }
                    break;
                case 2:
                    // Styles 2 and 5 use the local builders, whose range axis shows percentages.
                    chart = createPlainChart( groupTitle, yAxisTitle, data, chartOptions.getOrientation(), showLegend );
                    break;
                case 3:
                    chart = org.jfree.chart.ChartFactory.createBarChart3D( title, groupTitle, yAxisTitle, data, chartOptions.getOrientation(), showLegend, // include legend
                                                                                false, // tool tips
                                                                                false );
                    break;
                case 4:
                    if( isStacked() ) {
                        chart = org.jfree.chart.ChartFactory.createStackedBarChart3D( title, groupTitle, yAxisTitle, data, chartOptions.getOrientation(), showLegend, // include legend
                                                                                           false, // tool tips
                                                                                           false );
                    } else {
                        chart = org.jfree.chart.ChartFactory.createBarChart3D( title, groupTitle, yAxisTitle, data, chartOptions.getOrientation(), showLegend, // include legend
                                                                                    false, // tool tips
                                                                                    false );
                    }
                    break;
                case 5:
                    chart = createBar3DChart( groupTitle, yAxisTitle, data, chartOptions.getOrientation(), showLegend );
                    break;
            }
        }
        // This runs only when a new chart was built. Every built plot gets an alpha of 0.75.
        final Plot plot = chart.getPlot();
        setTransparency( plot, 0.75f );
    }

    /**
     * Set the bar margin for the renderer if the supplied plot's renderer is a bar renderer.
     * 
     * @param plot the plot to configure
     */
    private void setBarMargin( CategoryPlot plot ) {
        // Both conditions must hold: the renderer must be a BarRenderer and the options must be
        // stacked. Otherwise the renderer keeps its own item margin.
        if( plot.getRenderer() instanceof BarRenderer && chartOptions.isStacked() ) {
            BarRenderer render = (BarRenderer)plot.getRenderer();
            render.setItemMargin( 0.1 );
        }
    }

    /**
     * Modified JFree* method for configuring a bar two dimensional plain chart. The renderer is chosen from an isStacked() call and the range axis
     * shows percentages.
     * 
     * @param xAxisLabel the x axis label
     * @param yAxisLabel the y axis label
     * @param dataset the dataset
     * @param legend the legend option
     * @param orientation the plot orientation (horizontal or vertical)
     * @return The chart.
     */
    private JFreeChart createPlainChart( String xAxisLabel, String yAxisLabel, final CategoryDataset dataset, final PlotOrientation orientation,
                                         final boolean legend ) {
        // A null orientation is rejected before any axis or renderer is created.
        if( orientation == null )
            throw new IllegalArgumentException( "Null 'orientation' argument." );

        final CategoryAxis categoryAxis = new CategoryAxis( xAxisLabel );
        final NumberAxis valueAxis = new NumberAxis( yAxisLabel );

        final BarRenderer renderer;
        if( isStacked() ) {
            // Passing true creates the stacked renderer in its percentage mode, so each stack
            // fills the whole range.
            renderer = new StackedBarRenderer( true );
        } else {
            renderer = new BarRenderer();
        }
        final CategoryPlot plot = new CategoryPlot( dataset, categoryAxis, valueAxis, renderer );

        plot.setOrientation( orientation );
        // The values are fractions, so the format shows 0.25 as "25.00%". Zero margins make the
        // axis end exactly at the range bounds, which for percent data are 0 and 1.
        valueAxis.setNumberFormatOverride( new DecimalFormat( "0.00%" ) );
        valueAxis.setLowerMargin( 0. );
        valueAxis.setUpperMargin( 0. );

        final JFreeChart localchart = new JFreeChart( title, JFreeChart.DEFAULT_TITLE_FONT, plot, legend );

        return localchart;
    }

    /**
     * Modified JFree* method for configuring a three dimensional bar chart. The renderer is chosen from an isStacked() call and the range axis
     * shows percentages.
     * 
     * @param xAxisLabel the x axis label
     * @param yAxisLabel the y axis label
     * @param dataset the dataset
     * @param legend the legend option
     * @param orientation the plot orientation (horizontal or vertical)
     * @return A new chart.
     */
    private JFreeChart createBar3DChart( String xAxisLabel, String yAxisLabel, final CategoryDataset dataset, final PlotOrientation orientation,
                                         final boolean legend ) {
        // A null orientation is rejected before any axis or renderer is created.
        if( orientation == null )
            throw new IllegalArgumentException( "Null 'orientation' argument." );

        final CategoryAxis3D categoryAxis = new CategoryAxis3D( xAxisLabel );
        final NumberAxis3D valueAxis = new NumberAxis3D( yAxisLabel );

        final BarRenderer renderer;
        if( isStacked() ) {
            renderer = new StackedBarRenderer3D( true );
        } else {
            renderer = new BarRenderer3D();
        }
        final CategoryPlot plot = new CategoryPlot( dataset, categoryAxis, valueAxis, renderer );

        plot.setOrientation( orientation );

        // In horizontal orientation the columns are drawn in descending order. Vertical plots keep
        // the plot's default order.
        if( orientation == PlotOrientation.HORIZONTAL ) {
            plot.setColumnRenderingOrder( SortOrder.DESCENDING );
        }

        valueAxis.setNumberFormatOverride( new DecimalFormat( "0.00%" ) );
        valueAxis.setLowerMargin( 0. );
        valueAxis.setUpperMargin( 0. );

        final JFreeChart localchart = new JFreeChart( title, JFreeChart.DEFAULT_TITLE_FONT, plot, legend );

        return localchart;
    }

    /**
     * Create a label generator based on the configuration and chart style.
     */
    @Override
    protected CategoryItemLabelGenerator createLabelGenerator() {
        // Only stacked charts whose style is not side-by-side get the stacked generator. The
        // percent style decides whether percentage labels are allowed.
        if( !ChartUtil.isSideBySideStyle( style ) && isStacked() ) {
            return createLabelGenerator( ChartUtil.isPercentStyle( style ) );
        }
        return super.createLabelGenerator();
    }

    /**
     * Create a label generator based on the style for this builder.
     * 
     * @param positive <code>true</code> if percentage labels may be used for a percentage data points format
     */
    protected final CategoryItemLabelGenerator createLabelGenerator( boolean positive ) {
        CategoryItemLabelGenerator generator = null;
        final int format = chartOptions.getChart().getDataPointsFormat();
        final ChartNumberFormat nf = createLabelFormat( format );
        // Percentage labels need both the positive flag and a data points format of 5, 6 or 7. The
        // single & on booleans evaluates both sides.
        boolean isPercent = positive & (format == 5 || format == 6 || format == 7);
        // A data points value other than 1, 2 or 3 leaves the generator null.
        switch( chartOptions.getChart().getDataPoints() ) {

            case 1:
                generator = CategoryValueLabelGenerator.createForFormat( "{0}", nf );
                break;
            case 2:
                if( isPercent ) {
                    generator = CategoryValueLabelGenerator.createRunningPercentGenerator( "{2}", nf );
                } else {
                    generator = CategoryValueLabelGenerator.createRunningTotalGenerator( "{2}", nf );
                }
                break;
            case 3:
                if( isPercent ) {
                    generator = CategoryValueLabelGenerator.createPercentGenerator( "{2}", nf );
                } else {
                    generator = CategoryValueLabelGenerator.createForFormat( "{2}", nf );
                }
                break;
        }
        return generator;
    }

    /**
     * Find the range bounds for the current dataset. If the chart is stacked, find the range bounds of the stacked series.
     */
    @Override
    protected Range findRange( Dataset dataset ) {
        Range range = null;
        // The null check is redundant because instanceof is already false for null. Any
        // non-category dataset gives a null range.
        if( dataset != null && dataset instanceof CategoryDataset ) {
            CategoryDataset data = (CategoryDataset)dataset;
            // For stacked, non-side-by-side charts, a style that is neither stacked nor percent
            // leaves the range null.
            if( !ChartUtil.isSideBySideStyle( style ) && isStacked() ) {
                if( ChartUtil.isStackedStyle( style ) ) {
                    // Stacked bounds span the sums per column. For example, rows 2 and 3 in one
                    // column give an upper bound of 5.
                    range = DatasetUtilities.findStackedRangeBounds( data );
                } else if( ChartUtil.isPercentStyle( style ) ) {
                    // Percent stacks are normalised, so the range is fixed at 0 to 1.
                    range = new Range( 0., 1. );
                }
            } else {
                range = DatasetUtilities.findRangeBounds( data );
                // Without auto-scaling, the range is stretched to include zero. For example,
                // bounds 5 to 9 become 0 to 9, while bounds of -4 to -1 become -4 to 0.
                if( range != null && !chartOptions.getChart().getAutoScaleDataAxis() ) {
                    // in case of not auto-scaling, we will have at least the axis between zero and the maximum value (but not below)
                    range = Range.expandToInclude( range, 0 );
                }
            }
        }
        return range;
    }

    /**
     * For charts that are not stacked, rows and columns are swapped for JFree<em>Chart</em>.
     */
    @Override
    protected final void styleAxes( Plot plot ) {
        super.styleAxes( plot );
        CategoryPlot catPlot = (CategoryPlot)plot;
        if( !isStacked() ) {
            // Only non-stacked plots use rows in place of columns.
            catPlot.setRowInsteadOfColumn( true );
        }
    }

    /**
     * Configures the item labels (values) of this builder for the supplied plot if they were desired by the user.
     */
    @Override
    protected final void configureItemLabels( Plot plot ) {
        // Simplified charts and a data points value of 0 skip the label setup entirely, including
        // the base class configuration.
        if( chartOptions.isSimplified() || chartOptions.getChart().getDataPoints() == 0 ) {
            return;
        }
        super.configureItemLabels( plot );

        CategoryItemRenderer render = ((CategoryPlot)plot).getRenderer();
        if( render instanceof BarRenderer ) {
            BarRenderer barRender = (BarRenderer)render;
            boolean horizontal = chartOptions.getChart().getHorizontal();
            int location = chartOptions.getChart().getDataPointsPosition();
            // The fallback positions apply when a label does not fit the primary position. The
            // primary and fallback positions are set separately for positive and negative values.
            barRender.setPositiveItemLabelPosition( ItemLabelPositions.getUpperLabelPosition( horizontal, location, style ) );
            barRender.setNegativeItemLabelPosition( ItemLabelPositions.getLeftLabelPosition( horizontal, location, style ) );
            barRender.setPositiveItemLabelPositionFallback( ItemLabelPositions.getLowerLabelPosition( horizontal, location, style ) );
            barRender.setNegativeItemLabelPositionFallback( ItemLabelPositions.getRightLabelPosition( horizontal, location, style ) );
        }
    }

    /**
     * The percent style returns before the base configuration, so the fixed 0 to 1 range from
     * findRange is not overridden.
     */
    @Override
    protected void configureRange( Plot plot ) {
        // percent bar charts keep their fixed range
        if( ChartUtil.isPercentStyle( style ) ) {
            return;
        }
        super.configureRange( plot );

        final boolean autoScaleDataAxis = chartOptions.getChart().getAutoScaleDataAxis();
        // For side-by-side styles with auto-scaling, neither the axis nor the bar base is forced
        // to include zero. The casts assume a NumberAxis and a BarRenderer.
        if( ChartUtil.isSideBySideStyle( style ) && autoScaleDataAxis ) {
            CategoryPlot p = (CategoryPlot)plot;
            NumberAxis axis = (NumberAxis)p.getRangeAxis();
            axis.setAutoRangeIncludesZero( !autoScaleDataAxis );
            BarRenderer renderer = (BarRenderer)p.getRenderer();
            renderer.setIncludeBaseInRange( !autoScaleDataAxis );
        }
    }

    protected boolean isStacked() {
        return chartOptions.isStacked();
    }

    /**
     * Handle non-stacked percent bar charts by creating a dataset with equal values.
     */
    @Override
    public final void setDataset2( Dataset dataset ) {
        // Non-stacked percent charts replace their data with unit cells before handing it on, so
        // every bar gets an equal share.
        if( !isStacked() && ChartUtil.isPercentStyle( style ) ) {
            dataset = toUnitDataset( (CategoryDataset)dataset );
        }
        super.setDataset2( dataset );
    }
}
