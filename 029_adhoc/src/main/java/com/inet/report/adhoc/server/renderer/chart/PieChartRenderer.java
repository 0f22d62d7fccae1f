/*
 * Renders pie and doughnut charts along two paths. renderChart turns a data view into ECharts
 * options plus extra browser JavaScript, while configurePlot builds a report-engine chart through
 * the base class's createChart. In the ECharts path, ChartDataBuilder builds the data, which is
 * reshaped into labels, values and a title depending on the grouping and then wrapped into one
 * DoughnutAndPieChartDataset. A doughnut flag fixed at construction selects the chart type in both
 * paths.
 */
package com.inet.report.adhoc.server.renderer.chart;

import com.inet.error.ErrorCode;
import com.inet.id.GUID;
import com.inet.report.Chart2;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.adhoc.server.api.dataview.DataView;
import com.inet.report.adhoc.server.api.renderer.RenderResult;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.renderer.SummaryOperation;
import com.inet.report.adhoc.server.renderer.chart.model.DoughnutAndPieChartDataset;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.chart.dataset.ForAllRecordsDataset;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.format.FixedNumberFormat;
import com.inet.report.chart.plot.ChartPlot;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.PiePlot;
import com.inet.report.chart.plot.PieStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Renderer for pie and doughnut charts.
 */
public class PieChartRenderer extends AbstractChartRenderer
{
    private final boolean doughnut;

    /**
     * Creates a pie or doughnut chart renderer.
     *
     * @param componentId The GUID of the component.
     * @param doughnut if enabled a doughnut chart will be used
     * @param properties component properties
     */
    public PieChartRenderer( @Nonnull GUID componentId, boolean doughnut, @Nonnull Map<RendererPropertyKey<?>, String> properties )
    {
        super( componentId, properties );
        this.doughnut = doughnut;
    }

