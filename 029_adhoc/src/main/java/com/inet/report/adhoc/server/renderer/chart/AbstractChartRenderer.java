/*
 * Builds a report-engine chart (Chart2) for an ad hoc chart component. The constructor parses the
 * configured data fields from the component properties. createChart adds a chart to a section,
 * picks a dataset type from the chart grouping, wires category, series and summary fields into it,
 * and then applies value formatting. Subclasses choose the chart style and can override the three
 * bind methods to attach datasets to plot classes other than StandardPlot. The grouping, category
 * and series fields come from ChartPropertyReader, so they must be set before createChart runs.
 */
package com.inet.report.adhoc.server.renderer.chart;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.report.Chart2;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.Fields;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.SummaryField;
import com.inet.report.adhoc.server.api.dataview.DataView;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn;
import com.inet.report.adhoc.server.api.renderer.DataField;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.renderer.SummaryOperation;
import com.inet.report.adhoc.server.renderer.MessageResources;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.chart.dataset.ForAllRecordsDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;
import com.inet.report.chart.plot.ChartPlot;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.StandardPlot;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * Base class for chart renderers that fill a report chart with datasets.
 */
abstract class AbstractChartRenderer extends ChartPropertyReader
{

    /**
     * The configured data fields of the chart
     */
    @Nonnull
    protected DataField[] dataFields;

    /**
     * @param componentId {@link GUID}
     * @param properties the component properties
     */
    protected AbstractChartRenderer( @Nonnull GUID componentId,
                                     @Nonnull Map<RendererPropertyKey<?>, String> properties )
    {
        super( componentId, properties );
        // The data fields arrive as a JSON array string under the CHART_DATA_FIELDS key and are
        // deserialised into DataField objects. Their array order decides which field counts as
        // first, both for two-group charts and for value formatting.
        this.dataFields = new Json().fromJson( properties.get( ChartRendererFactory.CHART_DATA_FIELDS ), DataField[].class );
    }

    /**
     * Checks the general chart properties for the given type first, then the data field list.
     */
    public static void applyChartConfig( @Nonnull ChartType type, @Nonnull Map<RendererPropertyKey<?>, String> properties )
    {
        ChartPropertyReader.validateProperties( type, properties );
        ChartPropertyValidator.validateDataFields( properties );
    }

