/*
 * Turns a chart component's stored settings into a chart renderer and builds the settings dialogs
 * used to edit those settings. Settings move between two forms: the UI model, a map of plain
 * strings in which the "columns" entry is a JSON map of column selections, and the server model, a
 * map keyed by RendererPropertyKey whose values are JSON strings. validate checks the chart type
 * before createInstanceFrom relies on it, and the two convert methods are inverses that must stay
 * in step when a key is added. Theme colors and title styling are read from an AdHocTheme, and
 * getPreviewData uses them to emit a sample ECharts bar chart as HTML and script.
 */
package com.inet.report.adhoc.server.renderer.chart;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.field.SelectOption;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.StringFunctions;
import com.inet.report.adhoc.server.api.common.ValidationException;
import com.inet.report.adhoc.server.api.dataview.PersistenceTemplateDataViewDefaults;
import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn.ValueFormat;
import com.inet.report.adhoc.server.api.renderer.AdHocDefinition;
import com.inet.report.adhoc.server.api.renderer.AdHocRenderer;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.server.api.renderer.DataField;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.PreviewData;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.theming.ThemePropertyKey;
import com.inet.report.adhoc.server.renderer.RendererHelper;
import com.inet.report.adhoc.server.renderer.chart.model.BarAndLineChartDataset;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.adhoc.server.theming.ThemeManager;
import com.inet.report.adhoc.webgui.controls.BooleanControl;
import com.inet.report.adhoc.webgui.controls.ColorControl;
import com.inet.report.adhoc.webgui.controls.ColorSchemeControl;
import com.inet.report.adhoc.webgui.controls.ColumnsControl;
import com.inet.report.adhoc.webgui.controls.ColumnsSection;
import com.inet.report.adhoc.webgui.controls.ComponentComplexity;
import com.inet.report.adhoc.webgui.controls.ComponentSettings;
import com.inet.report.adhoc.webgui.controls.ConditionalLocalizedKey.ConditionOperator;
import com.inet.report.adhoc.webgui.controls.DataFilterControl;
import com.inet.report.adhoc.webgui.controls.DataSelectControl;
import com.inet.report.adhoc.webgui.controls.GroupControl;
import com.inet.report.adhoc.webgui.controls.ImageSelectControl;
import com.inet.report.adhoc.webgui.controls.SelectControl;
import com.inet.report.adhoc.webgui.controls.SliderControl;
import com.inet.report.adhoc.webgui.controls.TextControl;
import com.inet.report.adhoc.webgui.handler.data.ColumnSelectOption;
import com.inet.shared.utils.MemoryStream;

import java.awt.Color;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The main class to create charts with echarts
 */
public class ChartRendererFactory extends AdHocRendererFactory<AdHocRenderer>
{

  /**
   * Theme key for the colors used in charts
   *
   * @see #getThemeColors(AdHocTheme)
   */
  @Nonnull
  public static final ThemePropertyKey<String[]> chartColors =
          new ThemePropertyKey<>( "chart.colors", String[].class, //
                                  new String[]{ "#ff595e", "#1982C4", "#8AC926", "#6A4C93", "#FF924C", //
                                                "#36949D", "#FFCA3A", "#4267AC", "#C5CA30", "#686ac4"} );

  /**
   * Default palette, decoded from the hex strings of chartColors once when the class loads and
   * wrapped as unmodifiable, so the list handed out by getThemeColors cannot be altered by a
   * caller.
   */
  @Nonnull
  private static final List<@Nonnull Color> defaultChartColors = Collections
      .unmodifiableList( (Arrays.stream( chartColors.getDefaultValue() ).map( i -> Color.decode( i ) ).collect( Collectors.toList() )) );

  /**
   * Decodes the theme's chart palette into AWT colors, keeping the theme's order. An empty theme
   * array or any entry that fails to decode makes the method return the whole default palette
   * instead of a partial list.
   */
  @Nonnull
  public static List<@Nonnull Color> getThemeColors( @Nonnull AdHocTheme theme )
  {
    // Color.decode throws NumberFormatException for an entry it cannot parse; catching Throwable
    // here also covers any failure while reading the theme value, and either way no exception
    // reaches the caller.
    try
    {
      // Each string is decoded with Color.decode, so an entry such as "#1982C4" becomes the color
      // with red 0x19, green 0x82 and blue 0xC4.
      List<@Nonnull Color> colors = Arrays.stream( theme.getStringArrayOrDefault( chartColors ) ).map( i -> Color.decode( i ) ).collect( Collectors.toList() );
      // An empty theme array falls back to the built-in palette, so callers can take colors by index.
      return colors.isEmpty() ? defaultChartColors : colors;
    }
    catch( Throwable t )
    {
      // A single bad entry discards the whole theme palette, so the caller never gets a mix of
      // theme and default colors.
      return defaultChartColors;
    }
  }

  /**
   * The type of the chart
   *
   * @see ChartType
   */
  @Nonnull
  public static final RendererPropertyKey<ChartType> chartTypeKey = new RendererPropertyKey<>( "chart.type", ChartType.class );

  /**
   * The {@link GroupingType type of grouping}
   */
  @Nonnull
  public static final RendererPropertyKey<GroupingType> groupingKey = new RendererPropertyKey<>( "chart.grouping", GroupingType.class );

  /**
   * The category of the chart
   */
  @Nonnull
  public static final RendererPropertyKey<GroupData> categoryKey = new RendererPropertyKey<>( "chart.category", GroupData.class );

  /**
   * Second category for example in stack charts
   */
  @Nonnull
  public static final RendererPropertyKey<GroupData> secondCategoryKey = new RendererPropertyKey<>( "chart.secondcategory", GroupData.class );

  /**
   * The data fields of the series
   */
  @Nonnull
  public static final RendererPropertyKey<DataField[]> dataFieldsKey = new RendererPropertyKey<>( "chart.datafields", DataField[].class );

  /**
   * Data for the X values of scatter and bubble chart
   */
  @Nonnull
  public static final RendererPropertyKey<DataField> dataXKey = new RendererPropertyKey<>( "chart.data.x", DataField.class );

  /**
   * Data for the Y values of scatter and bubble chart
   */
  @Nonnull
  public static final RendererPropertyKey<DataField> dataYKey = new RendererPropertyKey<>( "chart.data.y", DataField.class );

  /**
   * Data for the third value of bubble chart
   */
  @Nonnull
  public static final RendererPropertyKey<DataField> dataRKey = new RendererPropertyKey<>( "chart.data.r", DataField.class );

  /**
   * Chart title
   */
  @Nonnull
  public static final RendererPropertyKey<String> titleKey = new RendererPropertyKey<>( "chart.title", String.class );

  /**
   * Fill in radar chart
   */
  @Nonnull
  public static final RendererPropertyKey<Boolean> radarFillKey = new RendererPropertyKey<>( "chart.radar.fill", Boolean.class );

  /**
   * Modifier value to manipulate bubble size
   */
  @Nonnull
  public static final RendererPropertyKey<Double> bubbleSizeModifierKey = new RendererPropertyKey<>( "chart.bubble.sizemodifier", Double.class );

  /**
   * Title font size (in twips)
   */
  @Nonnull
  public static final ThemePropertyKey<Integer> titleFontSizeKey =
          new ThemePropertyKey<>( "chart.title.font.size", Integer.class, 360 );

