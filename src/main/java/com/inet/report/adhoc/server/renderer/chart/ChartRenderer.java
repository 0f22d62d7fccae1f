package com.inet.report.adhoc.server.renderer.chart;

import com.inet.error.ErrorCode;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.report.Area;
import com.inet.report.Chart2;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.api.dataview.DataView;
import com.inet.report.adhoc.server.api.renderer.AbstractAdHocRenderer;
import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.adhoc.server.theming.ThemeFont;
import com.inet.report.chart.ChartTitle;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.axis.DiscreteNumberAxis;
import com.inet.report.chart.format.PatternNumberFormat;
import com.inet.report.chart.plot.AbstractPlot;
import com.inet.report.chart.plot.BarPlot;
import com.inet.report.chart.plot.ChartPlot;
import com.inet.report.chart.plot.LinePlot;
import com.inet.report.chart.plot.PolarPlot;
import com.inet.report.chart.plot.StandardPlot;
import com.inet.report.chart.plot.XYPlot;

import java.awt.Color;
import java.awt.Font;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Renders a chart
 */
public abstract class ChartRenderer extends AbstractAdHocRenderer
{
  /**
   * The title of the chart. Can be {@code null}
   */
  @Nullable String title;

  /**
   * The component id to render
   */
  @Nonnull GUID componentId;

  /**
   * The grouping type
   */
  @Nonnull GroupingType groupType;

  /**
   * Data for the first group
   */
  @Nullable GroupData firstGroupData;

  /**
   * Data for the second group
   */
  @Nullable GroupData secondGroupData;

  /**
   * See {@link AbstractAdHocRenderer#AbstractAdHocRenderer(Map)}.
   *
   * @param componentId the ID of the component to render
   * @param properties See {@link AbstractAdHocRenderer#AbstractAdHocRenderer(Map)}.
   */
  protected ChartRenderer( @Nonnull GUID componentId, @Nonnull Map<RendererPropertyKey<?>, String> properties )
  {
    super( properties );
    this.componentId = componentId;
    title = properties.get( ChartRendererFactory.titleKey );
    Json json = new Json();
    // A missing grouping key falls back to oneGroup; an unknown name makes valueOf throw an
    // IllegalArgumentException.
    groupType = GroupingType.valueOf( getGroupType( properties ) );
    switch( groupType )
    {
      case oneGroup:
        firstGroupData = json.fromJson( properties.get( ChartRendererFactory.categoryKey ), GroupData.class );
        break;
      case twoGroups:
        firstGroupData = json.fromJson( properties.get( ChartRendererFactory.categoryKey ), GroupData.class );
        secondGroupData = json.fromJson( properties.get( ChartRendererFactory.secondCategoryKey ), GroupData.class );
        break;
      // The category is optional for per-record charts: an empty key leaves firstGroupData null,
      // and unparsable JSON is only logged at debug level instead of failing construction.
      case forEachRecord:
        try
        {
          String categoryFormula = properties.get( ChartRendererFactory.categoryKey );
          if( !StringFunctions.isEmpty( categoryFormula ) )
            firstGroupData = json.fromJson( categoryFormula, GroupData.class );
        }
        catch( Throwable e )
        {
          // invalid category key
          AdHocServerPlugin.LOGGER.debug( e );
        }
        break;
    }
  }

  /**
   * Processes the category properties according to the grouping type of the chart.
   *
   * @param chartType the type of chart
   * @param properties the properties containing the group data
   */
  public static void clearGroupData( @Nonnull ChartType chartType,
                                     @Nonnull Map<RendererPropertyKey<?>, String> properties )
  {
    // Validates the category keys the grouping type needs, using the same rules as the
    // constructor, so forEachRecord validates only when a category is set.
    GroupingType groupType = ChartValidator.resolveGroupingType( chartType, properties );

    switch( groupType )
    {
      case oneGroup:
        ChartValidator.validateCategory( properties );
        break;
      case twoGroups:
        ChartValidator.validateCategory( properties );
        ChartValidator.validateSecondCategory( properties );
        break;
      case forEachRecord:
        String categoryKey = properties.get( ChartRendererFactory.categoryKey );
        if( !StringFunctions.isEmpty( categoryKey ) )
          ChartValidator.validateCategory( properties );
        break;
    }
  }