    @Nonnull
    @Override
    public RenderResult renderChart( @Nonnull DataView dataView, @Nonnull AdHocTheme theme, @Nonnull Consumer<@Nonnull Double> progressCallback )
    {
        DoughnutAndPieChartDataset dataset = null;
        String extraScript = "";
        try
        {
            // Fields must be initialised before the builder reads chartType, categoryField and
            // seriesField.
            initFields( dataView, theme );
            // Progress reports 10 after field setup and 70 after the data is built.
            progressCallback.accept( 10.0 );
            ChartDataBuilder.ChartData data = ChartDataBuilder.build( dataView, chartType, categoryField, seriesField, dataFields, getRenderContext().getTemplateDataViewDefaults() );
            progressCallback.accept( 70.0 );
            // With no data, the dataset stays null and the extra script stays empty, so the
            // options carry no series.
            if( data != null )
            {
                SummaryNamer graphNamer = new SummaryNamer();
                List<String> labels;
                Double[] values;
                String[] formattedValues;
                String title;
                if( ChartGrouping.forAllRecords.equals( chartType ) )
                {
                    // forAllRecords yields one value per data field, so the rows are flattened
                    // into one array, e.g. [[5],[7]] becomes [5,7], giving one slice per field.
                    values = Arrays.stream( data.getValues() ).flatMap( Arrays::stream ).toArray( Double[]::new );
                    formattedValues = Arrays.stream( data.getValueLabels() ).flatMap( Arrays::stream ).toArray( String[]::new );
                    labels = new ArrayList<>();
                    // Slice names are the field descriptions, in the same order as the flattened
                    // values.
                    for( int i = 0; i < dataFields.length; i++ )
                    {
                        String fieldName = ChartDataBuilder.describeField( dataFields[i], dataView, graphNamer );
                        labels.add( fieldName );
                    }
                    // No series title here, so the tooltip shows only the slice name and its
                    // value.
                    title = "";
                    extraScript = "option.tooltip.formatter = function (params) {"
                        + "return params.marker + echarts.format.encodeHTML(params.name) + '<b style=\"margin-left:15px\">' + params.value[1] + '</b>';};";

                }
                else
                {
                    // Only the first row, which belongs to the first data field, is drawn; further
                    // data fields play no part in this branch.
                    values = data.getValues()[0];
                    formattedValues = data.getValueLabels()[0];
                    // Empty category names become a single space, so no slice carries an empty
                    // name.
                    labels = data.getCategories().stream().map( category -> category.isEmpty() ? " " : category ).collect( Collectors.toList());
                    @Nullable
                    List<SummaryOperation> operations = data.getOperations();
                    // Without summary operations, the title describes the raw first field;
                    // otherwise it describes the first field's first summary.
                    if( operations == null )
                    {
                        title = ChartDataBuilder.describeField( dataFields[0], dataView, graphNamer );
                    }
                    else
                    {
                        title = ChartDataBuilder.describeSummary( dataFields[0].getColumnKey(), operations.get( 0 ), dataView,
                                                                  graphNamer );
                    }
                    String axisDebug = "params.name";

                    // When legend info exists, its labels replace the category labels, and the
                    // tooltip resolves the slice name through the legendLabels map defined by its
                    // script.
                    ChartLegendInfo info = ChartLegendInfo.create(chartType, labels);
                    if( info != null )
                    {
                        labels = info.getLegendLabels();
                        //alter the formatting to present the values correctly
                        extraScript = info.getLegendScript();
                        axisDebug = "legendLabels[params.name]";
                    }
                    // Appended after any legend script, so the tooltip formatter can refer to
                    // legendLabels.
                    extraScript += "option.tooltip.formatter = function (params) {"
                        + "return echarts.format.encodeHTML(params.seriesName) + '<br>' + params.marker + echarts.format.encodeHTML(" + axisDebug
                        + ") + '<b style=\"margin-left:15px\">' + params.value[1] + '</b>';};";
                }
                // A dataset is created only if the values hold something; otherwise the options
                // carry no series.
                if( ChartDataBuilder.hasValues( values ) )
                {
                    List<String> themeColors = ChartRendererFactory.getThemeColors( theme );
                    dataset = new DoughnutAndPieChartDataset( doughnut, title, labels, values, formattedValues, themeColors );
                }
            }
        }
        catch( Exception ex )
        {
            // Any failure is rethrown unchecked through ErrorCode.
            throw ErrorCode.throwAny( ex );
        }
        Map<String, Object> echartsOptions = ChartStyles.buildDoughnutAndPieOptions( theme, chartTitle, dataset );
        ChartType type = doughnut ? ChartType.doughnut : ChartType.pie;
        return new EChartsRenderer( componentId, type, echartsOptions, extraScript );
    }

    @Override
    void configurePlot(@Nonnull Section parent, @Nonnull AdHocTheme theme, @Nonnull DataView dataView) throws ReportException
    {
        // A doughnut uses the ring style; otherwise the flat pie style is used.
        ChartStyle style = doughnut ? PieStyle.RING2D : PieStyle.PIE2D;
        Chart2 chart = createChart( style, parent, theme, dataView );
        ChartPlot plot = chart.getPlot();

        // Value labels and their number format are set only when the chart produced a PiePlot.
        if( plot instanceof PiePlot )
        {
            PiePlot piePlot = (PiePlot)plot;
            piePlot.setShowValue( true );
            piePlot.setItemLabelFormat( new FixedNumberFormat( 1 ) );
        }
    }

    /**
     * Pie styles bind their datasets to a PiePlot instead of the StandardPlot cast used by the
     * base class.
     */
    @Override
    void bindOneGroupDataset( @Nonnull ChartPlot chartPlot, @Nonnull OneGroupDataset dataset )
    {
        ((PiePlot)chartPlot).setDataset( dataset );
    }

    @Override
    void bindForAllRecordsDataset( @Nonnull ChartPlot chartPlot, @Nonnull ForAllRecordsDataset dataset )
    {
        ((PiePlot)chartPlot).setDataset( dataset );
    }
}