  /**
   * Title font color
   */
  @Nonnull
  public static final ThemePropertyKey<Integer> titleFontColorKey =
          new ThemePropertyKey<>( "chart.title.font.color", Integer.class, AdHocTheme.DEFAULT_FONT_COLOR.getDefaultValue() );

  /**
   * Title font style "Bold"
   */
  @Nonnull
  public static final ThemePropertyKey<Boolean> titleFontBoldKey =
          new ThemePropertyKey<>( "chart.title.font.style.bold", Boolean.class, true );

  /**
   * Title font style "Italic"
   */
  @Nonnull
  public static final ThemePropertyKey<Boolean> titleFontItalicKey = new ThemePropertyKey<>( "chart.title.font.style.italic", Boolean.class, false );

  /**
   * Title font style "Underline"
   */
  @Nonnull
  public static final ThemePropertyKey<Boolean> titleFontUnderlineKey = new ThemePropertyKey<>( "chart.title.font.style.underline", Boolean.class, false );


  /**
   * Create a new instance
   */
  public ChartRendererFactory()
  {
    // The name "chart" passed to the base class is the same string used to name every
    // ComponentSettings this factory builds.
    super( "chart" );
  }

  /**
   * Rejects a definition whose chart type is missing or not a ChartType constant, then runs the
   * base checks, then passes the property map to the clearGroupData of the renderer class that
   * createInstanceFrom builds for that type.
   */
  @Override
  public void validate( @Nonnull AdHocDefinition definition ) throws ValidationException
  {
    // The same map instance is handed to clearGroupData below, so whatever that call changes in it
    // is seen through this definition.
    Map<RendererPropertyKey<?>, String> properties = definition.getProperties();

    // The value is the raw stored string, such as "bar", and must match an enum constant name
    // exactly, because valueOf is case-sensitive.
    String chartTypeString = properties.get( chartTypeKey );
    // A missing type is reported against the chart type property name with the "err.noChartType"
    // message, before any other check runs.
    if( chartTypeString == null )
    {
      throw new ValidationException( chartTypeKey.getName(), RendererHelper.messages.getMsg( "err.noChartType" ) );
    }

    // Declared outside the try so that the parsed type is still in scope for the switch below.
    ChartType type;
    try
    {
      // Enum.valueOf throws IllegalArgumentException for a name that is not a constant, for
      // example "Bar" or "area".
      type = ChartType.valueOf( chartTypeString );
    }
    catch( IllegalArgumentException e )
    {
      // The parse failure becomes a ValidationException with the "err.invalidData" message, so
      // callers see the same exception type for both bad type cases.
      throw new ValidationException( chartTypeKey.getName(), RendererHelper.messages.getMsg( "err.invalidData" ) );
    }

    // The base checks run only after the type is known to be valid, so a bad type is always the
    // error that gets reported first.
    super.validate( definition );

    // Types that share a renderer class share a branch: bar with line, pie with doughnut and
    // scatter with bubble, matching the constructors chosen in createInstanceFrom.
    switch( type )
    {
      case bar:
      case line:
        BarLineChartRenderer.clearGroupData( type, properties );
        break;
      case pie:
      case doughnut:
        PieAndDoughnutChartRenderer.clearGroupData( type, properties );
        break;
      case scatter:
      case bubble:
        ScatterChartRenderer.clearGroupData( type, properties );
        break;
      case radar:
        RadarChartRenderer.clearGroupData( type, properties );
        break;
      // Any ChartType constant not listed above passes validation with no type-specific step.
      default:
        //no specific validation necessary
    }

  }

  /**
   * Builds the renderer for the definition's chart type, passing the component id and the server
   * property map. Several types share one renderer class and differ only by the boolean argument,
   * which is true for bar, doughnut and bubble and false for line, pie and scatter.
   */
  @Override
  public @Nonnull AdHocRenderer createInstanceFrom( @Nonnull AdHocDefinition definition )
  {
    GUID guid = definition.getComponentId();
    Map<RendererPropertyKey<?>, String> properties = definition.getProperties();
    // Enum.valueOf throws on a missing or unknown name, so this method depends on validate having
    // accepted the same definition first.
    ChartType type = ChartType.valueOf( properties.get( chartTypeKey ) );
    switch( type )
    {
      case bar:
        return new BarLineChartRenderer( guid, true, properties );
      case line:
        return new BarLineChartRenderer( guid, false, properties );
      case pie:
        return new PieAndDoughnutChartRenderer( guid, false, properties );
      case doughnut:
        return new PieAndDoughnutChartRenderer( guid, true, properties );
      case scatter:
        return new ScatterChartRenderer( guid, false, properties );
      case bubble:
        return new ScatterChartRenderer( guid, true, properties );
      case radar:
        return new RadarChartRenderer( guid, properties );
    }
    // The compiler does not treat a switch statement over an enum as exhaustive, so this throw
    // gives the method a result on every path; it is reached only for a ChartType constant with no
    // case above.
    throw new IllegalArgumentException( type.name() );
  }

