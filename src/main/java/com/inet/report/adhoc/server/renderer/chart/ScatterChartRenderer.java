/*
 * Renders scatter and bubble charts from one X field, one Y field and, for bubbles, a size field.
 * Each field is given as a JSON DataField in the renderer properties. The constructor parses these
 * fields and the optional bubble size factor. render builds the points through buildScatterData or
 * buildBubbleData, which turn every point that has both coordinates into its own single-point
 * dataset and return the Y range in a ScatterResult. render then renames the datasets through an
 * optional legend, appends the tooltip, axis-label and bubble-size scripts, and wraps it all in an
 * EChartsRenderer. renderSection instead builds a report-engine chart whose dataset depends on the
 * grouping type.
 */
package com.inet.report.adhoc.server.renderer.chart;

import com.inet.error.ErrorCode;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.report.Chart2;
import com.inet.report.Field;
import com.inet.report.Fields;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.adhoc.server.api.dataview.DataView;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.report.adhoc.server.api.renderer.DataField;
import com.inet.report.adhoc.server.api.renderer.RenderResult;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.renderer.SummaryOperation;
import com.inet.report.adhoc.server.renderer.RendererHelper;
import com.inet.report.adhoc.server.renderer.chart.model.ScatterAndBubbleChartDataset;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.chart.dataset.XYDataset;
import com.inet.report.chart.dataset.XYForEachRecordDataset;
import com.inet.report.chart.dataset.XYOneGroupDataset;
import com.inet.report.chart.plot.XYPlot;
import com.inet.report.chart.plot.XYStyle;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Renders scatter charts of the ad hoc designer.
 */
public class ScatterChartRenderer extends ChartRenderer
{
  /**
   * Parsed in the constructor. Its value format also decides the X axis label formatter in render
   * and the axis formats in renderSection.
   */
  private DataField xField;

  private DataField yField;

  /**
   * Set only for bubble charts; it stays null for scatter charts.
   */
  private DataField sizeField;

  /**
   * The factor that scales bubble sizes. It stays 0.3 unless the bubble size property holds a
   * number from 0 to 1 inclusive. It affects both the drawn sizes and the widening of the Y range.
   */
  private double sizeCoefficient = 0.3;

  /**
   * Selects bubble or scatter behavior in every step: data building, the size script, the chart
   * type and the report style.
   */
  boolean bubble;

  /**
   * @param componentGuid
   *          the GUID of the component
   * @param bubble
   *          <code>true</code> to create a bubble chart, <code>false</code> to create a scatter chart.
   * @param rendererProperties
   *          the renderer properties.
   */
  public ScatterChartRenderer( @Nonnull GUID componentGuid, boolean bubble,
                               @Nonnull Map<RendererPropertyKey<?>, String> rendererProperties )
  {
    super( componentGuid, rendererProperties );
    this.bubble = bubble;
    Json json = new Json();
    String jxField = rendererProperties.get( ChartRendererFactory.dataXKey );
    String jyField = rendererProperties.get( ChartRendererFactory.dataYKey );
    // Unlike the size factor below, parse failures for the X and Y fields are not caught here.
    xField = json.fromJson( jxField, DataField.class );
    yField = json.fromJson( jyField, DataField.class );
    if( bubble )
    {
      String jsonSizeField = rendererProperties.get( ChartRendererFactory.dataRKey );
      this.sizeField = json.fromJson( jsonSizeField, DataField.class );
      String sizeFactor = rendererProperties.get( ChartRendererFactory.bubbleSizeModifierKey );
      if( sizeFactor != null )
      {
        try
        {
          // A parse failure or an out-of-range factor keeps the default of 0.3. For example, "0.5"
          // is taken, while "1.5" and "-1" are ignored.
          Double size = json.fromJson( sizeFactor, Double.class );
          if( size >= 0 && size <= 1 )
          {
            this.sizeCoefficient = size;
          }
        }
        catch( Throwable t )
        {
          // ignore
        }
      }
    }
  }