  /**
   * Returns the grouping type chosen by user of the chart.
   *
   * @param properties the rendering properties
   * @return the grouping type chosen by user of the chart.
   */
  public static @Nonnull String getGroupType( @Nonnull Map<RendererPropertyKey<?>, String> properties )
  {
    String savedGroup = properties.get( ChartRendererFactory.groupingKey );
    // Matches the constructor's default so validation and rendering agree when no grouping is
    // saved.
    return savedGroup != null ? savedGroup : GroupingType.oneGroup.name();
  }

  @Override
  public @Nonnull Engine createEngine( @Nonnull DataView dataView, @Nonnull AdHocTheme theme )
  {
    try
    {
      Engine engine = dataView.getEngine();
      // Suppress every area except the report footer
      for( String identifier : new String[] { "D", "RH", "PH", "PF" } )
      {
        Area area = engine.getArea( identifier );
        if( area != null )
        {
          area.getSection( 0 ).setSuppress( true );
        }
      }

      // The report footer area is required here; if the engine has none, this throws a
      // NullPointerException rather than a ReportException.
      Section section = engine.getArea( "RF" ).getSection( 0 );
      section.setSuppress( false );
      renderSection( section, theme, dataView );
      return engine;
    }
    catch( ReportException e )
    {
      throw ErrorCode.throwAny( e );
    }
  }

  /**
   * Applies the specified theme to the chart.
   * <p>
   * This sets the number formats of the axes, the color sequence of the chart and the font of the title, and clears
   * the other titles.
   *
   * @param chart the chart to modify
   * @param categoryFormat the format of the category axis values
   * @param dataFormat the format of the data axis values
   * @param theme the theme to apply
   */
  void applyAxisFormats( @Nonnull Chart2 chart,
                         AbstractFormatableColumn.@Nonnull ValueFormat categoryFormat,
                         AbstractFormatableColumn.@Nonnull ValueFormat dataFormat,
                         @Nonnull AdHocTheme theme )
  {
    ChartPlot plot = chart.getPlot();
    String categoryFormatStr = toPattern( categoryFormat );
    // Time and date formats give a null pattern, so those axes keep their default formatting.
    if( categoryFormatStr != null && plot instanceof XYPlot )
    {
      PatternNumberFormat format = new PatternNumberFormat();
      format.setPattern( categoryFormatStr );
      ContinuousNumberAxis axis = new ContinuousNumberAxis();
      axis.setTickLabelFormat( format );
      ( (XYPlot) plot ).setCategoryAxis( axis );
    }

    String dataFormatStr = toPattern( dataFormat );
    if( dataFormatStr != null )
    {
      if( plot instanceof XYPlot )
      {
        PatternNumberFormat format = new PatternNumberFormat();
        format.setPattern( dataFormatStr );
        ContinuousNumberAxis axis = new ContinuousNumberAxis();
        axis.setTickLabelFormat( format );
        ( (XYPlot) plot ).setDataAxis( axis );
      }
      else if( plot instanceof LinePlot || plot instanceof BarPlot || plot instanceof PolarPlot )
      {
        PatternNumberFormat format = new PatternNumberFormat();
        format.setPattern( dataFormatStr );
        DiscreteNumberAxis axis = new DiscreteNumberAxis();
        axis.setTickLabelFormat( format );
        ( (StandardPlot) plot ).setDataAxis( axis );
      }
    }

    /*
     * All titles are cleared; only the header title is set again with the theme font if a title is given.
     */
    ChartTitle headerTitle = chart.getHeaderTitle();
    // Clears the title first, so an empty or null chart title leaves the header blank instead of
    // showing an automatic title.
    setTitleText( headerTitle, "" );
    if( !StringFunctions.isEmpty( title ) )
    {
      setTitleText( headerTitle, title );
      ThemeFont font = theme.getThemeFontFrom( AdHocTheme.DEFAULT_FONT_FAMILY, ChartRendererFactory.titleFontColorKey,
                                               ChartRendererFactory.titleFontSizeKey,
                                               ChartRendererFactory.titleFontBoldKey,
                                               ChartRendererFactory.titleFontItalicKey,
                                               ChartRendererFactory.titleFontUnderlineKey );
      // Builds the AWT style as Font.BOLD (1) plus Font.ITALIC (2), so bold italic gives 3.
      // Underline has no AWT style flag and is not applied.
      int style = 0;
      if( font.isBold() )
      {
        style++;
      }
      if( font.isItalic() )
      {
        style += 2;
      }
      // The theme font size is divided by 20 to get the point size; for example, 240 becomes 12
      // pt.
      Font javaFont = new Font( font.getName(), style, font.getSize() / 20 );
      headerTitle.setColor( font.getColor() );
      headerTitle.setFont( javaFont );
    }

    if( plot instanceof AbstractPlot )
    {
      List<Color> themeColors = ChartRendererFactory.getThemeColors( theme );
      Color[] colorsArray = themeColors.toArray( Color[]::new );
      ( (AbstractPlot) plot ).setColorSequence( colorsArray );
    }
    setTitleText( chart.getSubtitle(), "" );
    setTitleText( chart.getFootnote(), "" );
    // Axis titles are cleared for both plot kinds, and the subtitle and footnote are cleared too,
    // so the chart shows at most the header title.
    if( plot instanceof XYPlot xyPlot )
    {
      setTitleText( xyPlot.getCategoryAxis().getTitle(), "" );
      setTitleText( xyPlot.getDataAxis().getTitle(), "" );
    }
    else if( plot instanceof StandardPlot standardPlot )
    {
      setTitleText( standardPlot.getCategoryAxis().getTitle(), "" );
      setTitleText( standardPlot.getDataAxis().getTitle(), "" );
    }
  }