  /**
   * Builds the editing dialog for a chart component. For each chart type it adds a grouping
   * dropdown plus one column layout per grouping, and each layout is visible only when both the
   * selected chart type and the selected grouping match it, so at most one layout shows at a time.
   */
  @Override
  public @Nonnull ComponentSettings getComponentSettings( @Nonnull ComponentComplexity complexity )
  {
    ComponentSettings settings = new ComponentSettings( "chart" );
    // Asks for the chart to be rendered again when the theme changes; the chart colors and title
    // styling are read from the theme.
    settings.setThemeChangeRequiredRendering( true );

    GroupControl chartTypeGroup = settings.addGroup( "group.charttype" );
    final ImageSelectControl chartTypeSelect = new ImageSelectControl( chartTypeKey.getName() );
    // One image option per ChartType constant, keyed by the constant name and labelled by the
    // localized message for that name, so a new constant shows up here without further code but
    // still needs a case in createInstanceFrom and its own layouts below.
    for( final ChartType chartType : ChartType.values() )
    {
      String typeName = chartType.name();
      LocalizedKey key = new LocalizedKey( typeName, RendererHelper.messages.getMsg( typeName ) );
      chartTypeSelect.addOption( key );
    }
    chartTypeGroup.add( chartTypeSelect );

    GroupControl dataGroup = settings.addGroup( "group.source" );
    final DataSelectControl dataSourceControl = new DataSelectControl();
    dataGroup.add( dataSourceControl );
    // The data source picker appears only once a chart type is chosen; an empty select value means
    // nothing is selected yet.
    dataGroup.visibleWhen( chartTypeSelect, ConditionOperator.NE, "" );

    GroupControl columnGroup = settings.addGroup( "group.column" );
    // Each chart type gets its own grouping dropdown with the groupings
    // GroupingType.getGroupingTypes returns for it, but every dropdown writes the same groupingKey
    // property, so only the visible one affects the stored value.
    final SelectControl barGrouping = createGroupingControl( GroupingType.getGroupingTypes( ChartType.bar ) );
    barGrouping.visibleWhen( chartTypeSelect, ConditionOperator.EQ, ChartType.bar );
    columnGroup.add( barGrouping );
    // For one group: a single category column with sorting, value formats and time periods, plus
    // up to 100 series columns that can be summarized.
    ColumnsSection category =
            createCategorySection( 1, ColumnsSection.ColumnOption.Sorting, ColumnsSection.ColumnOption.Value_Formats, ColumnsSection.ColumnOption.Time_Periods );
    ColumnsSection series1 = createSeriesSection( 100 );
    ColumnsControl barOneGroup = new ColumnsControl( "preview-chart-bar", category, series1 );
    barOneGroup.visibleWhen( chartTypeSelect, ConditionOperator.EQ, ChartType.bar ) //
               .and( barGrouping, ConditionOperator.EQ, GroupingType.oneGroup );
    columnGroup.add( barOneGroup );

    // For two groups the category section accepts two columns and the series section only one;
    // convertCategoryUiToServer stores the second category column under secondCategoryKey.
    ColumnsSection barTwoCategory =
            createCategorySection( 2, ColumnsSection.ColumnOption.Sorting, ColumnsSection.ColumnOption.Value_Formats, ColumnsSection.ColumnOption.Time_Periods );
    ColumnsSection barSeries2 = createSeriesSection( 1 );
    ColumnsControl barTwoGroups = new ColumnsControl( "preview-chart-bar", barTwoCategory, barSeries2 );
    barTwoGroups.visibleWhen( chartTypeSelect, ConditionOperator.EQ, ChartType.bar ) //
                .and( barGrouping, ConditionOperator.EQ, GroupingType.twoGroups );
    columnGroup.add( barTwoGroups );

    // For each record the category offers no time periods and the series section has no
    // Number_Summary option, since each record's values are shown as they are rather than
    // aggregated.
    ColumnsSection barThreeCategory = createCategorySection( 1, ColumnsSection.ColumnOption.Sorting, ColumnsSection.ColumnOption.Value_Formats );
    ColumnsSection barSeries3 = createValueSeriesSection( 100 );
    ColumnsControl barForEachRecord = new ColumnsControl( "preview-chart-bar", barThreeCategory, barSeries3 );
    barForEachRecord.visibleWhen( chartTypeSelect, ConditionOperator.EQ, ChartType.bar ) //
                    .and( barGrouping, ConditionOperator.EQ, GroupingType.forEachRecord );
    columnGroup.add( barForEachRecord );

    // Line charts repeat the bar layouts exactly and differ only in the preview id and in the
    // chart type that makes them visible.
    final SelectControl lineGrouping = createGroupingControl( GroupingType.getGroupingTypes( ChartType.line ) );
    lineGrouping.visibleWhen( chartTypeSelect, ConditionOperator.EQ, ChartType.line );
    columnGroup.add( lineGrouping );
    ColumnsSection lineCategory =
            createCategorySection( 1, ColumnsSection.ColumnOption.Sorting, ColumnsSection.ColumnOption.Value_Formats, ColumnsSection.ColumnOption.Time_Periods );
    ColumnsSection lineSeries1 = createSeriesSection( 100 );
    ColumnsControl lineOneGroup = new ColumnsControl( "preview-chart-line", lineCategory, lineSeries1 );
    lineOneGroup.visibleWhen( chartTypeSelect, ConditionOperator.EQ, ChartType.line ) //
                .and( lineGrouping, ConditionOperator.EQ, GroupingType.oneGroup );
    columnGroup.add( lineOneGroup );

    ColumnsSection lineTwoCategory =
            createCategorySection( 2, ColumnsSection.ColumnOption.Sorting, ColumnsSection.ColumnOption.Value_Formats, ColumnsSection.ColumnOption.Time_Periods );
    ColumnsSection lineSeries2 = createSeriesSection( 1 );
    ColumnsControl lineTwoGroups = new ColumnsControl( "preview-chart-line", lineTwoCategory, lineSeries2 );
    lineTwoGroups.visibleWhen( chartTypeSelect, ConditionOperator.EQ, ChartType.line ) //
                 .and( lineGrouping, ConditionOperator.EQ, GroupingType.twoGroups );
    columnGroup.add( lineTwoGroups );

    ColumnsSection lineThreeCategory = createCategorySection( 1, ColumnsSection.ColumnOption.Sorting, ColumnsSection.ColumnOption.Value_Formats );
    ColumnsSection lineSeries3 = createValueSeriesSection( 100 );
    ColumnsControl lineForEachRecord = new ColumnsControl( "preview-chart-line", lineThreeCategory, lineSeries3 );
    lineForEachRecord.visibleWhen( chartTypeSelect, ConditionOperator.EQ, ChartType.line ) //
                     .and( lineGrouping, ConditionOperator.EQ, GroupingType.forEachRecord );
    columnGroup.add( lineForEachRecord );

    // Radar charts offer the same three groupings and column limits as bar and line.
    final SelectControl radarGrouping = createGroupingControl( GroupingType.getGroupingTypes( ChartType.radar ) );
    radarGrouping.visibleWhen( chartTypeSelect, ConditionOperator.EQ, ChartType.radar );
    columnGroup.add( radarGrouping );
    ColumnsSection radarCategory =
            createCategorySection( 1, ColumnsSection.ColumnOption.Sorting, ColumnsSection.ColumnOption.Value_Formats, ColumnsSection.ColumnOption.Time_Periods );
    ColumnsSection radarSeries1 = createSeriesSection( 100 );
    ColumnsControl radarOneGroup = new ColumnsControl( "preview-chart-radar", radarCategory, radarSeries1 );
    radarOneGroup.visibleWhen( chartTypeSelect, ConditionOperator.EQ, ChartType.radar ) //
                 .and( radarGrouping, ConditionOperator.EQ, GroupingType.oneGroup );
    columnGroup.add( radarOneGroup );

    ColumnsSection radarTwoCategory =
            createCategorySection( 2, ColumnsSection.ColumnOption.Sorting, ColumnsSection.ColumnOption.Value_Formats, ColumnsSection.ColumnOption.Time_Periods );
    ColumnsSection radarSeries2 = createSeriesSection( 1 );
    ColumnsControl radarTwoGroups = new ColumnsControl( "preview-chart-radar", radarTwoCategory, radarSeries2 );
    radarTwoGroups.visibleWhen( chartTypeSelect, ConditionOperator.EQ, ChartType.radar ) //
                  .and( radarGrouping, ConditionOperator.EQ, GroupingType.twoGroups );
    columnGroup.add( radarTwoGroups );

    ColumnsSection radarThreeCategory = createCategorySection( 1, ColumnsSection.ColumnOption.Sorting, ColumnsSection.ColumnOption.Value_Formats );
    ColumnsSection radarSeries3 = createValueSeriesSection( 100 );
    ColumnsControl radarForEachRecord = new ColumnsControl( "preview-chart-radar", radarThreeCategory, radarSeries3 );
    radarForEachRecord.visibleWhen( chartTypeSelect, ConditionOperator.EQ, ChartType.radar ) //
                      .and( radarGrouping, ConditionOperator.EQ, GroupingType.forEachRecord );
    columnGroup.add( radarForEachRecord );

    // Doughnut layouts differ from bar, line and radar: one group allows a single series, and
    // there is a forAllRecords layout in place of two groups.
    final SelectControl doughnutGrouping = createGroupingControl( GroupingType.getGroupingTypes( ChartType.doughnut ) );
    doughnutGrouping.visibleWhen( chartTypeSelect, ConditionOperator.EQ, ChartType.doughnut );
    columnGroup.add( doughnutGrouping );
    ColumnsSection doughnutCategory =
            createCategorySection( 1, ColumnsSection.ColumnOption.Sorting, ColumnsSection.ColumnOption.Value_Formats, ColumnsSection.ColumnOption.Time_Periods );
    // Only one series column is allowed here, so the doughnut shows one value per category.
    ColumnsSection doughnutSeries1 = createSeriesSection( 1 );
    ColumnsControl doughnutOneGroup = new ColumnsControl( "preview-chart-doughnut", doughnutCategory, doughnutSeries1 );
    doughnutOneGroup.visibleWhen( chartTypeSelect, ConditionOperator.EQ, ChartType.doughnut ) //
                    .and( doughnutGrouping, ConditionOperator.EQ, GroupingType.oneGroup );
    columnGroup.add( doughnutOneGroup );

    ColumnsSection doughnutThreeCategory = createCategorySection( 1, ColumnsSection.ColumnOption.Sorting, ColumnsSection.ColumnOption.Value_Formats );
    ColumnsSection doughnutSeries3 = createValueSeriesSection( 1 );
    ColumnsControl doughnutForEachRecord = new ColumnsControl( "preview-chart-doughnut", doughnutThreeCategory, doughnutSeries3 );
    doughnutForEachRecord.visibleWhen( chartTypeSelect, ConditionOperator.EQ, ChartType.doughnut ) //
                         .and( doughnutGrouping, ConditionOperator.EQ, GroupingType.forEachRecord );
    columnGroup.add( doughnutForEachRecord );

    // For all records there is no category section at all, and up to 100 series columns are
    // offered; this control is built with a single section.
    ColumnsSection doughnutSeries4 = createSeriesSection( 100 );
    ColumnsControl doughnutAllRecords = new ColumnsControl( "preview-chart-doughnut", doughnutSeries4 );
    doughnutAllRecords.visibleWhen( chartTypeSelect, ConditionOperator.EQ, ChartType.doughnut ) //
                      .and( doughnutGrouping, ConditionOperator.EQ, GroupingType.forAllRecords );
    columnGroup.add( doughnutAllRecords );

    // Pie layouts mirror the doughnut layouts, with the same column limits and the same three
    // groupings.
    final SelectControl pieGrouping = createGroupingControl( GroupingType.getGroupingTypes( ChartType.pie ) );
    pieGrouping.visibleWhen( chartTypeSelect, ConditionOperator.EQ, ChartType.pie );
    columnGroup.add( pieGrouping );
    ColumnsSection pieCategory =
            createCategorySection( 1, ColumnsSection.ColumnOption.Sorting, ColumnsSection.ColumnOption.Value_Formats, ColumnsSection.ColumnOption.Time_Periods );
    ColumnsSection pieSeries1 = createSeriesSection( 1 );
    ColumnsControl pieOneGroup = new ColumnsControl( "preview-chart-pie", pieCategory, pieSeries1 );
    pieOneGroup.visibleWhen( chartTypeSelect, ConditionOperator.EQ, ChartType.pie ) //
               .and( pieGrouping, ConditionOperator.EQ, GroupingType.oneGroup );
    columnGroup.add( pieOneGroup );

    ColumnsSection pieThreeCategory = createCategorySection( 1, ColumnsSection.ColumnOption.Sorting, ColumnsSection.ColumnOption.Value_Formats );
    ColumnsSection pieSeries3 = createValueSeriesSection( 1 );
    ColumnsControl pieForEachRecord = new ColumnsControl( "preview-chart-pie", pieThreeCategory, pieSeries3 );
    pieForEachRecord.visibleWhen( chartTypeSelect, ConditionOperator.EQ, ChartType.pie ) //
                    .and( pieGrouping, ConditionOperator.EQ, GroupingType.forEachRecord );
    columnGroup.add( pieForEachRecord );

    ColumnsSection pieSeries4 = createSeriesSection( 100 );
    ColumnsControl pieAllRecords = new ColumnsControl( "preview-chart-pie", pieSeries4 );
    pieAllRecords.visibleWhen( chartTypeSelect, ConditionOperator.EQ, ChartType.pie ) //
                 .and( pieGrouping, ConditionOperator.EQ, GroupingType.forAllRecords );
    columnGroup.add( pieAllRecords );

    // Bubble and scatter charts take single X, Y and, for bubbles, radius columns instead of a
    // series list, each stored under its own data key.
    final SelectControl bubbleGrouping = createGroupingControl( GroupingType.getGroupingTypes( ChartType.bubble ) );
    bubbleGrouping.visibleWhen( chartTypeSelect, ConditionOperator.EQ, ChartType.bubble );
    columnGroup.add( bubbleGrouping );
    ColumnsSection bubbleCategory =
            createCategorySection( 1, ColumnsSection.ColumnOption.Sorting, ColumnsSection.ColumnOption.Value_Formats, ColumnsSection.ColumnOption.Time_Periods );
    // In the one group layout X and Y can be summarized across the category's records; the labels
    // "X" and "Y" are literal while the radius label is localized from the data key's name.
    ColumnsSection bubbleGroup1 = new ColumnsSection( dataXKey.getName(), "X", 1, ColumnsSection.ColumnOption.Number_Summary, ColumnsSection.ColumnOption.Value_Formats );
    ColumnsSection bubbleGroup2 = new ColumnsSection( dataYKey.getName(), "Y", 1, ColumnsSection.ColumnOption.Number_Summary, ColumnsSection.ColumnOption.Value_Formats );
    ColumnsSection bubbleGroup3 =
            new ColumnsSection( dataRKey.getName(), RendererHelper.messages.getMsg( dataRKey.getName() ), 1, ColumnsSection.ColumnOption.Number_Summary );
    ColumnsControl bubbleOneGroup = new ColumnsControl( "preview-chart-bubble", bubbleCategory, bubbleGroup1, bubbleGroup2, bubbleGroup3 );
    bubbleOneGroup.visibleWhen( chartTypeSelect, ConditionOperator.EQ, ChartType.bubble ) //
                  .and( bubbleGrouping, ConditionOperator.EQ, GroupingType.oneGroup );
    columnGroup.add( bubbleOneGroup );

    // For each record the X, Y and radius sections drop Number_Summary, and the radius section has
    // no options at all.
    ColumnsSection bubbleFourCategory = createCategorySection( 1, ColumnsSection.ColumnOption.Sorting, ColumnsSection.ColumnOption.Value_Formats );
    ColumnsSection bubbleGroup4 = new ColumnsSection( dataXKey.getName(), "X", 1, ColumnsSection.ColumnOption.Value_Formats );
    ColumnsSection bubbleGroup5 = new ColumnsSection( dataYKey.getName(), "Y", 1, ColumnsSection.ColumnOption.Value_Formats );
    ColumnsSection bubbleGroup6 = new ColumnsSection( dataRKey.getName(), RendererHelper.messages.getMsg( dataRKey.getName() ), 1 );
    ColumnsControl bubbleForEachRecord = new ColumnsControl( "preview-chart-bubble", bubbleFourCategory, bubbleGroup4, bubbleGroup5, bubbleGroup6 );
    bubbleForEachRecord.visibleWhen( chartTypeSelect, ConditionOperator.EQ, ChartType.bubble ) //
                       .and( bubbleGrouping, ConditionOperator.EQ, GroupingType.forEachRecord );
    columnGroup.add( bubbleForEachRecord );


    // Scatter layouts are the bubble layouts without the radius section.
    final SelectControl scatterGrouping = createGroupingControl( GroupingType.getGroupingTypes( ChartType.scatter ) );
    scatterGrouping.visibleWhen( chartTypeSelect, ConditionOperator.EQ, ChartType.scatter );
    columnGroup.add( scatterGrouping );
    ColumnsSection scatterCategory =
            createCategorySection( 1, ColumnsSection.ColumnOption.Sorting, ColumnsSection.ColumnOption.Value_Formats, ColumnsSection.ColumnOption.Time_Periods );
    ColumnsSection scatterGroup1 = new ColumnsSection( dataXKey.getName(), "X", 1, ColumnsSection.ColumnOption.Number_Summary, ColumnsSection.ColumnOption.Value_Formats );
    ColumnsSection scatterGroup2 = new ColumnsSection( dataYKey.getName(), "Y", 1, ColumnsSection.ColumnOption.Number_Summary, ColumnsSection.ColumnOption.Value_Formats );
    ColumnsControl scatterOneGroup = new ColumnsControl( "preview-chart-scatter", scatterCategory, scatterGroup1, scatterGroup2 );
    scatterOneGroup.visibleWhen( chartTypeSelect, ConditionOperator.EQ, ChartType.scatter ) //
                   .and( scatterGrouping, ConditionOperator.EQ, GroupingType.oneGroup );
    columnGroup.add( scatterOneGroup );

    ColumnsSection scatterThreeCategory = createCategorySection( 1, ColumnsSection.ColumnOption.Sorting, ColumnsSection.ColumnOption.Value_Formats );
    ColumnsSection scatterGroup3 = new ColumnsSection( dataXKey.getName(), "X", 1, ColumnsSection.ColumnOption.Value_Formats );
    ColumnsSection scatterGroup4 = new ColumnsSection( dataYKey.getName(), "Y", 1, ColumnsSection.ColumnOption.Value_Formats );
    ColumnsControl scatterForEachRecord = new ColumnsControl( "preview-chart-scatter", scatterThreeCategory, scatterGroup3, scatterGroup4 );
    scatterForEachRecord.visibleWhen( chartTypeSelect, ConditionOperator.EQ, ChartType.scatter ) //
                        .and( scatterGrouping, ConditionOperator.EQ, GroupingType.forEachRecord );
    columnGroup.add( scatterForEachRecord );

    // The column group needs both a chart type and a data source before it shows, because every
    // layout inside it lists columns of the chosen source.
    columnGroup.visibleWhen( chartTypeSelect, ConditionOperator.NE, "" ) //
               .and( dataSourceControl, ConditionOperator.NE, "" );

    GroupControl filterGroup = settings.addGroup( "group.filter" );
    filterGroup.add( new DataFilterControl() );
    // The filter group depends only on the data source, so it stays visible whatever chart type is
    // chosen.
    filterGroup.visibleWhen( dataSourceControl, ConditionOperator.NE, "" );

    GroupControl settingsGroup = settings.addGroup( "group.settings" );
    settingsGroup.add( new TextControl( titleKey ) );
    // The general settings group is hidden for radar and bubble charts, which get their own groups
    // below; each of those repeats the title field, so exactly one title field is visible for any
    // chosen type.
    settingsGroup.visibleWhen( chartTypeSelect, ConditionOperator.NE, ChartType.radar ) //
                 .and( chartTypeSelect, ConditionOperator.NE, ChartType.bubble ) //
                 .and( dataSourceControl, ConditionOperator.NE, "" );

    GroupControl radarSettings = settings.addGroup( "group.settings.radarchart" );
    radarSettings.add( new TextControl( titleKey ) );
    radarSettings.add( new BooleanControl( radarFillKey, RendererHelper.messages.getMsg( radarFillKey.getName() ) ) );
    radarSettings.visibleWhen( chartTypeSelect, ConditionOperator.EQ, ChartType.radar ) //
                 .and( dataSourceControl, ConditionOperator.NE, "" );

    GroupControl bubbleSettings = settings.addGroup( "group.settings.bubblechart" );
    bubbleSettings.add( new TextControl( titleKey ) );
    // The same locale-dependent format is used for the slider labels and the default value below,
    // so the default string matches one of the slider steps.
    NumberFormat numberFormat = createNumberFormat();

    // The bubble size slider is added only for the complex dialog; a simpler dialog shows the
    // title alone in the bubble group.
    if( ComponentComplexity.complex.equals( complexity ) )
    {
      List<String> values = new ArrayList<>();
      // Twenty steps of i / 20 give 0.05, 0.10 and so on up to 1.00; with an English locale and at
      // least two fraction digits, step 6 is "0.30", the same string as the default set below.
      for( int i = 1; i <= 20; i++ )
      {
        values.add( numberFormat.format( i / 20. ) );
      }
      bubbleSettings.add( new SliderControl( bubbleSizeModifierKey,
                                             RendererHelper.messages.getMsg( bubbleSizeModifierKey.getName() ),
                                             values ) );
    }
    bubbleSettings.visibleWhen( chartTypeSelect, ConditionOperator.EQ, ChartType.bubble ) //
                  .and( dataSourceControl, ConditionOperator.NE, "" );

    // One group and bar are the starting selections, so a new chart shows the bar one group layout
    // first.
    settings.addDefaultValue( groupingKey.getName(), GroupingType.oneGroup.name() );
    settings.addDefaultValue( chartTypeSelect.getKey(), ChartType.bar.name() );
    // The default is stored as locale-formatted text, "0.30" with an English locale, and
    // convertUiModeltoServerModel parses it back with the same format.
    settings.addDefaultValue( bubbleSizeModifierKey.getName(), numberFormat.format( 0.3 ) );
    return settings;
  }

