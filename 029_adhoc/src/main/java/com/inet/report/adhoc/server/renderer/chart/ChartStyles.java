/*
 * Builds option maps for the ECharts JavaScript library, with one public builder per chart family:
 * bar/line, doughnut/pie, radar and scatter. Each builder starts from shared base options for
 * legend, tooltip and title, then adds axes, series and zoom styled from the theme's body font.
 * Helpers turn theme fonts and colours into ECharts text and line styles, produce JavaScript
 * formatter source for value formats, and round axis bounds to a nice number. Map keys follow
 * ECharts option names, since the maps become the chart's option object.
 */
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
 * Utility class to create EChart JSON options maps.
 */
public class ChartStyles
{
    /**
     * When axesLabels is null, only the base options are returned: no axes, series, zoom or grid
     * are added.
     */
    @Nonnull
    public static Map<String, Object> buildBarAndLineOptions( @Nonnull AdHocTheme theme, @Nullable String title,
                                                              double min, double max,
                                                              @Nullable List<String> axesLabels,
                                                              @Nullable List<BarAndLineChartDataset> chartSeries )
    {
        Map<String, Object> options = buildBaseOptions( theme, title );
        if( axesLabels != null )
        {

            Map<String, Object> textStyle = buildTextStyle( theme.getBody() );
            Map<String, Object> xLineStyle = buildAxisStyle( theme, false );
            // Keeps the category axis line at the plot edge instead of moving it to the zero value
            // when values go negative.
            xLineStyle.put( "onZero", false );

            Map<String, Object> yLineStyle = buildAxisStyle( theme, true );

            Map<String, Object> axisOptions = new HashMap<>();
            {
                Map<String, Object> labelOptions = new HashMap<>();
                // Makes every category label a candidate for display and relies on hideOverlap to
                // drop the ones that would collide.
                labelOptions.put( "interval", "0" );
                //hide overlapping autoformatted axisLabels
                labelOptions.put( "hideOverlap", true );
                // Merges the body text style into the label options, so the label rules and the
                // font settings sit in one map.
                labelOptions.putAll( textStyle );
                axisOptions.put( "axisLabel", labelOptions );
                axisOptions.put( "type", "category" );
                axisOptions.put( "data", axesLabels );
                axisOptions.put( "axisLine", xLineStyle );
            }
            options.put( "xAxis", axisOptions );

            axisOptions = new HashMap<>();
            {
                // Both bounds are rounded away from zero, e.g. min 12 and max 234 become 20 and
                // 300, and min -12 becomes -20.
                axisOptions.put( "min", ChartStyles.roundUpToNiceNumber( min ) );
                axisOptions.put( "max", ChartStyles.roundUpToNiceNumber( max ) );
                axisOptions.put( "axisLabel", textStyle );
                axisOptions.put( "splitLine", yLineStyle );
            }
            options.put( "yAxis", axisOptions );

            // A null or empty series list leaves "series" out instead of storing an empty list.
            if( chartSeries != null && !chartSeries.isEmpty() )
            {
                options.put( "series", chartSeries );
            }

            options.put( "dataZoom", buildDataZoom() );
            Map<String, Object> gridOptions = new HashMap<>();
            // Without a title, the plot grid moves up to 10% from the top. With a title, the grid
            // map stays empty and ECharts default spacing applies.
            if( StringFunctions.isEmpty( title ) )
            {
                gridOptions.put( "top", "10%" );
            }
            options.put( "grid", gridOptions );

        }
        return options;

    }

    @Nonnull
    public static Map<String, Object> buildDoughnutAndPieOptions( @Nonnull AdHocTheme theme, @Nullable String title,
                                                                  @Nullable DoughnutAndPieChartDataset chartSeries )
    {
        Map<String, Object> options = buildBaseOptions( theme, title );
        if( chartSeries != null )
        {
            // ECharts takes series as an array, so the single pie dataset is wrapped in a
            // one-element array.
            options.put( "series", new DoughnutAndPieChartDataset[]{ chartSeries } );
        }
        return options;
    }