  /**
   * Runs the checks of the base renderer and checks the value fields required by the chart type.
   * 
   * @param type
   *          the chart type.
   * @param properties
   *          the properties.
   */
  public static void clearGroupData( @Nonnull ChartType type, @Nonnull Map<RendererPropertyKey<?>, String> properties )
  {
    // Runs the base renderer's checks first, then requires the X and Y value fields. The size
    // field is required only for bubble charts.
    ChartRenderer.clearGroupData( type, properties );
    ChartValidator.validateValueField( ChartRendererFactory.dataXKey, properties );
    ChartValidator.validateValueField( ChartRendererFactory.dataYKey, properties );
    if( ChartType.bubble.equals( type ) )
    {
      ChartValidator.validateValueField( ChartRendererFactory.dataRKey, properties );
    }
  }

  @Nonnull
  @Override
  public RenderResult render( @Nonnull DataView dataView, @Nonnull AdHocTheme theme,
                              @Nonnull Consumer<@Nonnull Double> progress )
  {
    List<ScatterAndBubbleChartDataset> datasets = null;
    double minValue;
    double maxValue;
    ScatterResult scatterResult;
    if( bubble )
    {
      scatterResult = buildBubbleData( dataView, theme, progress );
    }
    else
    {
      scatterResult = buildScatterData( dataView, theme, progress );
    }
    String itemFormatter = "";
    String seriesNameAccessor = "params.seriesName";

    datasets = scatterResult.getDatasets();
    if( datasets != null )
    {
      // The names are collected in dataset order so that the legend keys can be applied by
      // position.
      List<String> names = datasets.stream().map( ds -> ds.getName() ).collect( Collectors.toList() );
      LegendBuilder legend = LegendBuilder.createLabelFormatter( groupType, names );
      if( legend != null )
      {
        // The legend keys replace the dataset names by position. The tooltip then looks up the
        // label it shows in legendLabels, using the new name as the key.
        List<String> legendNames = legend.getKeys();
        for( int i = 0; i < legendNames.size(); i++ )
        {
          String newName = legendNames.get( i );
          ScatterAndBubbleChartDataset originDataset = datasets.get( i );
          originDataset.setName( newName );
        }
        itemFormatter += legend.getFormatterScript();
        seriesNameAccessor = "legendLabels[params.seriesName]";
      }
    }
    // scatter tooltip
    StringBuilder b = new StringBuilder();
    // The tooltip prints elements 2 and 3 of each point's value after the captions X and Y.
    b.append( "option.tooltip.formatter = function (params) {" );
    b.append( "return echarts.format.encodeHTML(" ).append( seriesNameAccessor ).append( ") + '<br>'" );
    b.append( " + '<b style=\"margin-right:5px\">X:</b>' + params.value[2] + '<br>'" );
    b.append( " + '<b style=\"margin-right:5px\">Y:</b>' + params.value[3]" );
    b.append( ";};" );
    itemFormatter += b.toString();

    minValue = scatterResult.getMinValue();
    maxValue = scatterResult.getMaxValue();

    Map<String, Object> options = ChartOptionsBuilder.buildScatterOption( theme, title, minValue, maxValue, datasets );
    // An axis label formatter is appended only when the field's value format maps to a formatter
    // function; the same holds for the Y axis below.
    String pattern = ChartOptionsBuilder.getFormatterFunction( xField.getValueFormat() );
    if( pattern != null )
    {
      itemFormatter += "option.xAxis.axisLabel.formatter = " + pattern + ";";
    }
    pattern = ChartOptionsBuilder.getFormatterFunction( yField.getValueFormat() );
    if( pattern != null )
    {
      itemFormatter += "option.yAxis.axisLabel.formatter = " + pattern + ";";
    }
    if( bubble )
    {
      // For bubbles, each series reads its symbol size from element 4 of each data item.
      itemFormatter += "option.series.forEach(item => {item.symbolSize = function (data) {return data[4];};});";
    }
    ChartType type = bubble ? ChartType.bubble : ChartType.scatter;
    return new EChartsRenderer( componentId, type, options, itemFormatter );
  }

