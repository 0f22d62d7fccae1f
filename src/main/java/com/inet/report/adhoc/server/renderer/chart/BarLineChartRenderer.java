/*
 * Renders a bar or line chart along two paths: render returns ECharts options plus JavaScript
 * post-processing, and renderSection places a report chart into a section. render first prepares
 * the report engine through createEngine. It then turns the data view into series, making one
 * dataset per series that holds a value, and tracks the overall value range. The bar flag is fixed
 * at construction and picks bar or line on both paths.
 */
package com.inet.report.adhoc.server.renderer.chart;

import com.inet.error.ErrorCode;
import com.inet.id.GUID;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.adhoc.server.api.dataview.DataView;
import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn;
import com.inet.report.adhoc.server.api.renderer.RenderResult;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.renderer.SummaryOperation;
import com.inet.report.adhoc.server.renderer.chart.model.BarAndLineChartDataset;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.chart.plot.BarStyle;
import com.inet.report.chart.plot.LinePlot;
import com.inet.report.chart.plot.LineStyle;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A chart renderer that creates charts using ECharts.
 */
public class BarLineChartRenderer extends BaseChartRenderer
{
  /**
   * Set once in the constructor; it selects both the ECharts chart type and the report chart
   * style.
   */
  private final boolean bar;

  /**
   * Creates a new instance with the specified configuration.
   *
   * @param componentId the ID of the component to render
   * @param bar         {@code true} to render a bar chart
   * @param properties  the properties to configure the renderer
   */
  public BarLineChartRenderer( @Nonnull GUID componentId, boolean bar,
                               @Nonnull Map<RendererPropertyKey<?>, String> properties )
  {
    super( componentId, properties );
    this.bar = bar;
  }

  @Nonnull
  @Override
  public RenderResult render( @Nonnull DataView dataView, @Nonnull AdHocTheme theme,
                              @Nonnull Consumer<@Nonnull Double> percentageCallback )
  {
    List<String> categories = null;
    List<BarAndLineChartDataset> datasets = new ArrayList<>();
    // The range starts at zero, so min never rises above 0 and max never falls below 0; values
    // 5..20 give 0 and 20, values -3..8 give -3 and 8, and with no data both stay 0.
    double min = 0;
    double max = 0;

    try
    {
      createEngine( dataView, theme );
      // Progress goes to the caller in two steps: 10 once the engine is ready, 70 once the series
      // are built.
      percentageCallback.accept( 10.0 );

      ChartDataBuilder.ChartData chartData = ChartDataBuilder.buildSeries( dataView, groupType, firstGroupData, secondGroupData, dataFields,
                                                          getTemplateDataViewDefaults() );
      percentageCallback.accept( 70.0 );

      // Without chart data, categories stays null and datasets stays empty, yet the options are
      // still built below.
      if( chartData != null )
      {
        categories = chartData.getNames();
        @Nullable
        List<String> legendTitles = chartData.getLabelsOrDefault( " " );
        @Nullable
        List<SummaryOperation> summarizations = chartData.getOperations();

        Double[][] series = chartData.getValues();
        String[][] labels = chartData.getTexts();

        @Nonnull
        List<Color> colors = ChartRendererFactory.getThemeColors( theme );
        CategoryCounter seriesIndexCounter = new CategoryCounter();
        for( int i = 0; i < series.length; i++ )
        {
          // A series without any value gets no dataset and does not touch the range, but i still
          // advances, so titles and colors stay tied to the series position.
          if( !ChartDataBuilder.containsValue( series[i] ) )
            continue;

          // The legend title comes from the explicit labels first, otherwise from the data field,
          // otherwise from the column plus the summary operation at the same index; the one
          // counter is passed to every name lookup in this loop.
          String titleFormula = null;
          if( legendTitles != null )
          {
            titleFormula = legendTitles.get( i );
          }
          else if( summarizations == null )
          {
            titleFormula = ChartDataBuilder.seriesNameForField( dataFields[i], dataView, seriesIndexCounter );
          }
          else
          {
            titleFormula = ChartDataBuilder.seriesNameForColumn( dataFields[i].getColumnKey(), summarizations.get( i ),
                                                                 dataView, seriesIndexCounter );
          }

          // Colors cycle through the theme; with 8 theme colors, i = 8 reuses the first color.
          Color color = colors.get( i % colors.size() );
          datasets.add( new BarAndLineChartDataset( bar, titleFormula, series[i], labels[i], color, theme ) );

          for( Double value : series[i] )
          {
            if( value == null )
              continue;
            min = Math.min( min, value );
            max = Math.max( max, value );
          }
        }
      }
    }
    catch( Exception e )
    {
      // Any exception from the steps above is rethrown unchecked through ErrorCode.
      throw (RuntimeException) ErrorCode.throwAny( e );
    }

    Map<String, Object> options = ChartOptionsBuilder.buildBarOption( theme, title, min, max, categories, datasets );
    // The tooltip shows the HTML-escaped series name, the marker, the escaped category name and
    // the third entry of the value array.
    String postProcessing = "option.tooltip.formatter = function (params) {" +
                            "return echarts.format.encodeHTML(params.seriesName) + '<br>' + params.marker + echarts.format.encodeHTML(params.name) + '<b style=\"margin-left:15px\">' + (params.value?.[2])??'' + '</b>';" +
                            "};";
    // The y-axis label format is taken only from the first data field's value format.
    String formatter = ChartOptionsBuilder.getFormatterFunction( dataFields[0].getValueFormat() );
    if( formatter != null )
      postProcessing += "option.yAxis.axisLabel.formatter = " + formatter + ";";
    // When the data fields use more than one distinct value format, a legend selection script is
    // appended.
    if( Arrays.stream( dataFields ).map( AbstractFormatableColumn::getValueFormat ).distinct().count() > 1 )
      postProcessing += ChartOptionsBuilder.buildLegendSelectScript( dataFields );

    ChartType chartType = bar ? ChartType.bar : ChartType.line;
    return new EChartsRenderer( componentId, chartType, options, postProcessing );
  }

  /**
   * On the report-chart path, bar draws 2D bars; otherwise a line with markers is drawn and its
   * item shape type is set to 2.
   */
  @Override
  void renderSection( @Nonnull Section section, @Nonnull AdHocTheme theme, @Nonnull DataView dataView )
          throws ReportException
  {
    if( bar )
    {
      createChart( BarStyle.BAR2D, section, theme, dataView );
    }
    else
    {
      ( (LinePlot) createChart( LineStyle.LINE_MARKER, section, theme, dataView ).getPlot() ).getItemShape().setShapeType( 2 );
    }
  }

}