    @Nonnull
    public static Map<String, Object> buildRadarOptions( @Nonnull AdHocTheme theme, @Nullable String title,
                                                         @Nullable List<String> axesLabels, double min, double max,
                                                         @Nullable RadarChartDataset chartSeries )
    {
        Map<String, Object> options = buildBaseOptions( theme, title );

        // The same faint line style serves both the radial axis lines and the circular split
        // lines.
        Map<String, Object> yLineStyle = buildAxisStyle( theme, true );

        Map<String, Object> radarOptions = new HashMap<>();
        radarOptions.put( "shape", "circle" );
        radarOptions.put( "axisName", buildTextStyle( theme.getBody() ) );
        radarOptions.put( "axisLine", yLineStyle );
        radarOptions.put( "splitLine", yLineStyle );
        options.put( "radar", radarOptions );

        if( axesLabels != null && !axesLabels.isEmpty() )
        {
            // One indicator per label, each with the same min and max, so all spokes share one
            // scale. Unlike the bar and scatter axes, these bounds are not rounded.
            List<Map<String, Object>> indicator = new ArrayList<>();
            for( int i = 0; i < axesLabels.size(); i++ )
            {
                Map<String, Object> categoryIndicator = new HashMap<>();
                categoryIndicator.put( "name", axesLabels.get( i ) );
                categoryIndicator.put( "min", min );
                categoryIndicator.put( "max", max );
                indicator.add( categoryIndicator );
            }

            radarOptions.put( "indicator", indicator );

            // The series is added only together with the indicators; with no labels, the radar
            // gets neither.
            if( chartSeries != null )
            {
                options.put( "series", new RadarChartDataset[]{ chartSeries } );
            }
        }
        return options;
    }

    @Nonnull
    public static Map<String, Object> buildScatterOptions( @Nonnull AdHocTheme theme, @Nullable String title,
                                                           double min, double max,
                                                           @Nullable List<ScatterAndBubbleChartDataset> chartSeries )
    {
        Map<String, Object> options = buildBaseOptions( theme, title );

        Map<String, Object> textStyle = buildTextStyle( theme.getBody() );
        Map<String, Object> xLineStyle = buildAxisStyle( theme, false );
        xLineStyle.put( "onZero", false );

        Map<String, Object> yLineStyle = buildAxisStyle( theme, true );

        // Unlike the bar chart x axis, this one sets no category data and draws split lines as
        // well as an axis line.
        Map<String, Object> axisOptions = new HashMap<>();
        {
            Map<String, Object> labelOptions = new HashMap<>();
            labelOptions.put( "interval", "0" );
            //hide overlapping autoformatted axisLabels
            labelOptions.put( "hideOverlap", true );
            labelOptions.putAll( textStyle );
            axisOptions.put( "axisLabel", labelOptions );
            axisOptions.put( "axisLine", xLineStyle );
            axisOptions.put( "splitLine", yLineStyle );
        }
        options.put( "xAxis", axisOptions );

        axisOptions = new HashMap<>();
        {
            // Uses the same nice-number rounding as the bar chart value axis.
            axisOptions.put( "min", ChartStyles.roundUpToNiceNumber( min ) );
            axisOptions.put( "max", ChartStyles.roundUpToNiceNumber( max ) );
            axisOptions.put( "axisLabel", textStyle );
            axisOptions.put( "axisLine", xLineStyle );
            axisOptions.put( "splitLine", yLineStyle );
        }
        options.put( "yAxis", axisOptions );

        if( chartSeries != null && !chartSeries.isEmpty() )
        {
            options.put( "series", chartSeries );
        }

        options.put( "dataZoom", buildDataZoom() );
        return options;
    }

    @Nonnull
    private static Map<String, Object> buildBaseOptions( @Nonnull AdHocTheme theme, @Nullable String title )
    {
        Map<String, Object> legendOptions = new HashMap<>();
        // Places the legend at the bottom edge of the chart.
        legendOptions.put( "bottom", "0" );
        legendOptions.put( "textStyle", buildTextStyle( theme.getBody() ) );
        Map<String, Object> tooltipOptions = new HashMap<>();
        // The tooltip uses the body font without its colour, because buildTooltipTextStyle drops
        // the colour entry.
        tooltipOptions.put( "textStyle", buildTooltipTextStyle( theme.getBody() ) );
        Map<String, Object> titleOptions = new HashMap<>();
        // A null or empty title adds no title entry at all, rather than an empty one.
        if( !StringFunctions.isEmpty( title ) )
        {
            titleOptions.put( "text", title );
            titleOptions.put( "left", "center" );
            // The title font is read from the chart-specific title keys, on top of the default
            // font family.
            ThemeFont titleFont = theme.getThemeFontFrom( AdHocTheme.DEFAULT_FONT_FAMILY,
                                                          ChartRendererFactory.CHART_TITLE_FONT_COLOR,
                                                          ChartRendererFactory.CHART_TITLE_FONT_SIZE,
                                                          ChartRendererFactory.CHART_TITLE_FONT_BOLD,
                                                          ChartRendererFactory.CHART_TITLE_FONT_ITALIC,
                                                          ChartRendererFactory.CHART_TITLE_FONT_UNDERLINE );
            titleOptions.put( "textStyle", buildTextStyle( titleFont ) );
        }
        Map<String, Object> options = new HashMap<>();
        options.put( "legend", legendOptions );
        options.put( "tooltip", tooltipOptions );
        if( !titleOptions.isEmpty() )
        {
            options.put( "title", titleOptions );
        }
        return options;
    }