  /**
   * Create grouping dropdown and localize values
   */
  private SelectControl createGroupingControl( @Nonnull List<@Nonnull GroupingType> grouping )
  {
    // Each option's value is the enum constant name, which is what ends up stored under
    // groupingKey, and its label comes from the message key "groupingType." followed by that name.
    List<SelectOption> groupingOptions = new ArrayList<>();
    for( GroupingType gt : grouping )
    {
      groupingOptions.add( new SelectOption( gt.name(), RendererHelper.messages.getMsg( "groupingType." + gt.name() ) ) );
    }
    return new SelectControl( groupingKey.getName(), groupingOptions );
  }

  /**
   * Every category section uses the categoryKey name, so the selected columns land in the
   * "columns" map under that key where convertCategoryUiToServer looks for them.
   */
  private ColumnsSection createCategorySection( int maxColumns, ColumnsSection.ColumnOption... options )
  {
    return new ColumnsSection( categoryKey.getName(), RendererHelper.messages.getMsg( "categories" ), maxColumns, options );
  }

  /**
   * Series section for aggregated layouts: it offers a summary operation and a value format for
   * each column.
   */
  private ColumnsSection createSeriesSection( int maxColumns )
  {
    return new ColumnsSection( dataFieldsKey.getName(),
                               RendererHelper.messages.getMsg( "series" ),
                               maxColumns,
                               ColumnsSection.ColumnOption.Number_Summary, ColumnsSection.ColumnOption.Value_Formats );
  }

