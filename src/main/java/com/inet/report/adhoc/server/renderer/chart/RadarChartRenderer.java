/*
 * Renders a radar chart as an ECharts option map plus a JavaScript snippet that installs a tooltip
 * formatter. render builds the series through ChartDataBuilder and drops series that have no
 * value. It then reverses the order of the indicator labels and of every kept series in step, and
 * derives the series names. Finally it scans the values for the radial range and hands everything
 * to ChartOptionsBuilder and EChartsRenderer. The filled flag read in the constructor goes into
 * the RadarChartDataset. renderSection takes the report-engine path instead and draws a
 * polar-style chart into a section.
 */
package com.inet.report.adhoc.server.renderer.chart;

import com.inet.error.ErrorCode;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.adhoc.server.api.dataview.DataView;
import com.inet.report.adhoc.server.api.renderer.DataField;
import com.inet.report.adhoc.server.api.renderer.RenderResult;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.renderer.SummaryOperation;
import com.inet.report.adhoc.server.renderer.chart.model.RadarChartDataset;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.chart.plot.PolarStyle;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * Renders the radar chart of the ad hoc designer.
 */
public class RadarChartRenderer extends BaseChartRenderer
{
  /**
   * Whether the radar areas are filled. It is read once from the radar fill property; anything
   * other than "true" (in any case), including a missing value, gives false.
   */
  private boolean filled;

  /**
   * Creates a new {@link RadarChartRenderer}.
   */
  public RadarChartRenderer( @Nonnull GUID componentGuid, @Nonnull Map<RendererPropertyKey<?>, String> rendererProperties )
  {
    super( componentGuid, rendererProperties );
    this.filled = Boolean.valueOf( rendererProperties.get( ChartRendererFactory.radarFillKey ) );
  }

  @Nonnull
  @Override
  public RenderResult render( @Nonnull DataView dataView, @Nonnull AdHocTheme theme,
                              @Nonnull Consumer<@Nonnull Double> progress )
  {
    // These stay null when no chart data is built. The options builder then receives no indicators
    // and no dataset.
    List<String> degreeLabels = null;
    // The range starts at 0 to 1 and can only widen, so it always covers 0 and 1. Values 0.2 and
    // 0.4 keep it at 0 to 1; values -3 and 5 widen it to -3 to 5.
    double minValue = 0;
    double maxValue = 1;
    RadarChartDataset dataset = null;
    String itemFormatter = null;
    try
    {
      // createEngine runs before the data is built. Progress is reported as 10 before buildSeries
      // and 70 after it.
      createEngine( dataView, theme );
      progress.accept( 10d );
      ChartDataBuilder.ChartData chartData = ChartDataBuilder.buildSeries( dataView, groupType, firstGroupData, secondGroupData,
                                                          dataFields, getTemplateDataViewDefaults() );
      progress.accept( 70d );
      if( chartData != null )
      {
        degreeLabels = chartData.getNames();
        // The indicator labels are reversed here, and each kept series is reversed the same way
        // below. This keeps value index i belonging to indicator i.
        Collections.reverse( degreeLabels );

        List<Double[]> values = new ArrayList<>();
        List<String[]> texts = new ArrayList<>();

        Double[][] allValues = chartData.getValues();
        String[][] allTexts = chartData.getTexts();
        List<Integer> keptSeries = new ArrayList<>();

        for( int i = 0; i < allValues.length; i++ )
        {
          // Series without any value are skipped. The indexes of the kept series are recorded in
          // keptSeries so that names can be matched to them later.
          if( !ChartDataBuilder.containsValue( allValues[i] ) )
          {
            continue;
          }
          keptSeries.add( i );
          // Arrays.asList returns a view backed by the array, so this reversal changes
          // allValues[i] itself before the values are copied out.
          List<Double> l1 = Arrays.asList( allValues[i] );
          Collections.reverse( l1 );
          Double[] reversedDoubles = l1.toArray( new Double[l1.size()] );
          values.add( reversedDoubles );
          List<String> l2 = Arrays.asList( allTexts[i] );
          Collections.reverse( l2 );
          String[] reversedStrings = l2.toArray( new String[l2.size()] );
          texts.add( reversedStrings );
        }

        if( !values.isEmpty() )
        {

          List<String> labels = chartData.getLabelsOrDefault( " " );
          // When the chart data carries no labels, the series names are derived from the value
          // fields.
          if( labels == null )
          {
            labels = new ArrayList<>();
            List<SummaryOperation> operations = chartData.getOperations();
            CategoryCounter counter = new CategoryCounter();
            // One label per value field, with operations indexed in parallel to dataFields; the
            // counter makes repeated field and operation pairs distinct.
            for( int i = 0; i < dataFields.length; i++ )
            {
              DataField field = dataFields[i];
              if( operations == null )
              {
                labels.add( ChartDataBuilder.seriesNameForField( field, dataView, counter ) );
              }
              else
              {
                labels.add( ChartDataBuilder.seriesNameForColumn( field.getColumnKey(), operations.get( i ), dataView,
                                                                  counter ) );
              }
            }
          }
          // Keep only the names of the series that were not dropped, so names line up with values.
          List<String> keptLabels = new ArrayList<>();
          // Example: with labels A, B, C and series 1 dropped, keptSeries is [0, 2] and the names
          // become A and C. An index past the end of the label list adds no name.
          for( int k : keptSeries )
          {
            if( k < labels.size() )
            {
              keptLabels.add( labels.get( k ) );
            }
          }
          labels = keptLabels;
          // The range scan ignores null values.
          for( int j = 0; j < values.size(); j++ )
          {
            Double[] series = values.get( j );
            for( Double value : series )
            {
              if( value != null )
              {
                minValue = Math.min( minValue, value.doubleValue() );
                maxValue = Math.max( maxValue, value.doubleValue() );
              }
            }
          }
          List<Color> colors = ChartRendererFactory.getThemeColors( theme );
          dataset = new RadarChartDataset( labels, values, texts, colors, filled );
          // The tooltip formatter receives the reversed labels, which matches the order of the
          // values within each series.
          itemFormatter = buildTooltipFormatter( degreeLabels );
        }
      }
    }
    catch( Exception e )
    {
      // Any failure while building the data is rethrown through ErrorCode.throwAny, so render
      // declares no checked exception.
      throw ErrorCode.throwAny( e );
    }
    // This also runs when no data was built; the builder then gets null labels, a null dataset and
    // the default range 0 to 1.
    Map<String, Object> options = ChartOptionsBuilder.buildRadarOption( theme, title, degreeLabels, minValue, maxValue, dataset );
    String formatter = "";
    if( !StringFunctions.isEmpty( itemFormatter ) )
    {
      formatter += itemFormatter;
    }

    return new EChartsRenderer( componentId, ChartType.radar, options, formatter );
  }