    @Nonnull
    private static List<Map<String, Object>> buildDataZoom()
    {
        Map<String, Object> config = new HashMap<>();
        // A single inside zoom lets users zoom and pan within the plot area without a visible
        // slider.
        config.put( "type", "inside" );
        return List.of( config );
    }

    @Nonnull
    public static Map<String, Object> buildAxisStyle( @Nonnull AdHocTheme theme, boolean addAlpha )
    {
        // Takes the body font colour, converted from ABGR to an HTML colour string.
        String color = ColorUtils.convertAbgrToHtmlColor( theme.getBody().getFontColor() );
        if( addAlpha )
        {
            // Appends two hex digits as an alpha channel, giving a faint line in the body colour.
            // The x axis line passes false and keeps the full colour.
            color += "22";
        }
        Map<String, Object> lineStyle = new HashMap<>();
        lineStyle.put( "color", color );
        Map<String, Object> yLineStyle = new HashMap<>();
        // Wrapped as {lineStyle:{color}} so the map can go straight under axisLine or splitLine.
        yLineStyle.put( "lineStyle", lineStyle );
        return yLineStyle;
    }

    /**
     * Creates JS Code to format the axisLabel based on the selected
     * fields.
     *
     * @param dataFields The dataFields
     * @return JS Code to format the values based on the unit.
     */
    public static String buildLegendSelectScript( @Nonnull DataField[] dataFields )
    {
        StringBuilder sb = new StringBuilder();
        // The script hooks the legend toggle event of a chart object named myChart and resets the
        // y-axis label formatter in the browser.
        sb.append( "myChart.on('legendselectchanged', function (params) {" );

        sb.append( "var opt = myChart.getOption();" );
        sb.append( "for (var i = 0; i < opt.series.length; i++) {" );
        sb.append( "var name = opt.series[i].name;" );
        // The formatter array is positional, so series index i uses the formatter built from
        // dataFields[i]. An UNFORMATTED field makes StringBuilder append the text null, which
        // leaves ECharts' default label formatting.
        sb.append( "var formatters = [" );
        for( int i = 0; i < dataFields.length; i++ )
        {
            DataField dataField = dataFields[i];
            if( i > 0 )
            {
                sb.append( ',' );
            }
            sb.append( buildValueFormatter( dataField.getValueFormat() ) );
        }
        sb.append( "];" );
        //if the field is selected, adjust the formatter
        sb.append( "if (params.selected[name]) {" );
        //formatter with the selected fields unit
        sb.append( "opt.yAxis[0].axisLabel.formatter = formatters[i];" );
        sb.append( "break;" );
        sb.append( "}" );
        //restore default formatter
        sb.append( "opt.yAxis[0].axisLabel.formatter = formatters[0];" );
        sb.append( "};" );
        //apply the changes
        sb.append( "myChart.setOption(opt);" );
        sb.append( "});" );
        return sb.toString();
    }

    /**
     * JS function to format the axis values based on selected format style.
     *
     * @param valueFormat to control the the displayed value style
     * @return the js formatter function as String
     */
    @Nullable
    public static String buildValueFormatter( @Nullable AbstractFormatableColumn.ValueFormat valueFormat )
    {
        // Null and UNFORMATTED both return null, meaning no custom formatter.
        if( valueFormat == null )
        {
            return null;
        }
        switch( valueFormat )
        {
            case UNFORMATTED:
                return null;
            case NUMBER_FORMAT_INTEGER:
                return "function (value,index) {return value.toLocaleString();}";
            case NUMBER_FORMAT_INTEGER_PLAIN:
                // toFixed(0) prints bare digits without grouping separators, unlike toLocaleString
                // in the case above.
                return "function (value,index) {return value.toFixed(0);}";
            case NUMBER_FORMAT_PERCENT_INTEGER:
                // Percent formats treat the value as a fraction, e.g. 0.256 shows as 26% here and
                // as 25.60% in the fractional variant.
                return "function (value,index) {return (value * 100).toFixed(0) + '%';}";
            case NUMBER_FORMAT_FRACTIONAL:
                return "function (value,index) {return value.toFixed(2);}";
            case NUMBER_FORMAT_PERCENT_FRACTIONAL:
                return "function (value,index) {return (value * 100).toFixed(2) + '%';}";
            case NUMBER_FORMAT_CURRENCY:
                String currencyCode;
                try
                {
                    // The currency comes from the server's default locale, while the number locale
                    // below comes from the client's thread locale. getInstance(Locale) throws for
                    // a locale without a country, which lands in the catch.
                    currencyCode = Currency.getInstance( Locale.getDefault() ).getCurrencyCode();
                }
                catch( Exception ex )
                {
                    //XXX is the default currency code for undefined currencies
                    currencyCode = Currency.getInstance( "XXX" ).getCurrencyCode();
                }
                // Java locale strings use underscores but the browser's Intl API expects hyphens,
                // e.g. de_DE becomes de-DE.
                String locale = ClientLocale.getThreadLocale().toString().replace( '_', '-' );
                String formatterPattern = "function (value,index) {return new Intl.NumberFormat('%s', "
                    + "{style:'currency',currency:'%s'}).format(value.toFixed(2));}";
                return String.format( formatterPattern, locale, currencyCode );
        }
        return null;
    }