  /**
   * Series section for per-record layouts: it offers only a value format, because values are not
   * summarized.
   */
  private ColumnsSection createValueSeriesSection( int maxColumns )
  {
    return new ColumnsSection( dataFieldsKey.getName(),
                               RendererHelper.messages.getMsg( "series" ),
                               maxColumns,
                               ColumnsSection.ColumnOption.Value_Formats );
  }

  /**
   * A fixed bar-style layout with one category column and at most two series columns, shown only
   * when the template source columns property is not empty.
   */
  @Override
  public @Nonnull ComponentSettings getDefaultSettings()
  {
    ComponentSettings settings = new ComponentSettings( "chart" );

    GroupControl columnGroup = settings.addGroup( "group.column" );
    ColumnsSection catogery =
            new ColumnsSection( categoryKey.getName(),
                                RendererHelper.messages.getMsg( "categories" ),
                                1,
                                ColumnsSection.ColumnOption.Sorting,
                                ColumnsSection.ColumnOption.Value_Formats, ColumnsSection.ColumnOption.Time_Periods );
    ColumnsSection series =
            new ColumnsSection( dataFieldsKey.getName(),
                                RendererHelper.messages.getMsg( "series" ),
                                2,
                                ColumnsSection.ColumnOption.Number_Summary,
                                ColumnsSection.ColumnOption.Value_Formats );
    columnGroup.visibleWhen( PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_COLUMNS_KEY.getName(), ConditionOperator.NE, "" );
    columnGroup.add( new ColumnsControl( "preview-chart-bar", catogery, series ) );

    return settings;
  }