  @Nonnull
  private ScatterResult buildBubbleData( @Nonnull DataView dataView, @Nonnull AdHocTheme theme,
                                         @Nonnull Consumer<@Nonnull Double> progress )
  {
    // The Y range starts at 0 to 0, so it always includes zero. Each bubble can widen it by its
    // scaled size.
    List<ScatterAndBubbleChartDataset> datasets = null;
    double minY = 0;
    double maxY = 0;
    try
    {
      // This order fixes the rows of the chart data's values and texts: row 0 is X, row 1 is Y and
      // row 2 is size.
      DataField[] dataFields = { xField, yField, sizeField };
      createEngine( dataView, theme );
      progress.accept( 10d );
      ChartDataBuilder.ChartData chartData = ChartDataBuilder.buildSeries( dataView, groupType, firstGroupData, secondGroupData,
                                                          dataFields,
                                                          getTemplateDataViewDefaults() );
      progress.accept( 70d );
      if( chartData != null )
      {
        List<String> names = chartData.getNames();
        Double[][] allValues = chartData.getValues();
        Double[] xValues = allValues[0];
        Double[] yValues = allValues[1];
        Double[] rValues = allValues[2];
        String[][] allTexts = chartData.getTexts();
        String[] texts0 = allTexts[0];
        String[] texts1 = allTexts[1];

        int valueCount = xValues.length;

        // Double.MIN_VALUE is the smallest positive double, so the maximum stays positive. If no
        // size is positive, every size becomes 0, and bubbleSize then returns 0.
        double maxBubbleValue = Double.MIN_VALUE;
        for( int i = 0; i < valueCount; i++ )
        {
          Double r = rValues[i];
          if( r != null )
          {
            maxBubbleValue = Math.max( maxBubbleValue, r.doubleValue() );
          }
        }

        List<Color> colors = ChartRendererFactory.getThemeColors( theme );
        datasets = new ArrayList<>( valueCount );
        for( int i = 0; i < valueCount; i++ )
        {

          Double x = xValues[i];
          Double y = yValues[i];

          // Points that lack X or Y are skipped. The index i still selects the color and the name,
          // so colors follow each point's original position.
          if( x == null || y == null )
          {
            continue;
          }

          String text0 = texts0[i];
          String text1 = texts1[i];

          Double sizeValue = rValues[i];
          // Null, zero and negative sizes all become 0, which gives a bubble of size 0.
          double rSize = sizeValue != null && sizeValue > 0 ? sizeValue : 0;
          double rSizeScaled = bubbleSize( rSize, maxBubbleValue, sizeCoefficient );
          // Colors cycle through the theme colors; with three colors, the point at index 4 gets
          // color 1.
          Color c1 = colors.get( i % colors.size() );
          String name = names.get( i );
          // An empty name is replaced by a single space.
          if( name.isEmpty() )
          {
            name = " ";
          }

          // Each point becomes its own dataset, so every bubble carries its own name and color.
          ScatterAndBubbleChartDataset dataset = new ScatterAndBubbleChartDataset( name, c1, new Double[] { x },
                  new Double[] { y }, new String[] { text0 }, new String[] { text1 }, new Double[] { rSizeScaled },
                  theme );
          datasets.add( dataset );

          // Example: y = 10 with size 5 and coefficient 0.3 gives a margin of 1.5, so the range
          // grows to at least 8.5 to 11.5.
          double rValueScaled = product( rSize, sizeCoefficient );
          minY = Math.min( minY, y - rValueScaled );
          maxY = Math.max( maxY, y + rValueScaled );
        }
      }
    }
    catch( Exception e )
    {
      throw ErrorCode.throwAny( e );
    }
    
    return new ScatterResult( datasets, minY, maxY );
  }

  /**
   * Multiplies the given values.
   * @param value the value 1.
   * @param coefficient the value 2.
   * @return the product of the two values.
   */
  public static double product( double value, double coefficient )
  {
    return value * coefficient;
  }

  /**
   * Scales a bubble value relative to the maximum bubble value so that the largest bubble gets the size coefficient
   * times 260, rounded to the nearest integer.
   * 
   * @param value
   *          the value of the current bubble
   * @param maxBubbleValue
   *          the maximum value of all bubbles
   * @param sizeCoefficient
   *          the size coefficient of the current bubbles.
   * @return the scaled value.
   */
  public static double bubbleSize( double value, double maxBubbleValue, double sizeCoefficient )
  {
    // Example: a coefficient of 0.3 gives a largest size of 78. A value of 50 with a maximum of
    // 100 scales to 39, the maximum itself to 78, and 0 to 0.
    double maxSize = sizeCoefficient * 260d;
    double scaled = ( value / maxBubbleValue ) * maxSize;
    return Math.round( scaled );
  }

