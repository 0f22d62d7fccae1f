package com.inet.report.adhoc.server.renderer.chart;

import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.ColorUtils;
import com.inet.lib.util.StringFunctions;
import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn;
import com.inet.report.adhoc.server.api.renderer.DataField;
import com.inet.report.adhoc.server.renderer.chart.model.BarAndLineChartDataset;
import com.inet.report.adhoc.server.renderer.chart.model.DoughnutAndPieChartDataset;
import com.inet.report.adhoc.server.renderer.chart.model.RadarChartDataset;
import com.inet.report.adhoc.server.renderer.chart.model.ScatterAndBubbleChartDataset;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.adhoc.server.theming.ThemeFont;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class to build the options for the client side charts.
 */
public class ChartOptionsBuilder {

  /**
   * Build the options for a bar-chart.
   *
   * @param theme the theme that describes the color and font.
   * @param title chart title
   * @param minValue min value of the chart
   * @param maxValue max value of the chart
   * @param labels label of the category-points
   * @param serieData chart data
   * @return map with all options how to render this chart
   */
  public static @Nonnull Map<@Nonnull String, @Nonnull Object> buildBarOption(@Nonnull AdHocTheme theme, @Nullable String title, double minValue, double maxValue, @Nullable List<@Nonnull String> labels, @Nullable List<@Nonnull BarAndLineChartDataset> serieData) {
    Map<String, Object> option = buildBaseOption(theme, title);

    // Without labels only the base option is returned: no axes, series or zoom.
    if (labels != null) {
      Map<String, Object> ts = getTextStyle(theme.getBody());

      Map<String, Object> axisStyle = createAxisStyle(theme, false);
      // With onZero off, the axis line stays at the grid edge instead of moving to y = 0 when the
      // range includes negatives.
      axisStyle.put("onZero", Boolean.FALSE);

      Map<String, Object> splitlineStyle = createAxisStyle(theme, true);

      // middle stave with categories
      Map<String, Object> axisLabelStyle = new HashMap<>();
      // Interval "0" requests every label, and hideOverlap then drops those that would collide.
      axisLabelStyle.put("interval", "0"); // force show all category labels
      axisLabelStyle.put("hideOverlap", Boolean.TRUE); // hide overlapping labels
      axisLabelStyle.putAll(ts);

      Map<String, Object> xAxis = new HashMap<>();
      xAxis.put("axisLabel", axisLabelStyle);
      xAxis.put("type", "category");
      xAxis.put("data", labels);
      xAxis.put("axisLine", axisStyle);
      option.put("xAxis", xAxis);

      // left stave with values
      Map<String, Object> yAxis = new HashMap<>();
      // Both bounds go through niceCeil, which rounds away from zero. For example, min -37 gives
      // -40 and max 1735 gives 2000.
      yAxis.put("min", niceCeil(minValue));
      yAxis.put("max", niceCeil(maxValue));
      yAxis.put("axisLabel", ts);
      yAxis.put("splitLine", splitlineStyle);
      option.put("yAxis", yAxis);

      // data
      if (serieData != null && !serieData.isEmpty()) {
        // The series key is left out entirely when there is no data.
        option.put("series", serieData);
      }
      // Inside zoom works by wheel or touch within the grid and shows no slider.
      option.put("dataZoom", createDataZoom());

      Map<String, Object> grid = new HashMap<>();
      // Without a title the grid starts at 10% from the top; with one, the chart library's default
      // is kept.
      if (StringFunctions.isEmpty(title)) {
        grid.put("top", "10%");
      }
      option.put("grid", grid);
    }

    return option;
  }

  /**
   * Build the options for a pie-chart (pie/doughnut).
   *
   * @param theme the theme that describes the color and font.
   * @param title chart title
   * @param serieData chart data
   * @return map with all options how to render this chart
   */
  public static @Nonnull Map<@Nonnull String, @Nonnull Object> buildPieOption(@Nonnull AdHocTheme theme, @Nullable String title, @Nullable DoughnutAndPieChartDataset serieData) {
    Map<String, Object> option = buildBaseOption(theme, title);

    // data
    if (serieData != null) {
      // The client expects the series as an array, so the single dataset is wrapped.
      DoughnutAndPieChartDataset[] m = new DoughnutAndPieChartDataset[]{serieData};
      option.put("series", m);
    }

    return option;
  }

