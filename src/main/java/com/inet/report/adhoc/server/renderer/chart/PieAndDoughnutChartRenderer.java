/*
 * Renders a pie or doughnut chart in two ways. render builds client-side ECharts options from the
 * data view and adds a script that sets the tooltip formatter and, when needed, the legend
 * formatter. renderSection instead adds a report-engine chart to a section through the inherited
 * createChart. The doughnut flag selects both the ECharts chart type and the engine PieStyle. The
 * setPlotDataset overrides route createChart's datasets onto the PiePlot instead of a
 * StandardPlot.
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
import com.inet.report.chart.plot.PiePlot;
import com.inet.report.chart.plot.PieStyle;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Renderer for a Pie and doughnut chart.
 */
public class PieAndDoughnutChartRenderer extends BaseChartRenderer {

  private final boolean doughnut;

  /**
   * Constructor for the renderer.
   *
   * @param componentId The component id assigned to this renderer.
   * @param doughnut true if the chart should be a doughnut chart, false if it should be a pie chart
   * @param properties the renderer properties
   */
  public PieAndDoughnutChartRenderer(@Nonnull GUID componentId, boolean doughnut, @Nonnull Map<RendererPropertyKey<?>, String> properties) {
    super(componentId, properties);
    this.doughnut = doughnut;
  }

  @Override
  public @Nonnull RenderResult render(@Nonnull DataView dataArray, @Nonnull AdHocTheme theme, @Nonnull Consumer<@Nonnull Double> progress) {
    // Stays null when there is no chart data or no value, so buildPieOption then emits no series.
    DoughnutAndPieChartDataset serieData = null;
    // Starts empty because the tooltip script is appended with += after an optional
    // legend-translation script.
    String formatter = "";
    try {
      createEngine(dataArray, theme);
      // Progress reaches 10 once the engine exists and 70 once the series are built.
      progress.accept(10d);

      ChartDataBuilder.ChartData chartData = ChartDataBuilder.buildSeries(dataArray, groupType, firstGroupData, secondGroupData, dataFields, getTemplateDataViewDefaults());
      progress.accept(70d);
      String seriesName;
      if (chartData != null) {
        CategoryCounter categoryCounter = new CategoryCounter();
        Double[] values;
        String[] texts;
        List<String> nameArray;
        // For all-records grouping, the per-field value and text arrays are flattened into one
        // slice list. Each slice is named after its data field in order, and the series itself
        // gets no name.
        if (GroupingType.forAllRecords.equals(groupType)) {
          values = Arrays.stream(chartData.getValues()).flatMap(Arrays::stream).toArray(Double[]::new);
          texts = Arrays.stream(chartData.getTexts()).flatMap(Arrays::stream).toArray(String[]::new);
          nameArray = new ArrayList<>();
          for (int i = 0; i < dataFields.length; i++) {
            nameArray.add(ChartDataBuilder.seriesNameForField(dataFields[i], dataArray, categoryCounter));
          }

          seriesName = "";
          formatter = "option.tooltip.formatter = function (params) {return params.marker + echarts.format.encodeHTML(params.name) + '<b style=\"margin-left:15px\">' + params.value[1] + '</b>';};";
        } else {
          // Otherwise only the first series row is used. Empty category names become a single
          // space.
          values = chartData.getValues()[0];
          texts = chartData.getTexts()[0];
          nameArray = chartData.getNames().stream().map((s) -> s.isEmpty() ? " " : s).collect(Collectors.toList());
          // When the chart data carries operations, the series name comes from the first column
          // key and the first operation. Otherwise it comes from the first data field.
          @Nullable List<SummaryOperation> operations = chartData.getOperations();
          if (operations == null) {
            seriesName = ChartDataBuilder.seriesNameForField(dataFields[0], dataArray, categoryCounter);
          } else {
            seriesName = ChartDataBuilder.seriesNameForColumn(dataFields[0].getColumnKey(), operations.get(0), dataArray, categoryCounter);
          }

          // replace duplicate legend labels by keys that are translated on the client
          String fieldExpression = "params.name";
          // Returns a result only for forEachRecord with repeated names. For names [A, B, A] the
          // keys become ["0","1","2"] and the script defines legendLabels
          // {"0":"A","1":"B","2":"A"}, so the tooltip must look up the original name through that
          // map.
          LegendBuilder legendBuilder = LegendBuilder.createLabelFormatter(groupType, nameArray);
          if (legendBuilder != null) {
            nameArray = legendBuilder.getKeys();
            formatter = legendBuilder.getFormatterScript();
            fieldExpression = "legendLabels[params.name]";
          }
          // tooltip with series name, label and value
          formatter += "option.tooltip.formatter = function (params) {return echarts.format.encodeHTML(params.seriesName) + '<br>' + params.marker + echarts.format.encodeHTML(" + fieldExpression
                  + ") + '<b style=\"margin-left:15px\">' + params.value[1] + '</b>';};";
        }
        // A slice list without any value yields no dataset at all.
        if (ChartDataBuilder.containsValue(values)) {
          @Nonnull List<@Nonnull Color> themeColors = ChartRendererFactory.getThemeColors(theme);
          serieData = new DoughnutAndPieChartDataset(doughnut, seriesName, nameArray, values, texts, themeColors);
        }
      }
    } catch (Exception e) {
      // Every failure during data building is rethrown through ErrorCode.throwAny rather than
      // returning a partial chart.
      throw ErrorCode.throwAny(e);
    }

    Map<@Nonnull String, @Nonnull Object> options = ChartOptionsBuilder.buildPieOption(theme, title, serieData);
    ChartType chartType = (doughnut) ? ChartType.doughnut : ChartType.pie;
    return new EChartsRenderer(componentId, chartType, options, formatter);
  }

  @Override
  void renderSection(@Nonnull Section section, @Nonnull AdHocTheme theme, @Nonnull DataView dataView) throws ReportException {
    // RING2D is used for a doughnut and PIE2D for a pie. The plot of the created chart is then
    // tuned only if it is a PiePlot.
    Chart2 chart = createChart(doughnut ? PieStyle.RING2D : PieStyle.PIE2D, section, theme, dataView);

    // additional settings
    ChartPlot chartPlot = chart.getPlot();
    if (chartPlot instanceof PiePlot) {
      PiePlot piePlot = (PiePlot)chartPlot;
      // Shows the values on the slices, with item labels formatted by FixedNumberFormat(1).
      piePlot.setShowValue(true);
      piePlot.setItemLabelFormat(new FixedNumberFormat(1));
    }
  }

  /**
   * createChart calls this for one-group data after the category group is set and before its data
   * fields are added. The dataset must go to the PiePlot, so the plot is cast.
   */
  @Override
  void setPlotDataset(@Nonnull ChartPlot plot, @Nonnull OneGroupDataset dataset) {
    PiePlot piePlot = (PiePlot)plot;
    piePlot.setDataset(dataset);
  }

  /**
   * Used for all-records data, and the data fields are added right after this call in createChart.
   */
  @Override
  void setPlotDataset(@Nonnull ChartPlot plot, @Nonnull ForAllRecordsDataset dataset) {
    PiePlot piePlot = (PiePlot)plot;
    piePlot.setDataset(dataset);
  }
}
