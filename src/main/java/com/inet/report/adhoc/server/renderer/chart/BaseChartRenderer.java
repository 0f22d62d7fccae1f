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
import com.inet.report.adhoc.server.renderer.RendererHelper;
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
 * Abstract base class for chart renderers that generate report chart objects.
 */
abstract class BaseChartRenderer extends ChartRenderer {

  /**
   * Filled from the JSON of the data-fields property in the constructor. The twoGroups path reads
   * index 0 without a length check, so it needs at least one entry.
   */
  @Nonnull
  protected DataField[] dataFields;

  protected BaseChartRenderer(@Nonnull GUID componentId, @Nonnull Map<RendererPropertyKey<?>, String> properties) {
    super(componentId, properties);
    dataFields = new Json().fromJson(properties.get(ChartRendererFactory.dataFieldsKey), DataField[].class);
  }

  /**
   * Clears the group data for the specified chart type and validates the series.
   *
   * @param chartType the chart type
   * @param properties the properties
   */
  public static void clearGroupData(@Nonnull ChartType chartType, @Nonnull Map<RendererPropertyKey<?>, String> properties) {
    // Validation runs after the group data is cleared, so it checks the properties in the state
    // they will be used.
    ChartRenderer.clearGroupData(chartType, properties);

    ChartValidator.validateSeries(properties);
  }

