package com.inet.report.chart.jfree;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DatasetUtilities;
import com.inet.report.ChartUtil;
import com.inet.report.ChartHelper;
import com.inet.report.chart.jfree.data.DatasetFactory;
import com.inet.report.chart.jfree.data.ExtendedCategoryDataset;
import com.inet.report.chart.jfree.label.CategoryValueLabelGenerator;

/**
 * Creates and modifies line charts including all supported styles.
 * 
 */
public class LineChart extends AbstractChartBuilder {

    /**
     * Creates a new builder instance.
     * 
     * @param helper the chart helper supplying further information like the chart style
     */
    public LineChart( ChartHelper helper ) {
        super( helper );
    }

    /**
     * Create the line dataset depending on current style.
     * 
     * @return the dataset
     */
    @Override
    public Dataset createDataset() {
        // Percent and cumulative styles use an ExtendedCategoryDataset. The flag is true only for
        // percent.
        if( ChartUtil.isPercentLineStyle( style ) ) {
            return new ExtendedCategoryDataset( true );
        } else if( ChartUtil.isCumulativeLineStyle( style ) ) {
            return new ExtendedCategoryDataset( false );
        }
        return super.createDataset();
    }

    /**
     * Fill a category dataset into a line chart. In this case a single plot will suffice and additional styles will be automatically applied.
     * 
     * @param dataset the numbers
     * @exception ClassCastException if the data in the dataset parameter is incompatible
     */
    @Override
    protected void fillDataset( Dataset dataset ) {
        final CategoryDataset data = (CategoryDataset)dataset;

        // An existing chart only gets its dataset replaced, and its axis settings stay as first
        // configured.
        if( chart != null ) {
            // A line chart has only one plot, so we name it directly by calling "getCategoryPlot()" 
            chart.getCategoryPlot().setDataset( data );
        } else {
            chart = org.jfree.chart.ChartFactory.createLineChart( title, // chart title
                                                                       groupTitle, // domain axis label
                                                                       yAxisTitle, // range axis label
                                                                       data, chartOptions.getOrientation(), // orientation
                                                                       showLegend, // include legend
                                                                       false, // tool tips
                                                                       false );

            final CategoryPlot plot = chart.getCategoryPlot();
            // Percent line values are fractions, so the axis shows them as percentages and fixes
            // the range to 0 to 1.
            if( ChartUtil.isPercentLineStyle( style ) ) {
                NumberAxis axis = (NumberAxis)plot.getRangeAxis();
                axis.setNumberFormatOverride( new java.text.DecimalFormat( "0.00%" ) );
                axis.setRange( 0., 1. );
            }
        }
    }