  /**
   * Build the options for a radar-chart.
   *
   * @param theme the theme that describes the color and font.
   * @param title chart title
   * @param indicators names of indicators (all axes have the same min and max)
   * @param min min value of the chart
   * @param max max value of the chart
   * @param radarSeries all radar series
   * @return map with all options how to render this chart
   */
  public static @Nonnull Map<@Nonnull String, @Nonnull Object> buildRadarOption(@Nonnull AdHocTheme theme, @Nullable String title, @Nullable List<@Nonnull String> indicators, double min, double max, @Nullable RadarChartDataset radarSeries) {
    Map<String, Object> option = buildBaseOption(theme, title);

    Map<String, Object> splitlineStyle = createAxisStyle(theme, true);

    Map<String, Object> radar = new HashMap<>();
    radar.put("shape", "circle");
    radar.put("axisName", getTextStyle(theme.getBody()));
    radar.put("axisLine", splitlineStyle);
    radar.put("splitLine", splitlineStyle);
    option.put("radar", radar);

    // Without indicators no series is added, even if radarSeries is given.
    if (indicators != null && !indicators.isEmpty()) {
      // the scale of all axes is the same
      List<Object> allAxes = new ArrayList<>();
      for (int i = 0; i < indicators.size(); i++) {
        Map<String, Object> axis = new HashMap<>();
        axis.put("name", indicators.get(i));
        // Every indicator gets the same min and max, so all axes share one scale.
        axis.put("min", min);
        axis.put("max", max);
        allAxes.add(axis);
      }
      radar.put("indicator", allAxes);

      if (radarSeries != null) {
        RadarChartDataset[] m = new RadarChartDataset[]{radarSeries};
        option.put("series", m);
      }
    }

    return option;
  }

  /**
   * Build the options for a scatter-chart.
   *
   * @param theme the theme that describes the color and font.
   * @param title chart title
   * @param minValue min value of the chart
   * @param maxValue max value of the chart
   * @param seriesData chart data
   * @return map with all options how to render this chart
   */
  public static @Nonnull Map<@Nonnull String, @Nonnull Object> buildScatterOption(@Nonnull AdHocTheme theme, @Nullable String title, double minValue, double maxValue, @Nullable List<@Nonnull ScatterAndBubbleChartDataset> seriesData) {
    Map<String, Object> option = buildBaseOption(theme, title);

    // visible stave
    Map<String, Object> ts = getTextStyle(theme.getBody());

    Map<String, Object> axisStyle = createAxisStyle(theme, false);
    axisStyle.put("onZero", Boolean.FALSE);

    Map<String, Object> splitlineStyle = createAxisStyle(theme, true);

    // horizontal (middle) stave with values
    Map<String, Object> axisLabelStyle = new HashMap<>();
    axisLabelStyle.put("interval", "0"); // force show all category labels
    axisLabelStyle.put("hideOverlap", Boolean.TRUE); // hide overlapping labels
    axisLabelStyle.putAll(ts);

    Map<String, Object> xAxis = new HashMap<>();
    xAxis.put("axisLabel", axisLabelStyle);
    xAxis.put("axisLine", axisStyle);
    xAxis.put("splitLine", splitlineStyle);
    option.put("xAxis", xAxis);

    // vertical (left) stave with values
    Map<String, Object> yAxis = new HashMap<>();
    // Uses the same rounding as the bar chart. For example, max 0.042 becomes 0.05.
    yAxis.put("min", niceCeil(minValue));
    yAxis.put("max", niceCeil(maxValue));
    yAxis.put("axisLabel", ts);
    yAxis.put("axisLine", axisStyle);
    yAxis.put("splitLine", splitlineStyle);
    option.put("yAxis", yAxis);

    // data
    if (seriesData != null && !seriesData.isEmpty()) {
      option.put("series", seriesData);
    }
    option.put("dataZoom", createDataZoom());

    return option;
  }