    /**
     * Creates and fills chart.
     *
     * @param style the chart style to use
     * @param parent the section where the chart will be inserted
     * @param theme current theme
     * @param dataView the data view to get the field display names from
     * @return the newly created chart
     * @throws ReportException if the chart could not be created
     */
    Chart2 createChart( ChartStyle style, @Nonnull Section parent, @Nonnull AdHocTheme theme, @Nonnull DataView dataView )
        throws ReportException
    {
        // Template defaults may be null; the forEachRecord branch checks for that before reading a
        // sort field.
        TemplateDataViewDefaults defaults = getRenderContext().getTemplateDataViewDefaults();

        // Placed at the section origin, full section width and half as tall as wide, e.g. a
        // 10000-wide section yields a 10000 by 5000 chart.
        Chart2 chart2 = parent.addChart2( style, 0, 0, parent.getWidth(), parent.getWidth() / 2 );
        Engine engine = chart2.getEngine();
        Fields fields = engine.getFields();

        // Adds one summary field per data field to the dataset. With createSummaryName true, the
        // operation is derived from the field itself through createOperation and the configured
        // one is ignored; otherwise the configured summary operation is used.
        BiConsumer<ForAllRecordsDataset, Boolean> setSummary = ( dataset, createSummaryName ) -> {
            // A fresh namer per chart, so the index passed into each summary name restarts for
            // every chart and repeated field/operation pairs get distinct indexes.
            SummaryNamer graphNamer = new SummaryNamer();
            for( DataField dataField : dataFields )
            {
                Field field = MessageResources.getField( fields, dataField, ChartRendererFactory.CHART_DATA_FIELDS );
                SummaryOperation summaryOperation;
                if ( createSummaryName )
                {
                    summaryOperation = ChartDataBuilder.createOperation( field );
                }
                else
                {
                    summaryOperation = dataField.getSummaryOperation();
                }
                // The second field is resolved only when the operation names one; otherwise null
                // is passed to addDataField.
                Field field2nd = summaryOperation.getField2nd() == null
                    ? null
                    : MessageResources.getField( fields, summaryOperation.getField2nd(),
                                            ChartRendererFactory.CHART_DATA_FIELDS );
                SummaryField summaryField = dataset.addDataField( summaryOperation.getSumOp(), field, field2nd,
                                                                  summaryOperation.getSumNth() );
                String fieldKey = dataField.getColumnKey();
                summaryField.setName( ChartDataBuilder.localizedSummaryName( dataView.getFieldDisplayName( fieldKey ), summaryOperation,
                                                                             graphNamer.nextIndex( fieldKey, summaryOperation ), false ) );
            }
        };
        // A two-group dataset takes a single data field, so only dataFields[0] is used and the
        // array must hold at least one entry. Its name always gets index 0.
        Consumer<TwoGroupsDataset> setTwoGroupSummary = ( dataset ) -> {
            DataField dataField = dataFields[0];
            Field field = MessageResources.getField( fields, dataField, ChartRendererFactory.CHART_DATA_FIELDS );
            SummaryOperation summaryOperation = dataField.getSummaryOperation();
            Field field2nd = summaryOperation.getField2nd() == null
                ? null
                : MessageResources.getField( fields, summaryOperation.getField2nd(),
                                        ChartRendererFactory.CHART_DATA_FIELDS );
            dataset.setDataField( summaryOperation.getSumOp(), field, field2nd, summaryOperation.getSumNth() );
            dataset.getDataField()
                .setName( ChartDataBuilder.localizedSummaryName( dataView.getFieldDisplayName( dataField.getColumnKey() ),
                                                                 summaryOperation, 0, false ) );
        };
        // One dataset type is created per chart; a grouping not listed here leaves the chart
        // without a dataset.
        switch( chartType )
        {
            case oneGroup:
                OneGroupDataset oneGroupDataset = new OneGroupDataset( chart2 );
                // Each group is configured only after it has been set on the dataset, because
                // configureGroup works on the group object the dataset returns.
                bindOneGroupDataset( chart2.getPlot(), oneGroupDataset );
                oneGroupDataset.setCategoryGroup( MessageResources.getField( fields, categoryField, ChartRendererFactory.CHART_CATEGORY ) );
                MessageResources.configureGroup( engine, oneGroupDataset.getCategoryGroup(), categoryField, defaults );
                setSummary.accept( oneGroupDataset, false );
                break;
            case twoGroups:
                TwoGroupsDataset twoGroupsDataset = new TwoGroupsDataset( chart2 );
                twoGroupsDataset.setCategoryGroup( MessageResources.getField( fields, categoryField, ChartRendererFactory.CHART_CATEGORY) );
                twoGroupsDataset.setSeriesGroup( MessageResources.getField( fields, seriesField, ChartRendererFactory.CHART_SECOND_CATEGORY) );
                bindTwoGroupsDataset( chart2.getPlot(), twoGroupsDataset );
                MessageResources.configureGroup( engine, twoGroupsDataset.getCategoryGroup(), categoryField, defaults );
                MessageResources.configureGroup( engine, twoGroupsDataset.getSeriesGroup(), seriesField, defaults );
                setTwoGroupSummary.accept( twoGroupsDataset );
                break;
            case forEachRecord:
                ForEachRecordDataset forEachRecordDataset = new ForEachRecordDataset( chart2 );
                // Without a category field the records keep engine order and carry no label.
                if( categoryField != null )
                {
                    // add sorting to the report engine
                    Field labelField = MessageResources.getField( fields, categoryField, ChartRendererFactory.CHART_CATEGORY );
                    forEachRecordDataset.setLabelField( labelField );
                    // The sort key defaults to the label field, but template defaults can map the
                    // category column to a different sort column.
                    Field sortField = labelField;
                    if(defaults != null)
                    {
                        String fieldKey1 = defaults.getSortField( categoryField.getColumnKey() );
                        if(fieldKey1 != null)
                        {
                            sortField = MessageResources.getField(fields, fieldKey1, ChartRendererFactory.CHART_CATEGORY );
                        }
                    }
                    // The sort is added to the engine's fields, so records reach the chart already
                    // ordered by the category field's sort order.
                    fields.addSortField( sortField, categoryField.getSortOrderCC());
                }
                bindForAllRecordsDataset( chart2.getPlot(), forEachRecordDataset );
                // Passing true here makes every data field use an operation derived by
                // createOperation instead of its configured summary.
                setSummary.accept( forEachRecordDataset, true );
                break;
            case forAllRecords:
                ForAllRecordsDataset dataset = new ForAllRecordsDataset( chart2 );
                bindForAllRecordsDataset( chart2.getPlot(), dataset );
                setSummary.accept( dataset, false );
                break;
        }

        // The value axis follows the first data field's format; with no data fields, both it and
        // the category format stay UNFORMATTED.
        AbstractFormatableColumn.ValueFormat valueFormat = AbstractFormatableColumn.ValueFormat.UNFORMATTED;
        if( dataFields.length > 0 )
        {
            valueFormat = dataFields[0].getValueFormat();
        }
        formatChart( chart2, categoryField != null ? categoryField.getValueFormat() : AbstractFormatableColumn.ValueFormat.UNFORMATTED, valueFormat, theme );

        return chart2;
    }

    /**
     * The default binding casts the plot to StandardPlot. A subclass whose style produces another
     * plot class must override this, or the cast fails with ClassCastException.
     */
    void bindOneGroupDataset( @Nonnull ChartPlot chartPlot, @Nonnull OneGroupDataset dataset )
    {
        ((StandardPlot)chartPlot).setDataset( dataset );
    }

    void bindTwoGroupsDataset( @Nonnull ChartPlot chartPlot, @Nonnull TwoGroupsDataset dataset )
    {
        ((StandardPlot)chartPlot).setDataset( dataset );
    }

    void bindForAllRecordsDataset( @Nonnull ChartPlot chartPlot, @Nonnull ForAllRecordsDataset dataset )
    {
        ((StandardPlot)chartPlot).setDataset( dataset );
    }
}