    /**
     * Create a label generator based on the style for this builder.
     */
    @Override
    protected final CategoryItemLabelGenerator createLabelGenerator() {
        // Simple line styles use the base generator. Every other style takes the data point switch
        // below.
        if( ChartUtil.isSimpleLineStyle( style ) ) {
            return super.createLabelGenerator();
        }
        CategoryItemLabelGenerator generator = null;
        final int format = chartOptions.getChart().getDataPointsFormat();
        final ChartNumberFormat nf = createLabelFormat( format );
        // Percentage labels need both the percent line style and a format of 5, 6 or 7.
        boolean isPercent = ChartUtil.isPercentLineStyle( style ) && (format == 5 || format == 6 || format == 7);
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
            default:
                break;
        }
        return generator;
    }

    /**
     * Find the range bounds for the current dataset. Percent line charts use a fixed range from 0 to 1.
     */
    @Override
    protected Range findRange( Dataset dataset ) {
        Range range = null;
        if( dataset != null && dataset instanceof CategoryDataset ) {
            CategoryDataset data = (CategoryDataset)dataset;
            // A style that is not simple, cumulative or percent yields a null range.
            if( !ChartUtil.isSimpleLineStyle( style ) && !ChartUtil.isCumulativeLineStyle( style ) ) {
                if( ChartUtil.isPercentLineStyle( style ) ) {
                    range = new Range( 0., 1. );
                }
            } else {
                range = DatasetUtilities.findRangeBounds( data );
                // Without auto-scaling, zero is included in the range. For example, bounds 3 to 8
                // become 0 to 8.
                if( range != null && !chartOptions.getChart().getAutoScaleDataAxis() ) {
                    // in case of not auto-scaling, we will have at least the axis between zero and the maximum value (but not below)
                    range = Range.expandToInclude( range, 0 );
                }
            }
        }
        return range;
    }

    /**
     * Find out if any data points should be rendered by an alternate shape for line charts.
     * 
     * @param plot the initialized plot
     */
    @Override
    protected void configureLegendShapes( Plot plot ) {
        CategoryPlot catPlot = (CategoryPlot)plot;
        boolean showLabels = false;
        // line chart styles with markers
        if( style == 269 || style == 270 || style == 271 ) {
            LineAndShapeRenderer renderer = (LineAndShapeRenderer)catPlot.getRenderer();
            renderer.setShapesVisible( true );
            renderer.setShapesFilled( true );
            showLabels = true;
        }

        applyDrawingSupplier( plot, showLabels );
    }

    /**
     * Configures the drawing supplier for the plot supplied.
     * 
     * @param plot the plot
     * @param showLabels <code>true</code> if markers are shown and their shape and size should be applied
     */
    protected final void applyDrawingSupplier( Plot plot, boolean showLabels ) {
        ScaledDrawingSupplier supplier = null;

        if( showLabels ) {
            int shape = chartOptions.getChart().getMarkerShape();
            int size = chartOptions.getChart().getMarkerSize();
            // A size of 2 together with a shape of -1 creates no marker supplier. Any other pair
            // does.
            if( size != 2 || shape != -1 ) {
                if( chartOptions.isScaled() ) {
                    supplier = new ScaledDrawingSupplier( size, shape, chartOptions.getScale() );
                } else {
                    supplier = new ScaledDrawingSupplier( size, shape );
                }
            }
        }
        // A scaled chart still gets a scaled supplier when it has no marker settings. An unscaled
        // chart without markers keeps the plot's own supplier.
        if( supplier == null && chartOptions.isScaled() ) {
            supplier = new ScaledDrawingSupplier( chartOptions.getScale() );
        }

        if( supplier != null ) {
            plot.setDrawingSupplier( supplier );
        }
    }

    /**
     * Configures the renderer and, except for percent line charts, the range for the plot using default JFree* mechanisms.
     * 
     * @param plot the plot to configure
     */
    protected void configureRange( Plot plot ) {
        CategoryPlot p = (CategoryPlot)plot;
        LineAndShapeRenderer renderer = (LineAndShapeRenderer)p.getRenderer();
        // The null-line and out-of-range flags are set before the percent check, so they apply to
        // every line style.
        renderer.setLinesIcludeNull( chartOptions.getChart().getDrawConnectedLine() );
        renderer.setDrawOutOfRange( chartOptions.getChart().getDrawOutOfScale() );

        // percent line charts keep their fixed range
        if( ChartUtil.isPercentLineStyle( style ) ) {
            return;
        }

        super.configureRange( plot );
        NumberAxis axis = (NumberAxis)p.getRangeAxis();

        boolean autoScaleDataAxis = chartOptions.getChart().getAutoScaleDataAxis();
        // Auto-scaling lets the axis leave out zero. Without it, zero is always in the range.
        axis.setAutoRangeIncludesZero( !autoScaleDataAxis );
    }

    /**
     * Create a dataset based on the values supplied.
     * 
     * @param columns the columns
     * @param rows the row keys
     * @param value the values or matrix to add
     */
    @Override
    public void setCategoryData( String[] columns, String[] rows, double[][] value ) {
        // A null columns argument is rejected. The rows and value arguments are passed on
        // unchecked.
        if( columns == null )
            throw ChartUtil.createNullArgumentException( "columns" );

        // The factory flag matches createDataset: true for percent, false for cumulative.
        if( ChartUtil.isPercentLineStyle( style ) ) {
            super.setDataset2( DatasetFactory.createCategoryDataset( true, rows, columns, value ) );
        } else if( ChartUtil.isCumulativeLineStyle( style ) ) {
            super.setDataset2( DatasetFactory.createCategoryDataset( false, rows, columns, value ) );
        } else {
            super.setDataset2( org.jfree.data.general.DatasetUtilities.createCategoryDataset( rows, columns, value ) );
        }
    }
}