  private static @Nonnull Map<@Nonnull String, @Nonnull Object> buildBaseOption(@Nonnull AdHocTheme theme, @Nullable String title) {
    Map<String, Object> legend = new HashMap<>();
    // The legend is placed at the bottom, below the chart area.
    legend.put("bottom", "0");
    legend.put("textStyle", getTextStyle(theme.getBody()));

    Map<String, Object> tooltip = new HashMap<>();
    // The color is dropped so the tooltip keeps its own text color on its background.
    tooltip.put("textStyle", getTextStyleWithoutColor(theme.getBody()));

    Map<String, Object> titleOptions = new HashMap<>();
    // The title key is added only for a non-empty title.
    if (!StringFunctions.isEmpty(title)) {
      titleOptions.put("text", title);
      titleOptions.put("left", "center");
      ThemeFont titleFont = theme.getThemeFontFrom(AdHocTheme.DEFAULT_FONT_FAMILY, ChartRendererFactory.titleFontColorKey, ChartRendererFactory.titleFontSizeKey,
                                                   ChartRendererFactory.titleFontBoldKey, ChartRendererFactory.titleFontItalicKey, ChartRendererFactory.titleFontUnderlineKey);
      titleOptions.put("textStyle", getTextStyle(titleFont));
    }

    Map<String, Object> option = new HashMap<>();
    option.put("legend", legend);
    option.put("tooltip", tooltip);
    if (!titleOptions.isEmpty()) {
      option.put("title", titleOptions);
    }

    return option;
  }

  private static @Nonnull List<Map<@Nonnull String, @Nonnull Object>> createDataZoom() {
    Map<String, Object> dataZoomInside = new HashMap<>();
    dataZoomInside.put("type", "inside");
    // The returned list is immutable.
    return List.of(dataZoomInside);
  }

  /**
   * Creates the the axis styling.
   *
   * @param theme the theme to use for colors
   * @param translucent if true the color will be set to translucent
   * @return style map to be used in axes
   */
  public static @Nonnull Map<String, Object> createAxisStyle(@Nonnull AdHocTheme theme, boolean translucent) {
    String color = ColorUtils.convertAbgrToHtmlColor(theme.getBody().getColor());
    if (translucent) {
      // The two hex digits are appended as alpha: 0x22 = 34/255, about 13%.
      color += "22"; // 13% opacity
    }

    Map<String, Object> lineStyle = new HashMap<>();
    lineStyle.put("color", color);
    Map<String, Object> style = new HashMap<>();
    style.put("lineStyle", lineStyle);
    return style;
  }

  /**
   * Creates the needed script to update axis-formatter during series select (off/on).
   *
   * @param dataFields lists of all data fields to get the correct formatter
   * @return a string with the script to execute during select changes
   */
  public static String buildLegendSelectScript(@Nonnull DataField @Nonnull [] dataFields) {
    StringBuilder sb = new StringBuilder();
    // add listener for legend selection changes
    sb.append("myChart.on('legendselectchanged', function (params) {");
    sb.append("var opt = myChart.getOption();");
    // find first series that is still in use (new formatter is on first position)
    sb.append("for (var i = 0; i < opt.series.length; i++) {");
    sb.append("var name = opt.series[i].name;");
    sb.append("var formatters = [");
    for (int i = 0; i < dataFields.length; i++) {
      DataField dataField = dataFields[i];
      if (i > 0) {
        sb.append(',');
      }
      // A null formatter is appended as the text "null", which the client reads as no formatter.
      sb.append(getFormatterFunction(dataField.getValueFormat()));
    }
    sb.append("];");
    // set correct formatter in yAxis of first still selected series
    sb.append("if (params.selected[name]) {");
    sb.append("opt.yAxis[0].axisLabel.formatter = formatters[i];");
    sb.append("break;");
    sb.append("}");
    // This runs for each deselected series. If none is selected, the first field's formatter is
    // left in place.
    sb.append("opt.yAxis[0].axisLabel.formatter = formatters[0];");
    sb.append("};");
    sb.append("myChart.setOption(opt);");
    sb.append("});");

    return sb.toString();
  }