  /**
   * Creates a new report chart Object and adds it to the report section.
   *
   * @param chartStyle The ChartStyle.
   * @param section The report section.
   * @param theme The theme.
   * @param dataView the data view
   * @return The created report Chart2 object.
   * @throws ReportException Thrown when the chart can not be created in the report engine.
   */
  Chart2 createChart(ChartStyle chartStyle, @Nonnull Section section, @Nonnull AdHocTheme theme, @Nonnull DataView dataView) throws ReportException {
    TemplateDataViewDefaults templateDefaults = getTemplateDataViewDefaults();

    // add new chart
    int width = section.getWidth();
    // The chart sits at the section origin, spans the full width and is half as tall. For example,
    // a width of 8000 gives 8000 x 4000.
    Chart2 chart = section.addChart2(chartStyle, 0, 0, width, width / 2);
    Engine engine = chart.getEngine();
    Fields fieldsProvider = engine.getFields();

    // connect data to chart
    BiConsumer<ForAllRecordsDataset, Boolean> buildForAllRecordsDataset = (ForAllRecordsDataset targetDataset, Boolean writeAll) -> {
      // One counter is shared by all data fields, so a repeated column/operation pair gets a
      // distinct index in its series name.
      CategoryCounter categoryCounter = new CategoryCounter();
      for (DataField field : dataFields) {
        Field data = RendererHelper.findFieldByColumn(fieldsProvider, field, ChartRendererFactory.dataFieldsKey);
        // When writeAll is true (forEachRecord), the summary operation is derived from the field
        // itself and the user's choice is ignored.
        SummaryOperation op = writeAll ? ChartDataBuilder.createSummaryOperation(data) : field.getSummaryOperation();
        // The second field is resolved only when the operation names one; otherwise null is passed
        // to the dataset.
        Field data2 = op.getField2nd() == null ? null : RendererHelper.findFieldByName(fieldsProvider, op.getField2nd(), ChartRendererFactory.dataFieldsKey);
        targetDataset.addDataField(op.getSumOp(), data, data2, op.getSumNth());
        SummaryField summaryField = targetDataset.getDataField(targetDataset.getDataFieldsCount() - 1);
        String columnKey = field.getColumnKey();
        String name = dataView.getFieldDisplayName(columnKey);
        name = ChartDataBuilder.generateSummaryName(name, op, categoryCounter.nextIndex(columnKey, op), false);
        summaryField.setName(name);
      }
    };
    Consumer<TwoGroupsDataset> buildTwoGroupsDataset = (TwoGroupsDataset tgd) -> {
      // This dataset takes exactly one data field, so dataFields must not be empty here.
      DataField field = dataFields[0]; // only the first data field is used
      Field data = RendererHelper.findFieldByColumn(fieldsProvider, field, ChartRendererFactory.dataFieldsKey);
      SummaryOperation op = field.getSummaryOperation();
      Field data2 = op.getField2nd() == null ? null : RendererHelper.findFieldByName(fieldsProvider, op.getField2nd(), ChartRendererFactory.dataFieldsKey);
      tgd.setDataField(op.getSumOp(), data, data2, op.getSumNth());
      String name = dataView.getFieldDisplayName(field.getColumnKey());
      // The index is 0 because this dataset has a single series.
      name = ChartDataBuilder.generateSummaryName(name, op, 0, false);
      tgd.getDataField().setName(name);
    };
    switch (groupType) {
      case oneGroup: {
        OneGroupDataset dataset = new OneGroupDataset(chart);
        setPlotDataset(chart.getPlot(), dataset);
        dataset.setCategoryGroup(RendererHelper.findFieldByColumn(fieldsProvider, firstGroupData, ChartRendererFactory.categoryKey));
        // configureGroup reads the group back from the dataset, so the category group must be set
        // before this call.
        RendererHelper.configureGroup(engine, dataset.getCategoryGroup(), firstGroupData, templateDefaults);
        buildForAllRecordsDataset.accept(dataset, false);
      }
      break;
      case twoGroups: {
        TwoGroupsDataset dataset = new TwoGroupsDataset(chart);
        dataset.setCategoryGroup(RendererHelper.findFieldByColumn(fieldsProvider, firstGroupData, ChartRendererFactory.categoryKey));
        dataset.setSeriesGroup(RendererHelper.findFieldByColumn(fieldsProvider, secondGroupData, ChartRendererFactory.secondCategoryKey));
        setPlotDataset(chart.getPlot(), dataset);
        RendererHelper.configureGroup(engine, dataset.getCategoryGroup(), firstGroupData, templateDefaults);
        // The series group is configured the same way and must also be set first.
        RendererHelper.configureGroup(engine, dataset.getSeriesGroup(), secondGroupData, templateDefaults);
        buildTwoGroupsDataset.accept(dataset);
      }
      break;
      case forEachRecord: {
        ForEachRecordDataset dataset = new ForEachRecordDataset(chart);
        // Without a first category there is no label field and no sort is added.
        if (firstGroupData != null) {
          Field labelField = RendererHelper.findFieldByColumn(fieldsProvider, firstGroupData, ChartRendererFactory.categoryKey); // first category
          dataset.setLabelField(labelField);
          if (templateDefaults != null) {
            // The template may map the label column to a separate sort column. The label stays the
            // displayed field, but sorting uses the mapped one.
            String sortLabelKey = templateDefaults.getSortField(firstGroupData.getColumnKey());
            if (sortLabelKey != null) {
              labelField = RendererHelper.findFieldByName(fieldsProvider, sortLabelKey, ChartRendererFactory.categoryKey);
            }
          }
          // The sort order always comes from firstGroupData, even when the sort field was
          // replaced.
          fieldsProvider.addSortField(labelField, firstGroupData.getSortOrderCC());
        }
        setPlotDataset(chart.getPlot(), dataset);
        buildForAllRecordsDataset.accept(dataset, true);
      }
      break;
      case forAllRecords: {
        ForAllRecordsDataset dataset = new ForAllRecordsDataset(chart);
        setPlotDataset(chart.getPlot(), dataset);
        buildForAllRecordsDataset.accept(dataset, false);
      }
      break;
    }

    // Add value format to axis
    AbstractFormatableColumn.ValueFormat catFormat =
            (null == firstGroupData) ? AbstractFormatableColumn.ValueFormat.UNFORMATTED : firstGroupData.getValueFormat();
    AbstractFormatableColumn.ValueFormat yFormat = AbstractFormatableColumn.ValueFormat.UNFORMATTED;
    // Only the first data field decides the value-axis format. An empty array leaves it
    // unformatted.
    if (dataFields.length > 0) {
      yFormat = dataFields[0].getValueFormat();
    }
    applyAxisFormats(chart, catFormat, yFormat, theme);

    return chart;
  }

  /**
   * Sets the dataset on the plot.
   *
   * @param plot the ChartPlot
   * @param dataset the dataset (all settings already done)
   */
  void setPlotDataset(@Nonnull ChartPlot plot, @Nonnull OneGroupDataset dataset) {
    // The cast requires a StandardPlot. Plot types that differ, such as pie plots, override these
    // methods.
    StandardPlot standardPlot = (StandardPlot)plot;
    standardPlot.setDataset(dataset);
  }

  /**
   * Sets the dataset on the plot.
   *
   * @param plot the ChartPlot
   * @param dataset the dataset (all settings already done)
   */
  void setPlotDataset(@Nonnull ChartPlot plot, @Nonnull TwoGroupsDataset dataset) {
    StandardPlot standardPlot = (StandardPlot)plot;
    standardPlot.setDataset(dataset);
  }

  /**
   * Sets the dataset on the plot.
   *
   * @param plot the ChartPlot
   * @param dataset the dataset (all settings already done)
   */
  void setPlotDataset(@Nonnull ChartPlot plot, @Nonnull ForAllRecordsDataset dataset) {
    StandardPlot standardPlot = (StandardPlot)plot;
    standardPlot.setDataset(dataset);
  }
}
