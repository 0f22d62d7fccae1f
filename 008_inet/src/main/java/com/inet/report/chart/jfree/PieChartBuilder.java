/*
 * Builds JFreeChart pie, 3D pie, labelled pie, donut, doughnut and multiple-pie charts from report
 * data. setData turns category, legend and value arrays into a CategoryDataset and passes on
 * either all of it or only its first column as a PieDataset, matching the dataset type
 * createDataset picks for the style. populateDataset builds the plot on the first call and only
 * swaps the dataset on later calls. The configuration hooks reach through a MultiplePiePlot to its
 * inner pie plot, so labels, background, legend shapes and paints also apply to each sub-pie.
 */
package com.inet.report.chart.jfree;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import com.inet.report.BaseUtils;
import com.inet.report.ChartHelper;
import com.inet.report.ChartRenderer;
import com.inet.report.chart.jfree.data.FlagCategoryDataset;
import com.inet.report.chart.jfree.label.AlignedLegendTitle;
import com.inet.report.chart.jfree.label.PieSectionLabels;
import com.inet.report.chart.jfree.plot.DonutPlot;
import com.inet.report.chart.jfree.plot.DoughnutPlot;
import com.inet.report.chart.jfree.plot.LabelledPiePlot;
import com.inet.report.chart.jfree.plot.Pie3DPlot;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.Shape;

import org.jfree.ui.RectangleInsets;
import org.jfree.util.TableOrder;

/**
 * Creates pie charts.
 */
public class PieChartBuilder extends AbstractChart
{