  /**
   * The theme dialog edits the palette through a color scheme control bound to chartColors and the
   * title's size, color, bold and italic through controls bound to the title theme keys.
   */
  @Override
  public @Nullable ComponentSettings getThemeSettings()
  {
    ComponentSettings settings = new ComponentSettings( "chart" );

    // This group is created with an empty second argument, while the title group below gets a
    // localized label.
    GroupControl colorSchemeGroup = settings.addGroup( "settingsgroup.chart.colorschema", "" );
    colorSchemeGroup.add( new ColorSchemeControl( chartColors, RendererHelper.messages.getMsg( "colorscheme" ) ) );

    GroupControl titleGroup = settings.addGroup( "title", RendererHelper.messages.getMsg( titleKey.getName() ) );
    // The size options come from ThemeManager.fontSizeOptions; the value chosen here is stored in
    // twips on the server side by convertThemeSettingsFromUiModelToServerModel.
    titleGroup.add( new SelectControl( titleFontSizeKey, ThemeManager.fontSizeOptions ) );
    titleGroup.add( new ColorControl( titleFontColorKey ) );
    titleGroup.add( new BooleanControl( titleFontBoldKey, RendererHelper.messages.getMsg( "font.style.bold" ) ) );
    titleGroup.add( new BooleanControl( titleFontItalicKey, RendererHelper.messages.getMsg( "font.style.italic" ) ) );

    return settings;
  }

  /**
   * Copies the chart settings from the UI model into the server model; the category, the data
   * field list and the X, Y and radius fields are all read from the one JSON "columns" entry, each
   * under its own section key.
   */
  @Override
  public void convertUiModeltoServerModel( @Nonnull Map<String, String> uiProperties,
                                           @Nonnull Map<RendererPropertyKey<?>, String> serverProperties )
  {
    // The base class conversion runs first, and the chart keys are then written over it.
    super.convertUiModeltoServerModel( uiProperties, serverProperties );
    transferUiProperty( chartTypeKey, uiProperties, serverProperties );
    transferUiProperty( groupingKey, uiProperties, serverProperties );
    convertCategoryUiToServer( uiProperties, serverProperties );

    // Each selected column becomes a DataField carrying its column key, summary operation and
    // value format.
    Function<ColumnSelectOption, Object> function =
            i -> new DataField( i.getValue(), i.getSummaryOperation(), i.getValueFormat() );
    // The series section can hold many columns, so it is converted as a list into a DataField
    // array, while X, Y and radius below each hold one column and are stored as a single
    // DataField.
    convertUiProperty( "columns", dataFieldsKey, function, uiProperties, serverProperties );
    convertUiPropertyThatIsNotListBased( "columns", dataXKey, function, uiProperties, serverProperties );
    convertUiPropertyThatIsNotListBased( "columns", dataYKey, function, uiProperties, serverProperties );
    convertUiPropertyThatIsNotListBased( "columns", dataRKey, function, uiProperties, serverProperties );

    transferUiProperty( titleKey, uiProperties, serverProperties );
    transferUiProperty( radarFillKey, uiProperties, serverProperties );

    // The UI holds the bubble size as locale-formatted text such as "0.30", so it is parsed with
    // the same format that produced it, then stored as a JSON number.
    String size = uiProperties.get( bubbleSizeModifierKey.getName() );
    // An empty or missing value leaves the server key unset, and convertServerModeltoUiModel then
    // shows 0.3.
    if( !StringFunctions.isEmpty( size ) )
    {
      try
      {
        serverProperties.put( bubbleSizeModifierKey,
                              new Json().toJson( createNumberFormat().parse( size ).doubleValue() ) );
      }
      catch( ParseException e )
      {
        // Text the format cannot parse is stored as 0.3, the same default used elsewhere in this
        // class.
        serverProperties.put( bubbleSizeModifierKey,
                              new Json().toJson( Double.valueOf( 0.3 ) ) );
      }
    }

  }

  /**
   * Reads the category section of the "columns" JSON and writes the first selected column to
   * categoryKey and a second one, when present, to secondCategoryKey, both as GroupData JSON.
   * Columns after the second are not read.
   */
  private void convertCategoryUiToServer( @Nonnull Map<String, String> uiProperties,
                                          @Nonnull Map<RendererPropertyKey<?>, String> serverProperties )
  {
    String uiValue = uiProperties.get( "columns" );
    // Without a "columns" entry nothing is written, so any category already in the server map
    // stays as it is.
    if( uiValue != null )
    {
      Json json = new Json();
      // The JSON is read as a map from section key to a list of column selections, the same shape
      // convertCategoryServerToUi writes back.
      Map<String, List<ColumnSelectOption>> values = json
          .fromJson( uiValue, new JsonParameterizedType( Map.class, String.class, new JsonParameterizedType( List.class, ColumnSelectOption.class ) ) );

      String usedCategoryKey = categoryKey.getName();
      // requireNonNull throws a NullPointerException if the parsed map is null; a missing or empty
      // category list simply writes nothing.
      List<ColumnSelectOption> columnSelectOptions = Objects.requireNonNull( values ).get( usedCategoryKey );
      if( columnSelectOptions != null && !columnSelectOptions.isEmpty() )
      {
        ColumnSelectOption columnSelectOption = columnSelectOptions.get( 0 );
        // A selected category column must have a column key; otherwise this throws before anything
        // is stored.
        Objects.requireNonNull( columnSelectOption.getValue() );
        // Time periods that produce plain numbers, such as calendar weeks or quarter numbers,
        // force the integer number format, whatever format the user picked; any other period keeps
        // the chosen format.
        final ValueFormat valueFormat =
                switch( columnSelectOption.getTimePeriod() )
                {
                  // Without this case a null time period, which means no period is set, would make
                  // the switch throw a NullPointerException, as a switch on a null value does
                  // unless it has a case null.
                  case null -> columnSelectOption.getValueFormat();
                  case CALENDAR_WEEK -> ValueFormat.NUMBER_FORMAT_INTEGER;
                  case HOUR_NUMBERS -> ValueFormat.NUMBER_FORMAT_INTEGER;
                  case MINUTE_NUMBERS -> ValueFormat.NUMBER_FORMAT_INTEGER;
                  case SECOND_NUMBERS -> ValueFormat.NUMBER_FORMAT_INTEGER;
                  case MONTHLY_HALVES -> ValueFormat.NUMBER_FORMAT_INTEGER;
                  case QUARTER_NUMBERS -> ValueFormat.NUMBER_FORMAT_INTEGER;
                  case HALF_YEAR_NUMBERS -> ValueFormat.NUMBER_FORMAT_INTEGER;
                  default -> columnSelectOption.getValueFormat();
                };
        GroupData groupData = new GroupData( columnSelectOption.getValue(),
                                             columnSelectOption.getSorting(),
                                             columnSelectOption.getTimePeriod(),
                                             valueFormat );
        serverProperties.put( categoryKey, json.toJson( groupData ) );

        // The second column is used only by the two group layouts; unlike the first, its value
        // format is taken as chosen, without remapping by time period.
        if( columnSelectOptions.size() > 1 )
        {
          ColumnSelectOption secondColumnSelectOption = columnSelectOptions.get( 1 );
          // A null second entry is skipped, leaving only the first category stored.
          if( secondColumnSelectOption != null )
          {
            Objects.requireNonNull( secondColumnSelectOption.getValue() );
            final ValueFormat secondValueFormat = secondColumnSelectOption.getValueFormat();
            GroupData secondGroupData = new GroupData( secondColumnSelectOption.getValue(),
                                                       secondColumnSelectOption.getSorting(),
                                                       secondColumnSelectOption.getTimePeriod(),
                                                       secondValueFormat );
            serverProperties.put( secondCategoryKey, json.toJson( secondGroupData ) );
          }
        }
      }
    }
  }

