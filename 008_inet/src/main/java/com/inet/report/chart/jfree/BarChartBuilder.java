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
import com.inet.report.ChartHelper;
import com.inet.report.ChartRenderer;
import com.inet.report.chart.jfree.data.FlagCategoryDataset;
import com.inet.report.chart.jfree.label.CategoryValueLabelGenerator;
import com.inet.report.chart.jfree.label.ItemLabelPositions;

import java.text.DecimalFormat;

import org.jfree.util.SortOrder;

/**
 * Creates bar charts.
 */
public class BarChartBuilder extends AbstractChart
{

    /**
     * Construct a new bar chart builder.
     *
     * @param renderer A ChartRenderer with a data set.
     */
    public BarChartBuilder( ChartRenderer renderer )
    {
        super( renderer );
    }

    /**
     * Turn the dataset into a unit dataset. This is needed for the "100%"
     * chart types.
     *
     * @return The unit dataset.
     */
    private CategoryDataset makeUnitDataset( CategoryDataset categoryDataset )
    {
        // Each cell is set to 1, so every series in a category gets an equal share; with three
        // series, each is one third of the bar.
        DefaultCategoryDataset unitDataset = new FlagCategoryDataset();
        for( int iColumnNumber = 0; iColumnNumber < categoryDataset.getColumnCount(); iColumnNumber++ )
        {
            Comparable columnKey = categoryDataset.getColumnKey( iColumnNumber );
            for( int iSeriesNumber = 0; iSeriesNumber < categoryDataset.getRowCount(); iSeriesNumber++ )
            {
                // Only row and column keys are copied; the original values are ignored.
                unitDataset.addValue( 1, categoryDataset.getRowKey( iSeriesNumber ), columnKey );
            }
        }
        return unitDataset;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void populateDataset( Dataset datasetRe )
    {
        // The existing chart is reused with the new data, so its style is not applied again.
        if( getChart() != null )
        {
            // We have chart so just set the new dataset
            getChart().getCategoryPlot().setDataset( (CategoryDataset)datasetRe );
        }
        else
        {
            CategoryDataset categoryDataset = (CategoryDataset)datasetRe;
            // An unlisted style leaves the chart null, and the next line then throws a
            // NullPointerException.
            switch( getStyle2() )
            {
                case 0:
                    setChart( ChartFactory.createBarChart( getTitle2(), getXAxisTitle(), getYAxisTitle2(),
                                                           categoryDataset, getConfig().getOrientation(), isShowLegend(),
                                                           false, false ) );
                    // Only style 0 gets the item margin, and only when the configuration is
                    // stacked.
                    applyBarMargin( (CategoryPlot)getChart().getPlot() );
                    break;
                case 1:
                    if( isStacked() )
                    {
                        setChart( ChartFactory.createStackedBarChart( getTitle2(), getXAxisTitle(), getYAxisTitle2(),
                                                                      categoryDataset, getConfig().getOrientation(),
                                                                      isShowLegend(), false, false ) );
                    }
                    else
                    {
                        setChart( ChartFactory.createBarChart( getTitle2(), getXAxisTitle(), getYAxisTitle2(),
                                                               categoryDataset, getConfig().getOrientation(), isShowLegend(),
                                                               false, false ) );
                    }
                    break;
                case 2:
                    setChart( createBarChart2D( getXAxisTitle(), getYAxisTitle2(), categoryDataset,
                                                getConfig().getOrientation(), isShowLegend() ) );
                    break;
                case 3:
                    setChart( ChartFactory.createBarChart3D( getTitle2(), getXAxisTitle(),
                                                             getYAxisTitle2(), categoryDataset,
                                                             getConfig().getOrientation(), isShowLegend(), false,
                                                             false ) );
                    break;
                case 4:
                    if( isStacked() )
                    {
                        setChart( ChartFactory.createStackedBarChart3D( getTitle2(), getXAxisTitle(),
                                                                        getYAxisTitle2(),
                                                                        categoryDataset,
                                                                        getConfig().getOrientation(),
                                                                        isShowLegend(), false, false ) );
                    }
                    else
                    {
                        setChart( ChartFactory.createBarChart3D( getTitle2(), getXAxisTitle(),
                                                                 getYAxisTitle2(), categoryDataset,
                                                                 getConfig().getOrientation(), isShowLegend(), false,
                                                                 false ) );
                    }
                    break;
                case 5:
                    setChart( createBarChart3DAxes( getXAxisTitle(), getYAxisTitle2(),
                                                    categoryDataset, getConfig().getOrientation(), isShowLegend() ) );
                    break;
                default :
                    // Do nothing
            }
            setForegroundAlpha( getChart().getPlot(), 0.75f );
            ( (BarRenderer)getChart().getCategoryPlot().getRenderer() ).setDrawBarOutline( true );
        }
    }

    /**
     * Applies an item margin to the bar renderer of a stacked chart.
     *
     * @param plot the plot.
     */
    private void applyBarMargin( CategoryPlot plot )
    {
        if( plot.getRenderer() instanceof BarRenderer && getConfig().isStacked() )
        {
            ( (BarRenderer)plot.getRenderer() ).setItemMargin( 0.1 );
        }
    }

    /**
     * Creates a 2D bar chart with a percent range axis.
     * <P>
     * The chart object returned by this method uses a {@link CategoryPlot}
     * instance as the plot, with a {@link CategoryAxis} for the domain axis, a
     * {@link NumberAxis} as the range axis, and a {@link BarRenderer} or a
     * {@link StackedBarRenderer} as the renderer.
     *
     * @param categoryAxisLabel the label for the category axis (<code>null</code>
     *            permitted).
     * @param valueAxisLabel the label for the value axis (<code>null</code>
     *            permitted).
     * @param dataset the dataset for the chart.
     * @param orientation the plot orientation (horizontal or vertical)
     *            (<code>null</code>
     *            not permitted).
     * @param legend a flag specifying whether or not a legend is required.
     *
     * @return The chart.
     */
    private JFreeChart createBarChart2D( String categoryAxisLabel, String valueAxisLabel,
            CategoryDataset dataset, PlotOrientation orientation, boolean legend )
    {
        if( orientation == null )
        {
            throw new IllegalArgumentException( "Null 'orientation' argument." );
        }
        CategoryAxis categoryAxis = new CategoryAxis( categoryAxisLabel );
        NumberAxis valueAxis = new NumberAxis( valueAxisLabel );
        CategoryItemRenderer renderer = null;
        if( isStacked() )
        {
            // True makes the stacked renderer draw each bar as its share of the category total,
            // which fits the percent axis format.
            renderer = new StackedBarRenderer( true );
        }
        else
        {
            renderer = new BarRenderer();
        }

        CategoryPlot plot = new CategoryPlot( dataset, categoryAxis, valueAxis, renderer );
        plot.setOrientation( orientation );
        NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
        // Value format
        rangeAxis.setNumberFormatOverride( new DecimalFormat( "0.00%" ) );
        // With no margins, the axis ends exactly at the data range, for example 0 to 100% with
        // nothing beyond.
        rangeAxis.setLowerMargin( 0 );
        rangeAxis.setUpperMargin( 0 );
        JFreeChart chart = new JFreeChart( getTitle2(), JFreeChart.DEFAULT_TITLE_FONT, plot, legend );
        ChartFactory.getChartTheme().apply( chart );
        return chart;
    }

    /**
     * Creates a 3D bar chart with 3D axes and a percent range axis.
     * <P>
     * The chart object returned by this method uses a {@link CategoryPlot}
     * instance as the plot, with a {@link CategoryAxis3D} for the domain axis, a
     * {@link NumberAxis3D} as the range axis, and a {@link BarRenderer3D} or a
     * {@link StackedBarRenderer3D} as the renderer.
     *
     * @param categoryAxisLabel the label for the category axis (<code>null</code>
     *            permitted).
     * @param valueAxisLabel the label for the value axis (<code>null</code>
     *            permitted).
     * @param dataset the dataset for the chart.
     * @param orientation the orientation of the chart (horizontal or vertical)
     *            (<code>null</code> NOT permitted).
     * @param legend a flag specifying whether or not a legend is required.
     *
     * @return The chart.
     */
    private JFreeChart createBarChart3DAxes( String categoryAxisLabel, String valueAxisLabel,
            CategoryDataset dataset, PlotOrientation orientation, boolean legend )
    {
        if( orientation == null )
        {
            throw new IllegalArgumentException( "Null 'orientation' argument." );
        }
        CategoryAxis3D domainAxis = new CategoryAxis3D( categoryAxisLabel );
        NumberAxis3D valueAxis = new NumberAxis3D( valueAxisLabel );
        CategoryItemRenderer renderer = null;
        if( isStacked() )
        {
            renderer = new StackedBarRenderer3D( true );
        }
        else
        {
            renderer = new BarRenderer3D();
        }
        CategoryPlot plot = new CategoryPlot( dataset, domainAxis, valueAxis, renderer );
        plot.setOrientation( orientation );
        // Descending column order for horizontal 3D bars makes the bars overlap in the right depth
        // order.
        if( orientation == PlotOrientation.HORIZONTAL )
        {
            plot.setColumnRenderingOrder( SortOrder.DESCENDING );
        }

        NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
        // Value format
        rangeAxis.setNumberFormatOverride( new DecimalFormat( "0.00%" ) );
        rangeAxis.setLowerMargin( 0 );
        rangeAxis.setUpperMargin( 0 );
        JFreeChart chart = new JFreeChart( getTitle2(), JFreeChart.DEFAULT_TITLE_FONT, plot, legend );
        ChartFactory.getChartTheme().apply( chart );
        return chart;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected CategoryItemLabelGenerator createItemLabelGenerator()
    {
        // Plain styles and non-stacked charts use the inherited label generator.
        if( ChartHelper.isKindZero( getStyle2() ) || !isStacked() )
        {
            return super.createItemLabelGenerator();
        }
        else
        {
            // Kind four styles pass true, but only a percent data points format keeps the flag
            // set.
            return createValueLabelGenerator( ChartHelper.isKindFour( getStyle2() ) );
        }
    }

    /**
     * Creates the renderer to show the text in the chart.
     *
     * @param percent if true this is a "%" bar chart
     * @return the renderer.
     */
    protected CategoryItemLabelGenerator createValueLabelGenerator( boolean percent )
    {
        int percentField = getConfig().getReportChart().getDataPointsFormat();
        ChartNumberFormat defaultNumberFormat = createFormat( percentField );
        // Percent labels are used only when the caller asks for them and the format is 5, 6 or 7.
        percent &= percentField == 5 || percentField == 6 || percentField == 7;
        CategoryItemLabelGenerator labelGenerator = null;
        int wts = getConfig().getReportChart().getDataPoints();
        // Any value other than 1, 2 or 3 returns null.
        switch( wts )
        {
            case 1 :
                labelGenerator = CategoryValueLabelGenerator.create( "{0}", defaultNumberFormat );
                break;
            case 2 :
                if( percent )
                {
                    labelGenerator = CategoryValueLabelGenerator.createCumulativePercent( "{2}", defaultNumberFormat );
                }
                else
                {
                    labelGenerator = CategoryValueLabelGenerator.createCumulative( "{2}", defaultNumberFormat );
                }
                break;
            case 3 :
                if( percent )
                {
                    labelGenerator = CategoryValueLabelGenerator.createPercent( "{2}", defaultNumberFormat );
                }
                else
                {
                    labelGenerator = CategoryValueLabelGenerator.create( "{2}", defaultNumberFormat );
                }
                break;
            default :
                // Do nothing
        }
        return labelGenerator;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Range findRange( Dataset dataset )
    {
        Range range = null;
        if( dataset != null && dataset instanceof CategoryDataset )
        {
            CategoryDataset categoryDataset = (CategoryDataset)dataset;

            // Plain and non-stacked charts use the raw value bounds; kind five sums stacked
            // values; kind four uses the fixed 0 to 1 range.
            if( ChartHelper.isKindZero( getStyle2() ) || !isStacked() )
            {
                range = DatasetUtilities.findRangeBounds( categoryDataset );
                if( range != null && !getConfig().getReportChart().getAutoScaleDataAxis() )
                {
                    // Without autoscaling, the axis always includes zero, so values 5 to 9 give a
                    // range of 0 to 9.
                    range = Range.expandToInclude( range, 0 );
                }
            }
            else if( ChartHelper.isKindFive( getStyle2() ) )
            {
                range = DatasetUtilities.findStackedRangeBounds( categoryDataset );
            }
            else if( ChartHelper.isKindFour( getStyle2() ) )
            {
                // Force 0 - 100%
                range = new Range( 0, 1 );
            }
        }
        return range;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void configureDomainAxis( Plot plot )
    {
        super.configureDomainAxis( plot );
        CategoryPlot cPlot = (CategoryPlot)plot;
        // for non stacked must be row orientation
        if( !isStacked() )
        {
            // Non-stacked charts group their bars by row.
            cPlot.setRowInsteadOfColumn( true );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void configureItemLabels( Plot plot )
    {
        // Data points value 0 means no labels are shown.
        if( getConfig().isItemLabelsHidden() || getConfig().getReportChart().getDataPoints() == 0 )
            return;
        super.configureItemLabels( plot );
        CategoryItemRenderer itemRenderer = ( (CategoryPlot)plot ).getRenderer();
        if( itemRenderer instanceof BarRenderer )
        {
            BarRenderer renderer = (BarRenderer)itemRenderer;
            boolean horizontal = getConfig().getReportChart().getHorizontal();

            int dataPointsPosition = getConfig().getReportChart().getDataPointsPosition();
            // Horizontal orientation, position and style all affect where positive and negative
            // labels are placed, and which fallbacks are used when a label does not fit.
            renderer.setBasePositiveItemLabelPosition( ItemLabelPositions.createPositive( horizontal, dataPointsPosition,
                                                                                    getStyle2() ) );
            renderer.setBaseNegativeItemLabelPosition( ItemLabelPositions.createNegative( horizontal, dataPointsPosition,
                                                                                    getStyle2() ) );
            renderer.setPositiveItemLabelPositionFallback( ItemLabelPositions.createPositiveFallback( horizontal, dataPointsPosition,
                                                                                        getStyle2() ) );
            renderer.setNegativeItemLabelPositionFallback( ItemLabelPositions.createNegativeFallback( horizontal, dataPointsPosition,
                                                                                        getStyle2() ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void applyRange( Plot plotRe )
    {
        // Kind four charts keep their fixed 0 to 100% axis, so the inherited range is skipped for
        // them.
        if( !ChartHelper.isKindFour( getStyle2() ) )
        {
            super.applyRange( plotRe );

            boolean autoScaleDataAxis = getConfig().getReportChart().getAutoScaleDataAxis();

            if( ChartHelper.isKindZero( getStyle2() ) && autoScaleDataAxis )
            {
                CategoryPlot plot = (CategoryPlot)plotRe;
                NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
                // With autoscaling on, both the axis and the bar base leave zero out of the range,
                // so the bars start near the smallest value.
                rangeAxis.setAutoRangeIncludesZero( !autoScaleDataAxis );
                BarRenderer renderer = (BarRenderer)plot.getRenderer();
                renderer.setIncludeBaseInRange( !autoScaleDataAxis );
            }
        }
    }

    /**
     * Return true if this is a stacked chart
     * 
     * @return true if this is a stacked chart
     */
    protected boolean isStacked()
    {
        return getConfig().isStacked();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDataset2( Dataset dataset )
    {
        // Convert it to the unit dataset format required to create the 100% charts.
        if( !isStacked() && ChartHelper.isKindFour( getStyle2() ) )
        {
            dataset = makeUnitDataset( (CategoryDataset)dataset );
        }
        super.setDataset2( dataset );
    }
}