  /**
   * Builds the JavaScript tooltip formatter of the radar chart.
   * @param degrees the degree labels
   * @return a JavaScript tooltip item formatter for the tooltip.
   */
  @Nonnull
  static String buildTooltipFormatter( @Nonnull List<@Nonnull String> degrees )
  {
    // The generated function reads params.data.formattedValue by index and looks up each indicator
    // name at the same index in the embedded radarIndicators array. The array order must therefore
    // match the value order.
    int degreeCount = degrees.size();
    StringBuilder sb = new StringBuilder();
    sb.append( "option.tooltip.formatter = function (params) {" );
    sb.append( "var values = params.data.value;" );
    sb.append( "var formattedValues = params.data.formattedValue;" );
    sb.append( "var radarIndicators = [" );
    for( int i = 0; i < degreeCount; i++ )
    {
      String degree = degrees.get( i );
      if( i > 0 )
      {
        sb.append( ',' );
      }
      // escape the label for use as HTML text inside a JavaScript string literal
      String html = String.valueOf( degree ).replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" ).replace( "'", "&#39;" );
      // After the HTML escaping above no double quote remains. This step escapes backslashes and
      // line breaks so the label stays a valid double-quoted JavaScript string literal.
      String escaped = html.replace( "\\", "\\\\" ).replace( "\"", "\\\"" ).replace( "\n", "\\n" ).replace( "\r", "\\r" );
      sb.append( '"' ).append( escaped ).append( '"' );
    }
    sb.append( "];" );
    // With more than five indicators, each table row holds several indicators side by side: two
    // per row for up to ten indicators, three per row above ten. For example, 7 indicators give
    // rows of 2, 2, 2 and 1, and 12 indicators give four rows of 3.
    if( degreeCount > 5 )
    {
      int deg = degreeCount > 10 ? 3 : 2;
      sb.append( "return echarts.format.encodeHTML(params.name) + '<br><table style=\"border: none\">' + values.map((value, index) => {" );
      sb.append( "var s = ''; " );
      // A row is opened at index 0 and a new one at every multiple of deg. The last index closes
      // the final row.
      sb.append( "if(index === 0) { s = '<tr>'; } else if(index % " ).append( deg ).append( " === 0) { s += '</tr><tr>' }; " );
      sb.append( "s += '<td><font style=\"color:' + params.color + ';margin-left: 5px;\">&#8226;</font></td>" );
      sb.append( "<td><span style=\"margin-left: 5px;\">' + radarIndicators[index] + '</span></td>" );
      sb.append( "<td><b style=\"margin-left:15px;margin-right:15px\">' + formattedValues[index] + '</b></td>';" );
      sb.append( "if(index === values.length - 1) { s += '</tr>' };" );
      sb.append( "return s;" );
      sb.append( "}).join('');};" );
    }
    else
    {
      // With five or fewer indicators, each indicator gets its own table row.
      sb.append( "return echarts.format.encodeHTML(params.name) + '<br><table style=\"border: none\">' + values.map((value, index) => {" );
      sb.append( "return '<tr><td><font style=\"color:' + params.color + ';margin-left: 5px;\">&#8226;</font></td>" );
      sb.append( "<td><span style=\"margin-left: 5px;\">' + radarIndicators[index] + '</span></td>" );
      sb.append( "<td><b style=\"margin-left:15px;margin-right:15px\">' + formattedValues[index] + '</b></td></tr>'" );
      sb.append( "}).join('');};" );
    }
    return sb.toString();
  }

  @Override
  void renderSection( @Nonnull Section section, @Nonnull AdHocTheme theme, @Nonnull DataView dataView ) throws ReportException
  {
    // On the report-engine path, the polar style is passed to the shared createChart.
    createChart( PolarStyle.POLAR, section, theme, dataView );
  }
}