  @Nonnull
  private ScatterResult buildScatterData( @Nonnull DataView dataView, @Nonnull AdHocTheme theme,
                                          @Nonnull Consumer<@Nonnull Double> progress )
  {
    List<ScatterAndBubbleChartDataset> datasets = null;
    // Both bounds start at 0, so the range always includes zero. Only the Y values are scanned.
    double min0 = 0;
    double max = 0;
    try
    {
      DataField[] dataFields = { xField, yField };
      createEngine( dataView, theme );
      progress.accept( 10d );
      ChartDataBuilder.ChartData chartData = ChartDataBuilder.buildSeries( dataView, groupType, firstGroupData, secondGroupData,
                                                          dataFields, getTemplateDataViewDefaults() );
      progress.accept( 70d );
      if( chartData != null )
      {
        List<String> names = chartData.getNames();
        Double[][] allValues = chartData.getValues();
        Double[] xValues = allValues[0];
        Double[] yValues = allValues[1];
        String[][] allTexts = chartData.getTexts();
        String[] texts0 = allTexts[0];
        String[] texts1 = allTexts[1];
        List<Color> colors = ChartRendererFactory.getThemeColors( theme );

        int valueCount = xValues.length;
        datasets = new ArrayList<>( valueCount );
        for( int i = 0; i < valueCount; i++ )
        {
          Double x = xValues[i];
          Double y = yValues[i];

          if( x == null || y == null )
          {
            continue;
          }

          String text0 = texts0[i];
          String text1 = texts1[i];

          Color c1 = colors.get( i % colors.size() );
          String name = names.get( i );
          if( name.isEmpty() )
          {
            name = " ";
          }
          // Scatter datasets get no sizes, so null is passed for the size array.
          ScatterAndBubbleChartDataset dataset = new ScatterAndBubbleChartDataset( name, c1, new Double[] { x },
                  new Double[] { y }, new String[] { text0 }, new String[] { text1 }, null, theme );
          datasets.add( dataset );
          min0 = Math.min( min0, y );
          max = Math.max( max, y );
        }
      }
    }
    catch( Exception e )
    {
      throw ErrorCode.throwAny( e );
    }
    return new ScatterResult( datasets, min0, max );
  }

  /**
   * Carries the datasets and the Y range from a build method back to render. The datasets are null
   * when no chart data was built.
   */
  private static class ScatterResult
  {

    @Nullable
    private List<@Nonnull ScatterAndBubbleChartDataset> datasets;

    private double minValue;

    private double maxValue;

    public ScatterResult( @Nullable List<@Nonnull ScatterAndBubbleChartDataset> datasets, double minValue,
                          double maxValue )
    {
      super();
      this.datasets = datasets;
      this.minValue = minValue;
      this.maxValue = maxValue;
    }

    @Nullable
    public List<@Nonnull ScatterAndBubbleChartDataset> getDatasets()
    {
      return datasets;
    }

    public double getMinValue()
    {
      return minValue;
    }

    public double getMaxValue()
    {
      return maxValue;
    }

  }