  /**
   * Inverse of convertCategoryUiToServer: it rebuilds the category section of the "columns" JSON
   * from categoryKey and secondCategoryKey and merges it into any "columns" value already in the
   * UI map.
   */
  private void convertCategoryServerToUi( @Nonnull Map<RendererPropertyKey<?>, String> serverProperties,
                                          @Nonnull Map<String, String> uiProperties )
  {
    String groupData = serverProperties.get( categoryKey );
    // Without a stored category the UI map is left unchanged, so no empty category section is
    // added.
    if( groupData == null )
    {
      return;
    }
    Json json = new Json();
    String uiValue = uiProperties.get( "columns" );
    // Starting from the existing "columns" map keeps the entries of other sections and replaces
    // only the category entry.
    @Nonnull Map<String, List<ColumnSelectOption>> existingColumnsData = uiValue == null ? new HashMap<>() :
        json.fromJson( uiValue, new JsonParameterizedType( Map.class, String.class, new JsonParameterizedType( List.class, ColumnSelectOption.class ) ) );

    List<ColumnSelectOption> columnOptions = new ArrayList<>();

    GroupData categoryData = json.fromJson( groupData, GroupData.class, Json.NULL_MAP );
    // The column key serves as both value and label; the remaining arguments are null and -1, and
    // the value format and time period are copied from the stored GroupData.
    ColumnSelectOption columnOption = new ColumnSelectOption( categoryData.getColumnKey(),
                                                              categoryData.getColumnKey(),
                                                              null,
                                                              -1,
                                                              categoryData.getValueFormat(),
                                                              categoryData.getTimePeriod() );
    // The sort order is set afterwards, since this constructor takes no sorting argument.
    columnOption.setSorting( categoryData.getSortOrder() );
    columnOptions.add( columnOption );

    // A second category is added only when one is stored, so a one group chart returns a list with
    // a single entry.
    String secondGroupData = serverProperties.get( secondCategoryKey );
    if( secondGroupData != null )
    {
      GroupData secondCategoryData = json.fromJson( secondGroupData, GroupData.class, Json.NULL_MAP );
      ColumnSelectOption secondColumnOption = new ColumnSelectOption( secondCategoryData.getColumnKey(),
                                                                      secondCategoryData.getColumnKey(),
                                                                      null,
                                                                      -1,
                                                                      secondCategoryData.getValueFormat(),
                                                                      secondCategoryData.getTimePeriod() );
      secondColumnOption.setSorting( secondCategoryData.getSortOrder() );
      columnOptions.add( secondColumnOption );
    }

    // The category list is put under the categoryKey name, the same key createCategorySection
    // gives the section in the dialog.
    existingColumnsData.put( categoryKey.getName(), columnOptions );
    uiProperties.put( "columns", json.toJson( existingColumnsData ) );
  }

  /**
   * Fills the UI model from the stored server properties, mirroring convertUiModeltoServerModel
   * key by key, so a key added to one method needs the matching step in the other.
   */
  @Override
  public void convertServerModeltoUiModel( @Nonnull Map<RendererPropertyKey<?>, String> serverProperties,
                                           @Nonnull Map<String, String> uiProperties )
  {
    // As in the other direction, the base class conversion runs first.
    super.convertServerModeltoUiModel( serverProperties, uiProperties );
    Json json = new Json();

    transferServerProperty( chartTypeKey, serverProperties, uiProperties );
    // A chart stored without a grouping shows one group, the same default getComponentSettings
    // sets.
    transferServerPropertyOrDefault( groupingKey, serverProperties, uiProperties, GroupingType.oneGroup.name() );
    // The category section goes into the "columns" JSON first, merged with whatever that entry
    // already holds.
    convertCategoryServerToUi(serverProperties, uiProperties);
    // The stored DataField array is expanded into one column selection per field, each keeping its
    // value format and summary operation.
    convertServerProperty( dataFieldsKey, "columns", ( fieldsString, list ) -> {
      DataField[] fields = json.fromJson( fieldsString, DataField[].class, Json.NULL_MAP );
      for( DataField field : fields )
      {

        ColumnSelectOption columnOption = new ColumnSelectOption( field.getColumnKey(),
                                                                  field.getColumnKey(),
                                                                  -1,
                                                                  field.getValueFormat() );
        columnOption.setSummaryOperation( field.getSummaryOperation() );
        list.add( columnOption );
      }
    }, serverProperties, uiProperties );

    // X, Y and radius each hold a single DataField, so this consumer adds exactly one option to
    // the list for its section.
    BiConsumer<String, List<ColumnSelectOption>> consumer = ( fieldString, list ) -> {
      DataField field = json.fromJson( fieldString, DataField.class, Json.NULL_MAP );
      ColumnSelectOption columnOption = new ColumnSelectOption( field.getColumnKey(),
                                                                field.getColumnKey(),
                                                                -1,
                                                                field.getValueFormat() );
      columnOption.setSummaryOperation( field.getSummaryOperation() );
      list.add( columnOption );
    };
    convertServerProperty( dataXKey, "columns", consumer, serverProperties, uiProperties );
    convertServerProperty( dataYKey, "columns", consumer, serverProperties, uiProperties );
    convertServerProperty( dataRKey, "columns", consumer, serverProperties, uiProperties );

    transferServerProperty( titleKey, serverProperties, uiProperties );
    transferServerProperty( radarFillKey, serverProperties, uiProperties );

    // A missing or empty size falls back to the JSON text "0.3", which is then parsed and
    // formatted like a stored value.
    String sizeValue = serverProperties.get( bubbleSizeModifierKey );
    if( StringFunctions.isEmpty( sizeValue ) )
    {
      sizeValue = "0.3";
    }
    // The stored JSON number is turned back into locale text with at least two fraction digits,
    // for example 0.3 becomes "0.30" with an English locale, matching the slider's step labels.
    uiProperties.put( bubbleSizeModifierKey.getName(), createNumberFormat().format( json.fromJson( sizeValue, Double.class ) ) );
  }