    /**
     * Create pie chart builder.
     *
     * @param renderer A ChartRenderer with a data set.
     */
    public PieChartBuilder( ChartRenderer renderer )
    {
        super( renderer );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dataset createDataset()
    {
        // The dataset type has to match the plot populateDataset will build: a category dataset
        // for the multiple-pie styles accepted by ChartHelper.isKind800, a single-series pie
        // dataset for all other styles.
        if( ChartHelper.isKind800( getStyle2() ) )
        {
            return new FlagCategoryDataset();
        }
        return new DefaultPieDataset();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void populateDataset( Dataset datasetRe )
    {
        // Once a chart exists its plot type is fixed, so only the dataset is swapped; a dataset
        // that is neither a CategoryDataset nor a PieDataset is ignored.
        if( getChart() != null )
        {
            // We have dataset and chart so just set the new dataset
            if( datasetRe instanceof CategoryDataset )
            {
                ( (MultiplePiePlot)getChart().getPlot() ).setDataset( (CategoryDataset)datasetRe );
            }
            else if( datasetRe instanceof PieDataset )
            {
                ( (PiePlot)getChart().getPlot() ).setDataset( (PieDataset)datasetRe );
            }
        }
        else
        {
            // The casts of datasetRe to PieDataset or CategoryDataset happen before setChart, so a
            // dataset of the wrong type for the style leaves no chart set, and the exception is
            // logged by the catch block below.
            try
            {
                switch( getStyle2() )
                {
                    // Style codes 40 and 799 share the 3D pie plot.
                    case 40:
                    case 799:
                        Pie3DPlot plot3d = new Pie3DPlot( (PieDataset)datasetRe );
                        plot3d.setInsets( new RectangleInsets( 0, 5, 5, 5 ) );
                        setChart( new JFreeChart( getTitle2(), JFreeChart.DEFAULT_TITLE_FONT, plot3d, isShowLegend() ) );
                        break;
                    case 798:
                        // LabelledPiePlot is the one plot type that gets an AlignedLegendTitle
                        // below and PieSectionLabels in configureItemLabels.
                        PiePlot plota = new LabelledPiePlot( (PieDataset)datasetRe );
                        plota.setInsets( new RectangleInsets( 0, 5, 5, 5 ) );
                        setChart( new JFreeChart( getTitle2(), JFreeChart.DEFAULT_TITLE_FONT, plota, isShowLegend() ) );
                        break;
                    case 800:
                    case 801:
                        // TableOrder.BY_COLUMN makes one pie per column (category) of the dataset,
                        // with one section per row (legend entry).
                        setChart( ChartFactory.createMultiplePieChart3D( getTitle2(), (CategoryDataset)datasetRe,
                                                                         TableOrder.BY_COLUMN, isShowLegend(), false,
                                                                         false ) );
                        break;
                    case 1063:
                    case 1065:
                    case 1066:
                        DonutPlot donutPlot = new DonutPlot( (PieDataset)datasetRe );
                        donutPlot.setInsets( new RectangleInsets( 0, 5, 5, 5 ) );
                        setChart( new JFreeChart( getTitle2(), JFreeChart.DEFAULT_TITLE_FONT, donutPlot, isShowLegend() ) );
                        break;
                    case 1064:
                        DoughnutPlot doughnutPlot = new DoughnutPlot( (PieDataset)datasetRe );
                        // The interior gap reserves 0.20 of the plot area around the ring, and the
                        // thin 0.5 outline stroke separates the sections.
                        doughnutPlot.setInteriorGap( 0.20 );
                        doughnutPlot.setBaseSectionOutlineStroke( new BasicStroke( 0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND ) );
                        setChart( new JFreeChart( getTitle2(), JFreeChart.DEFAULT_TITLE_FONT, doughnutPlot, isShowLegend() ) );
                        break;
                    default :
                        // Do nothing
                }
                Plot plot = getChart().getPlot();

                // The legend built by JFreeChart is wrapped in an AlignedLegendTitle and swapped
                // in; the null check covers charts created without a legend.
                if( plot instanceof LabelledPiePlot && isShowLegend() && getChart().getLegend() != null )
                {
                    AlignedLegendTitle alignedLegend = new AlignedLegendTitle( getChart().getLegend() );
                    getChart().removeLegend();
                    getChart().addLegend( alignedLegend );
                }

                PiePlot piePlot = null;
                // A MultiplePiePlot draws each pie from the template chart returned by
                // getPieChart, so the settings below go to that inner PiePlot.
                if( plot instanceof MultiplePiePlot )
                {
                    piePlot = (PiePlot)( (MultiplePiePlot)plot ).getPieChart().getPlot();
                }
                else
                {
                    piePlot = (PiePlot)plot;
                }
                piePlot.setCircular( true );
                piePlot.setLabelGap( 0.02 );
                // A null shadow paint turns off the section shadows.
                piePlot.setShadowPaint( null );
                setForegroundAlpha( plot, 0.5f );

                // A null outline stroke removes the border around the plot.
                plot.setOutlineStroke( null );
                ChartFactory.getChartTheme().apply( getChart() );
            }
            catch( ClassCastException cce )
            {
                // If the dataset is wrong for the plot the generated chart will be null
                BaseUtils.error( "Wrong type of pie chart" );
                BaseUtils.printStackTrace( cce );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void configureCategoryPlot( Plot plot, Dataset dataset )
    {
        // The pie charts are not using this
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void configureDomainAxis( Plot plot )
    {
        // Pies have no domain axis; this hook instead styles the section labels with the report's
        // X-axis font and the paint ChartHelper.getTextPaint returns.
        PiePlot piePlot = null;
        if( plot instanceof PiePlot )
        {
            piePlot = (PiePlot)plot;
        }
        else if( plot instanceof MultiplePiePlot )
        {
            piePlot = (PiePlot)( (MultiplePiePlot)plot ).getPieChart().getPlot();
        }

        if( piePlot != null )
        {
            // Labels
            piePlot.setLabelFont( getConfig().getReportChart().getFontXAxis() );
            piePlot.setLabelPaint( ChartHelper.getTextPaint( getConfig().getReportChart(), 10445 ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setBackground( Plot plot, Paint background )
    {
        super.setBackground( plot, background );

        // The base class only colours the outer plot; without this the inner template plot of a
        // multiple-pie chart would paint its own background behind every sub-pie.
        if( plot instanceof MultiplePiePlot )
        {
            ( (PiePlot)( (MultiplePiePlot)plot ).getPieChart().getPlot() ).setBackgroundPaint( background );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void applyMarkerShapes( Plot plot )
    {
        // With a paint sequence, the same supplier is set on both the outer plot and the inner
        // template plot of a multiple-pie chart, so the sub-pies take the same section colours.
        if( getConfig().hasPaintSequence() )
        {
            ScaledDrawingSupplier supplier = new ScaledDrawingSupplier( getConfig().getPaintSequence() );

            if( plot instanceof MultiplePiePlot )
            {
                ( (MultiplePiePlot)plot ).getPieChart().getPlot().setDrawingSupplier( supplier );
                plot.setDrawingSupplier( supplier );
            }
            else
            {
                plot.setDrawingSupplier( supplier );
            }
        }

        int marker = getConfig().getReportChart().getMarkerShape();
        // An unset marker style (-1) becomes 4, which shapeForMarker maps to the second default
        // shape; marker values other than 1, 4, 5 and 8 yield a null shape.
        if( marker == -1 )
        {
            // no marker style set, use style 4
            marker = 4;
        }

        if( marker != -1 )
        {
            Shape shape = ScaledDrawingSupplier.shapeForMarker( marker );
            // Pie plots take the shape as their legend item shape; other plots fall back to the
            // base class behaviour.
            if( plot instanceof PiePlot )
            {
                ( (PiePlot)plot ).setLegendItemShape( shape );
            }
            else if( plot instanceof MultiplePiePlot )
            {
                ( (PiePlot)( (MultiplePiePlot)plot ).getPieChart().getPlot() ).setLegendItemShape( shape );
            }
            else
            {
                super.applyMarkerShapes( plot );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void configureItemLabels( Plot plot )
    {
        // With labels hidden the plot keeps whatever label generators it already has.
        if( getConfig().isItemLabelsHidden() )
            return;
        PiePlot piePlot = null;
        if( plot instanceof PiePlot )
        {
            piePlot = (PiePlot)plot;
        }
        else if( plot instanceof MultiplePiePlot )
        {
            piePlot = (PiePlot)( (MultiplePiePlot)plot ).getPieChart().getPlot();
        }

        // Item labels

        int percentField = getConfig().getReportChart().getDataPointsFormat();
        ChartNumberFormat defaultNumberFormat = createFormat( percentField );
        StandardPieSectionLabelGenerator labelGenerator = null;
        String format = null;

        int whatToShow = getConfig().getReportChart().getDataPoints();
        // In StandardPieSectionLabelGenerator, {0} is the section key, {1} the value and {2} the
        // percentage; for example whatToShow 3 with data points format 6 gives "{0} = {2}", while
        // format 0 gives "{0} = {1}".
        switch( whatToShow )
        {
            case 1 :
                format = "{0}";
                break;
            case 2 :
                if( dataPointsCategory( percentField ) == 1 )
                {
                    format = "{2}";
                }
                else
                {
                    format = "{1}";
                }
                break;
            case 3 :
                if( dataPointsCategory( percentField ) == 1 )
                {
                    format = "{0} = {2}";
                }
                else
                {
                    format = "{0} = {1}";
                }
                break;
            default :
                // Do nothing
        }

        // For a whatToShow outside 1 to 3 the format stays null, so a null generator is set and no
        // section labels are drawn.
        if( format != null )
        {
            // The same format object serves both the value and the percentage placeholders.
            labelGenerator = new StandardPieSectionLabelGenerator( format, defaultNumberFormat, defaultNumberFormat );
        }

        piePlot.setLabelGenerator( labelGenerator );
        // These two formats serve as the number and percentage formats for legend labels,
        // independent of the data points format.
        ChartNumberFormat rank = createFormat( 2 );
        ChartNumberFormat quart = createFormat( 7 );
        if( piePlot instanceof LabelledPiePlot )
        {
            PieSectionLabels psl = null;
            // The pie legend setting maps to the PieSectionLabels mode 2, 1, 3 or 0 for settings 0
            // to 3; any other setting passes null.
            switch( getConfig().getReportChart().getPieLegend() )
            {
                case 0 :
                    psl = new PieSectionLabels( 2, rank, quart );
                    break;
                case 1 :
                    psl = new PieSectionLabels( 1, rank, quart );
                    break;
                case 2 :
                    psl = new PieSectionLabels( 3, rank, quart );
                    break;
                case 3 :
                    psl = new PieSectionLabels( 0, rank, quart );
                    break;
                default :
                    // Do nothing
            }
            ( (LabelledPiePlot)piePlot ).setSectionLabels( psl );
        }
        else
        {
            StandardPieSectionLabelGenerator lglabelGenerator = null;
            // The same four pie legend settings map here to legend label patterns: key with
            // percentage, key with value, all three fields, or key alone; any other setting sets a
            // null generator.
            switch( getConfig().getReportChart().getPieLegend() )
            {
                case 0 :
                    lglabelGenerator = new StandardPieSectionLabelGenerator( "{0} = {2}", rank, quart );
                    break;
                case 1 :
                    lglabelGenerator = new StandardPieSectionLabelGenerator( "{0} = {1}", rank, quart );
                    break;
                case 2 :
                    lglabelGenerator = new StandardPieSectionLabelGenerator( "{0}    {1}    {2}", rank, quart );
                    break;
                case 3 :
                    lglabelGenerator = new StandardPieSectionLabelGenerator( "{0}", rank, quart );
                    break;
                default :
                    // Do nothing
            }
            piePlot.setLegendLabelGenerator( lglabelGenerator );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void applyRange( Plot plot )
    {
        // The pie charts are not using this
    }

    /**
     * Classifies a data points format: 0 for a number, 1 for a percent, 2 for anything else.
     *
     * @param dataPointsField the data points format
     * @return value category
     */
    private static final int dataPointsCategory( int dataPointsField )
    {
        // Formats 5, 6 and 7 are the percent formats, the same three BarChartBuilder tests; for
        // example format 12 gives 0 and format 8 gives 2.
        switch( dataPointsField )
        {
            case 0 :
            case 1 :
            case 2 :
            case 3 :
            case 4 :
            case 9 :
            case 10 :
            case 11 :
            case 12 :
            case 13 :
                return 0;
            case 5 :
            case 6 :
            case 7 :
                return 1;
            default :
                return 2;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setData( String[] categories, String[] legend, double[][] values )
    {
        // Categories are required; the legend array supplies the row keys.
        if( categories == null )
        {
            throw ChartHelper.nullParameterException( "columns" );
        }
        // values is indexed [legend row][category column], so values[1][0] is the second legend
        // entry in the first category.
        CategoryDataset dataset = DatasetUtilities.createCategoryDataset( legend, categories, values );
        if( ChartHelper.isKind800( getStyle2() ) )
        {
            super.setDataset2( dataset );
        }
        else
        {
            // Single-pie styles use only the first category; for categories {A, B}, legend {x, y}
            // and values {{1, 2}, {3, 4}}, the pie shows x = 1 and y = 3, and the values of B are
            // dropped.
            super.setDataset2( DatasetUtilities.createPieDatasetForColumn( dataset, 0 ) );
        }
    }
}