  @Override
  void renderSection( @Nonnull Section section, @Nonnull AdHocTheme theme, @Nonnull DataView dataView )
                                                                                                       throws ReportException
  {
    // The chart spans the full section width at half that height; for example, a width of 8000
    // gives a height of 4000.
    int width = section.getWidth();
    Chart2 chart = section.addChart2( bubble ? XYStyle.BUBBLE : XYStyle.SCATTER, 0, 0, width, width / 2 );
    Fields fields = chart.getEngine().getFields();
    XYDataset dataset;
    boolean forEachRecordType = false;
    switch( groupType )
    {
      // With oneGroup, the category field becomes the category group of the XY dataset.
      case oneGroup:
        XYOneGroupDataset oneGroupDataset = new XYOneGroupDataset( chart );
        Field labelField = RendererHelper.findFieldByColumn( fields, firstGroupData, ChartRendererFactory.categoryKey );
        oneGroupDataset.setCategoryGroup( labelField );
        dataset = oneGroupDataset;
        break;
      // With forEachRecord, the category field is optional. When it is set, it supplies the point
      // labels and the sort order.
      case forEachRecord:
        forEachRecordType = true;
        XYForEachRecordDataset idDataset = new XYForEachRecordDataset( chart );
        if( firstGroupData != null )
        {
          labelField = RendererHelper.findFieldByColumn( fields, firstGroupData, ChartRendererFactory.categoryKey );
          idDataset.setLabelField( labelField );

          // If the template defaults name a separate sort column for the category, that column is
          // used for sorting instead of the label field.
          TemplateDataViewDefaults templateDataViewDefaults = getTemplateDataViewDefaults();
          if( templateDataViewDefaults != null )
          {
            String sortColKey = templateDataViewDefaults.getSortField( firstGroupData.getColumnKey() );
            if( sortColKey != null )
            {
              labelField = RendererHelper.findFieldByName( fields, sortColKey, ChartRendererFactory.categoryKey );
            }
          }

          fields.addSortField( labelField, firstGroupData.getSortOrderCC() );
        }
        dataset = idDataset;
        break;

      default:
        // Any other grouping type is rejected with a ReportException.
        throw new ReportException( "Unsupported grouping type: " + groupType.name(), 0 );
    }

    XYPlot plot = (XYPlot)chart.getPlot();
    plot.getItemShape().setShapeType( 2 );
    plot.setDataset( dataset );
    if( bubble )
    {
      plot.setSizeCoefficient( sizeCoefficient );
    }

    // In forEachRecord mode, the summary operation is derived from the field that was found.
    // Otherwise the operation stored in the DataField is used. A second field is looked up by name
    // only when the operation names one.
    Field xDataField = RendererHelper.findFieldByColumn( fields, xField, ChartRendererFactory.dataXKey );
    SummaryOperation xSumOp = forEachRecordType ? ChartDataBuilder.createSummaryOperation( xDataField )
                                                : xField.getSummaryOperation();
    Field xDataField2 = xSumOp.getField2nd() == null ? null
                                                     : RendererHelper.findFieldByName( fields, xSumOp.getField2nd(),
                                                                                         ChartRendererFactory.dataXKey );
    ( (XYForEachRecordDataset)dataset ).setXField( xSumOp.getSumOp(), xDataField, xDataField2, xSumOp.getSumNth() );

    Field yDataField = RendererHelper.findFieldByColumn( fields, yField, ChartRendererFactory.dataYKey );
    SummaryOperation ySumOp = forEachRecordType ? ChartDataBuilder.createSummaryOperation( yDataField )
                                                : yField.getSummaryOperation();
    Field yDataField2 = ySumOp.getField2nd() == null ? null
                                                     : RendererHelper.findFieldByName( fields, ySumOp.getField2nd(),
                                                                                         ChartRendererFactory.dataYKey );
    ( (XYForEachRecordDataset)dataset ).setYField( ySumOp.getSumOp(), yDataField, yDataField2, ySumOp.getSumNth() );

    // The size field is set only for bubble charts, using the same lookup steps as X and Y.
    if( bubble )
    {
      Field rDataField = RendererHelper.findFieldByColumn( fields, sizeField, ChartRendererFactory.dataRKey );
      SummaryOperation rSumOp = forEachRecordType ? ChartDataBuilder.createSummaryOperation( rDataField )
                                                  : sizeField.getSummaryOperation();
      Field rDataField2 = rSumOp.getField2nd() == null ? null
                                                       : RendererHelper.findFieldByName( fields, rSumOp.getField2nd(),
                                                                                           ChartRendererFactory.dataRKey );
      ( (XYForEachRecordDataset)dataset ).setSizeField( rSumOp.getSumOp(), rDataField, rDataField2, rSumOp.getSumNth() );
    }
    // The axis formats come from the X and Y value formats, the same formats that set the ECharts
    // axis formatters in render.
    applyAxisFormats( chart, xField.getValueFormat(), yField.getValueFormat(), theme );
  }

}