    @Nonnull
    public static Map<String, Object> buildTextStyle( @Nonnull ThemeFont font )
    {
        Map<String, Object> textStyle = new HashMap<>();
        textStyle.put( "fontFamily", font.getName() );
        // The theme font size is divided by 15 for ECharts, e.g. 150 becomes 10.
        textStyle.put( "fontSize", font.getFontSize() / 15 );
        textStyle.put( "color", ColorUtils.convertAbgrToHtmlColor( font.getFontColor() ) );
        if( font.isBold() )
        {
            textStyle.put( "fontWeight", "bold" );
        }
        if( font.isItalic() )
        {
            textStyle.put( "fontStyle", "italic" );
        }
        return textStyle;
    }

    @Nonnull
    public static Map<String, Object> buildTooltipTextStyle( @Nonnull ThemeFont font )
    {
        // Copies the regular text style and drops only the colour, so family, size, weight and
        // style still apply.
        Map<String, Object> textStyle = buildTextStyle( font );
        textStyle.remove( "color" );
        return textStyle;
    }

    @Nonnull
    public static String toRgbString( @Nonnull Color color )
    {
        // Only red, green and blue are written; any alpha in the colour is dropped.
        return String.format( "rgb(%d,%d,%d)", color.getRed(), color.getGreen(), color.getBlue() );

    }

    /**
     * Rounds the number away from zero to the next multiple of its power of ten magnitude for use on the axis.
     *
     * @param number the number to round
     * @return the rounded number, e.g. 300 for 234
     */
    public static double roundUpToNiceNumber( double number )
    {
        // The magnitude is the power of ten at or below the absolute value, e.g. 234 gives 100 and
        // 0.05 gives 0.01.
        double magnitude = Math.pow( 10, Math.floor( Math.log10( Math.abs( number ) ) ) );
        if( number > 0 )
        {
            // Positive numbers round up to the next multiple of the magnitude. For 234: 234 / 100
            // = 2.34, ceil gives 3, so the result is 300. Exact multiples such as 200 stay
            // unchanged.
            return magnitude * Math.ceil( number / magnitude );
        }
        if( number < 0 )
        {
            // Negative numbers round away from zero, e.g. -234 gives -300.
            return -magnitude * Math.ceil( Math.abs( number ) / magnitude );
        }
        // Zero returns 0, and so does NaN, which fails both comparisons. For zero, the infinite
        // logarithm above is never used.
        return 0;
    }

    /**
     * Creates a Line with the ZERO offset.
     *
     * @param theme The theme
     * @return Map with options for mark line
     */
    @Nonnull
    public static Map<String, Object> buildReferenceLine( @Nonnull AdHocTheme theme )
    {
        @Nonnull
        Map<String, Object> markLine = new HashMap<>();
        // The line ignores mouse interaction, has no end symbols and no label, so it shows only as
        // a plain line.
        markLine.put( "silent", Boolean.TRUE );
        markLine.put( "symbol", "none" );
        markLine.put( "label", Map.of( "show", Boolean.FALSE ) );
        // Draws one horizontal line at y value 0.
        markLine.put( "data", List.of( Map.of( "yAxis", 0 ) ) );
        // Uses a different alpha suffix than the axis styles, so the zero line differs from the
        // split lines.
        String color = ColorUtils.convertAbgrToHtmlColor( theme.getBody().getFontColor() ) + "77";
        Map<String, Object> lineStyle = new HashMap<>();
        lineStyle.put( "color", color );
        lineStyle.put( "type", "solid" );
        markLine.put( "lineStyle", lineStyle );
        return markLine;
    }
}
