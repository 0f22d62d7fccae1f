package com.inet.report.chart.jfree;

import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.data.category.IntervalCategoryDataset;
import org.jfree.data.gantt.Task;
import org.jfree.data.gantt.TaskSeries;
import org.jfree.data.gantt.TaskSeriesCollection;
import org.jfree.data.general.Dataset;
import org.jfree.data.time.SimpleTimePeriod;
import com.inet.report.ChartUtil;
import com.inet.report.ChartHelper;
import com.inet.report.chart.jfree.label.CategoryValueLabelGenerator;

import java.text.DateFormat;
import java.util.Date;

/**
 * Creates and modifies gantt charts using the JFree Gantt style.
 *
 */
public final class GanttChart extends AbstractChartBuilder {
    /**
     * Creates a new builder instance.
     *
     * @param helper the chart helper supplying further information like the chart style
     */
    public GanttChart( final ChartHelper helper ) {
        super( helper );
    }

    /**
     * Create a dataset based on the <em>empty</em> data supplied.
     */
    @Override
    public final Dataset createDataset() {
        // A gantt chart always starts from an empty task collection, whatever the style.
        return new TaskSeriesCollection();
    }

    /**
     * Create a gantt chart or update the dataset of the existing one.
     */
    @Override
    protected final void fillDataset( final Dataset dataset ) {
        final IntervalCategoryDataset data = (IntervalCategoryDataset)dataset;

        // An existing chart only gets its dataset replaced. The cast requires interval category
        // data.
        if( chart != null ) {
            // A gantt chart has only one plot, so we name it directly by calling "getCategoryPlot()" 
            chart.getCategoryPlot().setDataset( data );
        } else {
            chart = org.jfree.chart.ChartFactory.createGanttChart( title, // chart title
                                                                        groupTitle, // domain axis label
                                                                        yAxisTitle, // range axis label
                                                                        data, showLegend, // include legend
                                                                        false, // tool tips
                                                                        false );
        }
    }

    /**
     * Configure the grid lines of the plot and the visibility and positions of the domain axis and the date axis.
     *
     * @param plot the 2D category plot
     * @param data the data to supply range information
     */
    @Override
    protected final void configureAxes( final Plot plot, final Dataset data ) {
        // Simplified charts keep the factory's axis and gridline defaults.
        if( chartOptions.isSimplified() ) {
            return;
        }
        final CategoryPlot catPlot = (CategoryPlot)plot;

        catPlot.setDomainGridlinesVisible( chartOptions.getChart().getShowGroupGridlines() );
        catPlot.setRangeGridlinesVisible( chartOptions.getChart().getShowDataGridlines() );
        // Hiding the axis takes precedence. When both top and bottom are set, top wins.
        if( !chartOptions.getChart().getGroupAxisBottom() && !chartOptions.getChart().getGroupAxisTop() ) {
            // neither position is set
            final CategoryAxis axis = catPlot.getDomainAxis();
            axis.setVisible( false );
        } else if( chartOptions.getChart().getGroupAxisTop() ) {
            catPlot.setDomainAxisLocation( AxisLocation.TOP_OR_RIGHT );
        }
        final DateAxis ranAxis = (DateAxis)catPlot.getRangeAxis();
        // When both left and right are set, the range axis goes to the bottom or right.
        if( !chartOptions.getChart().getDataAxisLeft() && !chartOptions.getChart().getDataAxisRight() ) {
            ranAxis.setVisible( false );
        } else if( chartOptions.getChart().getDataAxisRight() ) {
            catPlot.setRangeAxisLocation( AxisLocation.BOTTOM_OR_RIGHT );
        }
    }

    /**
     * Gantt ranges come from the date axis, so the base range logic is skipped.
     */
    @Override
    protected final void configureRange( final Plot plot ) {
        // no range configuration for gantt charts
    }

    /**
     * Create a label generator based on the style for this builder.
     */
    @Override
    protected final CategoryItemLabelGenerator createLabelGenerator() {
        CategoryItemLabelGenerator generator = null;
        final ChartNumberFormat nf = createLabelFormat( chartOptions.getChart().getDataPointsFormat() );
        switch( chartOptions.getChart().getDataPoints() ) {

            case 1:
                generator = CategoryValueLabelGenerator.createForFormat( "{0}", nf );
                break;
            case 2:
                // create a date formatter
                final DateFormat df = DateFormat.getDateInstance( DateFormat.SHORT, chartOptions.getLocale() );
                generator = new StandardCategoryItemLabelGenerator( "{2}", df );
                break;
            default:
                break;
        }
        return generator;
    }

    /**
     * Create a dataset based on the number of datasets maintained in each of the arrays.
     *
     * @param columns the columns to use as task series
     * @param rows the row keys from which multiple single task series maintain a single task each
     * @param value the double values in two Date format (long) for the start and end date
     */
    @Override
    public final void setCategoryData( final String[] columns, final String[] rows, final double[][] value ) {
        if( columns == null )
            throw ChartUtil.createNullArgumentException( "columns" );
        // The value array must be non-empty, because value[0] sizes the date matrix.
        if( value == null || value.length == 0 ) {
            throw new IllegalArgumentException( "Parameter 'value' is null or empty" );
        }
        // transform the value array into a scalar array of dates
        final Date[][] dateArray = new Date[value.length][value[0].length];
        for( int i = 0; i < value.length; i++ ) {
            for( int j = 0; j < value[i].length; j++ ) {
                // Values are epoch milliseconds. Fractions are truncated, so 1500.9 becomes 1500
                // ms.
                final Date d = new Date( new Double( value[i][j] ).longValue() );
                dateArray[i][j] = d;
            }
        }

        final TaskSeriesCollection dataset = new TaskSeriesCollection();
        for( int i = 0; i < columns.length; i++ ) {
            final TaskSeries series = new TaskSeries( columns[i] );
            // Row 0 holds the start dates and row 1 the end dates. value must have at least 2 rows
            // and rows.length columns. Every series gets the same tasks.
            for( int j = 0; j < rows.length; j++ ) {
                final SimpleTimePeriod period = new SimpleTimePeriod( dateArray[0][j], dateArray[1][j] );
                series.add( new Task( rows[j], period ) );
            }
            dataset.add( series );
        }
        super.setDataset2( dataset );
    }
}