  /**
   * Builds the number format for the current thread's client locale with at least two fraction
   * digits, so 0.3 prints as "0.30". A new instance is made on each call, so no NumberFormat
   * object is shared across threads.
   */
  private NumberFormat createNumberFormat()
  {
    NumberFormat numberFormat = NumberFormat.getInstance( ClientLocale.getThreadLocale() );
    numberFormat.setMinimumFractionDigits( 2 );
    return numberFormat;
  }

  @Override
  public @Nonnull URL getIconURL()
  {
    // The icon is loaded from the classpath relative to this class's loader.
    return this.getClass().getResource( "/com/inet/report/adhoc/server/images/chart.svg" );
  }

  /**
   * Copies the theme settings from the UI model into the server model, converting the title size
   * from points to twips (20 twips per point, so the 360 twips default is 18 points) and the title
   * color from an HTML color string to an ABGR integer.
   */
  @Override
  protected void convertThemeSettingsFromUiModelToServerModel( @Nonnull Map<String, String> uiProperties,
                                                               @Nonnull Map<ThemePropertyKey<?>, String> serverProperties )
  {
    // The palette is copied as an array, or its default is written when the UI gives none.
    transferArrayOrDefaultToServerModel( chartColors, uiProperties, serverProperties );
    transferConvertedPointsToTwipsOrDefaultToServerModel( titleFontSizeKey, uiProperties, serverProperties );
    transferConvertedHtmlColorToAbgrOrDefaultToServerModel( titleFontColorKey, uiProperties, serverProperties );
    // The three style flags are booleans and need no conversion; underline is copied here and back
    // in the inverse method.
    transferUnconvertedValueOrDefaultToServerModel( titleFontBoldKey, uiProperties, serverProperties );
    transferUnconvertedValueOrDefaultToServerModel( titleFontItalicKey, uiProperties, serverProperties );
    transferUnconvertedValueOrDefaultToServerModel( titleFontUnderlineKey, uiProperties, serverProperties );
   }

  /**
   * Inverse of convertThemeSettingsFromUiModelToServerModel: twips go back to points, ABGR back to
   * an HTML color, and each key falls back to its default when the server has no value.
   */
  @Override
  protected void convertThemeSettingsFromServerModelToUiModel( @Nonnull Map<ThemePropertyKey<?>, String> serverProperties,
                                                               @Nonnull Map<String, String> uiProperties )
  {
    transferArrayOrDefaultToUiModel( chartColors, serverProperties, uiProperties );
    transferConvertedTwipsToPointsOrDefaultToUiModel( titleFontSizeKey, serverProperties, uiProperties );
    transferConvertedAbgrToHtmlColorOrDefaultToUiModel( titleFontColorKey, serverProperties, uiProperties );
    transferUnconvertedValueOrDefaultToUiModel( titleFontBoldKey, serverProperties, uiProperties );
    transferUnconvertedValueOrDefaultToUiModel( titleFontItalicKey, serverProperties, uiProperties );
    transferUnconvertedValueOrDefaultToUiModel( titleFontUnderlineKey, serverProperties, uiProperties );
  }

  /**
   * Charts are drawn by script with styling from the theme, so nothing is added to the stylesheet.
   */
  @Override
  public void appendCSS( @Nonnull AdHocTheme theme, @Nonnull MemoryStream outputStream )
  {
    // no css for charts
  }

  /**
   * create a chart for the preview
   */
  @Override
  public @Nullable PreviewData getPreviewData( @Nullable GUID themeId )
  {
    // A null id or an unknown theme falls back to the default theme, so the preview always has a
    // theme.
    AdHocTheme theme = null;
    if( themeId != null )
    {
      theme = ThemeManager.getInstance().getTheme( themeId );
    }
    if( theme == null )
    {
      theme = ThemeManager.defaultTheme;
    }

    // This reads the palette without decoding it and without the error fallback of getThemeColors;
    // an empty array is swapped for the default palette.
    String[] themeColors = theme.getStringArrayOrDefault( chartColors );
    if( themeColors.length == 0 )
    {
      themeColors = chartColors.getDefaultValue();
    }
    List<@Nonnull Color> colors = new ArrayList<>();
    // The loop repeats the whole theme palette until at least ten colors exist, so a palette of
    // three yields twelve entries and each of the ten preview datasets below can take colors.get(
    // dataIndex - 1 ). An empty theme array is replaced by the default palette first, so the
    // loop always ends.
    while( colors.size() < 10 )
    {
      for( int i = 0; i < themeColors.length; i++ )
      {
        colors.add( Color.decode( themeColors[i] ) );
      }
    }

    // The output is an HTML div followed by a script that draws the chart into it; the div id
    // links the two.
    StringBuilder script = new StringBuilder();
    String divId = "barchartpreview";
    // The aspect-ratio of 2 makes the preview twice as wide as it is tall within the available
    // space.
    script.append( "<div class=\"chartwrapper\" " +
                   "style=\"max-width: 100%; max-height: 100%; margin: auto; position: relative; aspect-ratio: 2\" " +
                   "id='" + divId + "'></div>" );

    String header = RendererHelper.messages.getMsg( "preview.chart.title" );
    // The axis runs from 0 to 4, which holds every sample value, the largest being 4.0.
    double min = 0;
    double max = 4;
    // Five category labels, one for each of the five sample values in every dataset.
    List<String> values = List.of( "1", "2", "3", "4", "5" );
    List<BarAndLineChartDataset> chartDatasets = new ArrayList<>();
    // Every dataset has the same values, so the preview differs between datasets only in name and
    // color; dataset n takes colors.get(n - 1).
    for( int dataIndex = 1; dataIndex <= 10; dataIndex++ )
    {
      String datasetName = RendererHelper.messages.getMsg( "preview.chart.data" ) + " " + dataIndex;
      Double[] data = new Double[]{ 3.5, 2.0, 3.0, 1.5, 4.0 };
      // The labels are written by hand as the display form of the values above, in the same order.
      String[] dataLabels = new String[]{ "3.5", "2", "3", "1.5", "4" };
      Color dataColor = colors.get( dataIndex - 1 );
      BarAndLineChartDataset chartDataset =
              new BarAndLineChartDataset( true, datasetName, data, dataLabels, dataColor, theme );
      chartDatasets.add( chartDataset );
    }

    // ChartOptionsBuilder turns the theme, title, axis range, category labels and datasets into an
    // ECharts option map, which is then written out as JSON.
    Map<String, Object> echartsOptions =
            ChartOptionsBuilder.buildBarOption( theme, header, min, max, values, chartDatasets );

    script.append( "<script>" );
    script.append( "var chartDom = document.getElementById('" ).append( divId ).append( "');" );
    // ECharts is set up on the div with the SVG renderer.
    script.append( "var myChart = echarts.init(chartDom, null, {renderer: 'svg'});" );
    // The options are kept on window under the div id, so the script can refer to them after
    // assignment.
    script.append( "window." ).append( divId ).append( " = " ).append(new Json().toJson(echartsOptions) ).append( ";" );
    // setOption runs only when the stored options value is truthy; the JSON written above is an
    // object, so it does.
    script.append( "window." ).append( divId ).append( " && myChart.setOption(window." ).append( divId ).append( ");" );
    script.append( "</script>" );

    return new PreviewData( script.toString() );
  }

}