  private @Nullable String toPattern( AbstractFormatableColumn.@Nonnull ValueFormat valueFormat )
  {
    return switch( valueFormat )
    {
      case TIME_FORMAT_SHORT,
           TIME_FORMAT_MEDIUM,
           TIME_FORMAT_LONG,
           DATE_FORMAT_SHORT,
           DATE_FORMAT_MEDIUM,
           DATE_FORMAT_LONG,
           DATETIME_FORMAT_SHORT,
           UNFORMATTED,
           DATETIME_FORMAT_MEDIUM,
           DATETIME_FORMAT_LONG -> null;
      // Currency uses the generic ¤ sign, which the locale's currency symbol replaces when
      // formatting.
      case NUMBER_FORMAT_INTEGER -> "###,##0";
      case NUMBER_FORMAT_INTEGER_PLAIN -> "0";
      case NUMBER_FORMAT_FRACTIONAL -> "0.00";
      case NUMBER_FORMAT_PERCENT_INTEGER -> "0%";
      case NUMBER_FORMAT_PERCENT_FRACTIONAL -> "0.00%";
      case NUMBER_FORMAT_CURRENCY -> "¤0.00";
    };
  }

  private void setTitleText( @Nullable ChartTitle chartTitle, @Nonnull String title )
  {
    if( chartTitle != null )
    {
      // Auto titles are turned off so the given text, which may be empty, is what actually shows.
      chartTitle.setShowAutoTitle( false );
      chartTitle.setTitle( title );
    }
  }

  /**
   * Called from createEngine with the visible report footer section; implementations add the chart
   * to that section.
   */
  abstract void renderSection( @Nonnull Section section, @Nonnull AdHocTheme theme, @Nonnull DataView dataView )
          throws ReportException;
}