  /**
   * Build a string function for this format.
   *
   * @param format ValueFormat
   * @return the formatterfunction or null
   */
  public static @Nullable String getFormatterFunction(AbstractFormatableColumn.@Nullable ValueFormat format) {
    // Null and unknown formats behave like UNFORMATTED and produce no formatter.
    if (format == null) {
      return null;
    }

    switch (format) {
      default:
      case UNFORMATTED:
        return null;
      case NUMBER_FORMAT_INTEGER:
        return "function (value,index) {return value.toLocaleString();}";
      case NUMBER_FORMAT_INTEGER_PLAIN:
        return "function (value,index) {return value.toFixed(0);}";
      case NUMBER_FORMAT_PERCENT_INTEGER:
        // Percent values are fractions. For example, 0.256 becomes "26%" here and "25.60%" in the
        // fractional variant.
        return "function (value,index) {return (value * 100).toFixed(0) + '%';}";
      case NUMBER_FORMAT_FRACTIONAL:
        return "function (value,index) {return value.toFixed(2);}";
      case NUMBER_FORMAT_PERCENT_FRACTIONAL:
        return "function (value,index) {return (value * 100).toFixed(2) + '%';}";
      case NUMBER_FORMAT_CURRENCY:
        String localCurrencyCode;
        try {
          // The currency comes from the server's default locale. If Currency.getInstance throws,
          // for instance for a locale without a country, it falls back to XXX.
          localCurrencyCode = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
        } catch (Exception e) {
          localCurrencyCode = Currency.getInstance("XXX").getCurrencyCode();
        }
        // The number locale is the client's, converted from the Java form en_US to the tag form
        // en-US.
        String localeTag = ClientLocale.getThreadLocale().toString().replace('_', '-');
        // The value is rounded to two decimals before Intl formatting.
        return String.format(
                "function (value,index) {return new Intl.NumberFormat('%s', {style:'currency',currency:'%s'}).format(value.toFixed(2));}",
                localeTag, localCurrencyCode);
    }
  }

  /**
   * Build the map of text-style.
   *
   * @param font the theme font
   * @return the map
   */
  public static @Nonnull Map<String, Object> getTextStyle(@Nonnull ThemeFont font) {
    Map<String, Object> m = new HashMap<>();
    m.put("fontFamily", font.getName());
    // The theme size is divided by 15. For example, size 150 becomes 10.
    m.put("fontSize", font.getSize() / 15);
    m.put("color", ColorUtils.convertAbgrToHtmlColor(font.getColor()));
    if (font.isBold()) {
      m.put("fontWeight", "bold");
    }
    if (font.isItalic()) {
      m.put("fontStyle", "italic");
    }
    return m;
  }

  /**
   * Build the map of text-style without font-color.
   *
   * @param font the theme font
   * @return the map without color
   */
  public static @Nonnull Map<String, Object> getTextStyleWithoutColor(@Nonnull ThemeFont font) {
    Map<String, Object> m = getTextStyle(font);
    m.remove("color");
    return m;
  }

  /**
   * Converts the color parameter to the rgb string.
   *
   * @param color input color
   * @return a string that can be used within echart
   */
  public static @Nonnull String toRgbString(@Nonnull Color color) {
    // Alpha is dropped; only red, green and blue are written.
    return String.format("rgb(%d,%d,%d)", color.getRed(), color.getGreen(), color.getBlue());
  }

  /**
   * Round up value to significance. Significance is dependent of the value
   * (e.g. value=1735 -> significance=1000 -> result=2000).
   *
   * @param max the value to round up
   * @return the nice ceiling
   */
  public static double niceCeil(double max) {
    // Significance is 10^floor(log10|max|). For example, 1735 gives 1000 and a result of 2000, -37
    // gives 10 and -40, and 0.042 gives 0.01 and 0.05. Exact powers stay unchanged. For 0 the
    // logarithm is -Infinity, so that case is handled by the zero branch.
    double significance = Math.pow(10, Math.floor(Math.log10(Math.abs(max))));
    double result;
    if (max > 0) {
      result = significance * Math.ceil(max / significance);
    } else if (max < 0) {
      result = -significance * Math.ceil(Math.abs(max) / significance);
    } else {
      result = 0;
    }
    return result;
  }

  /**
   * Create series for reference line.
   *
   * @param theme the current theme
   * @return a series without data-points but with a reference style.
   */
  public static @Nonnull Map<@Nonnull String, @Nonnull Object> createReferenceLineSeries(@Nonnull AdHocTheme theme) {
    Map<@Nonnull String, @Nonnull Object> refSerie = new HashMap<>();
    // A silent series ignores mouse events, so the reference line shows no tooltip or highlight.
    refSerie.put("silent", Boolean.TRUE);
    refSerie.put("symbol", "none");
    refSerie.put("label", Map.of("show", false));
    // The single entry places the line at y = 0.
    refSerie.put("data", List.of(Map.of("yAxis", 0)));

    // 0x77 = 119/255, about 47% opacity.
    String refLineColor = ColorUtils.convertAbgrToHtmlColor(theme.getBody().getColor()) + "77"; // 47% opacity

    Map<String, Object> lineStyle = new HashMap<>();
    lineStyle.put("color", refLineColor);
    lineStyle.put("type", "solid");
    refSerie.put("lineStyle", lineStyle);

    return refSerie;
  }
}
