package com.inet.report.adhoc.server.renderer.chart.model;

import com.inet.annotations.JsonData;
import com.inet.lib.util.ColorUtils;
import static com.inet.lib.util.StringFunctions.isEmpty;
import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn;
import com.inet.report.adhoc.server.renderer.chart.d;
import com.inet.report.adhoc.server.theming.AdHocTheme;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The base layout for a Chart object used by PlotlyChartHelper to fill a Plotly chart. Does not do anything meaningful alone.
 */
@JsonData
public class BaseChartLayout {

  private boolean autosize = true;

  private String paper_bgcolor = "transparent";

  private String plot_bgcolor = "transparent";

  private boolean showlegend = true;

  /**
   * Paper coordinates run from 0 to 1 across the plot area. x 0.5 centers the horizontal legend,
   * and y -0.3 with a top anchor puts it below the chart.
   */
  private Map<String, Object> legend = new HashMap<>() {
    {
      put( "orientation", "h" );

      put( "xref", "paper" );
      put( "xanchor", "center" );
      put( "x", "0.5" );

      put( "yref", "paper" );
      put( "yanchor", "top" );
      put( "y", "-0.3" );
    }
  };

  private Map<String, Object> margin = new HashMap<>() {
    {
      // Lets Plotly widen the margins so the legend placed outside the plot area fits.
      put( "autoexpand", true );
    }
  };

  private Map<String, Object> title = null;

  private Map<String, Object> hoverlabel = new HashMap<>();

  /**
   * Constructor for JSON serialization. Delegates to {@link #BaseChartLayout(AdHocTheme, String)}.
   */
  @SuppressWarnings( "unused" )
  private BaseChartLayout() {
    this( com.inet.report.adhoc.server.theming.b.kp, null );
  }

  /**
   * Creates a base layout for a Chart object used by PlotlyChartHelper to fill a Plotly chart. Does not do anything meaningful alone.
   *
   * @param title The title for this chart to be shown on top, f.i. for PNG renderings.
   */
  public BaseChartLayout( @Nonnull AdHocTheme adHocTheme, @Nullable String title ) {
    // A null or empty title leaves the title map null, so no title block is added.
    if( !isEmpty( title ) ) {
      com.inet.report.adhoc.server.theming.a kendoTitleFont = adHocTheme.getThemeFontFrom( AdHocTheme.DEFAULT_FONT_FAMILY,
                                                               d.hD,
                                                               d.hC,
                                                               d.hE,
                                                               d.hF,
                                                               d.hG );
      this.title = new HashMap<>() {
        {
          put( "text", title );
          put( "xanchor", "center" );
          put( "xref", "conteinaer" );
          put( "font", createFontSettings( kendoTitleFont ) );
        }
      };
    }
    // The legend and tooltips use the theme body font. Tooltips get it without a color.
    this.legend.put( "font", createFontSettings( adHocTheme.getBody() ) );
    this.hoverlabel.put( "font", createFontSettingsForTooltips( adHocTheme.getBody() ) );
  }

  /**
   * Sets the font settings for a specific map to be inserted into a Plotly chart.
   *
   * @param font The font settings of the AdHoc theme.
   * @return A map representing the font settings for a Plotly chart.
   */
  public static Map<String, Object> createFontSettings( @Nonnull com.inet.report.adhoc.server.theming.a font ) {
    Map<String, Object> fontSettings = new HashMap<>();
    fontSettings.put( "family", font.getName() );
    fontSettings.put( "size", font.aE() / 15 );
    fontSettings.put( "color", ColorUtils.convertAbgrToHtmlColor( font.aX() ) );
    // Each key is added only when its flag is set. Absent keys leave Plotly's defaults, and 700 is
    // the CSS bold weight.
    if( font.aZ() ) {
      fontSettings.put( "weight", 700 );
    }
    if( font.ba() ) {
      fontSettings.put( "style", "italic" );
    }
    if( font.bb() ) {
      fontSettings.put( "lineposition", "under" );
    }

    return fontSettings;
  }

  /**
   * Sets a lighter color for axes in the background of the chart.
   * @param adHocTheme The ad hoc theme that contains the body color.
   * @return Lighter color in the HTML format for this axis, f.i. rgba.
   */
  public static String toColorForAxes(@Nonnull AdHocTheme adHocTheme ) {
    // The appended "22" acts as an alpha channel only when the converted color is in #RRGGBB form.
    // It then gives about 13% opacity (0x22 = 34 of 255).
    return ColorUtils.convertAbgrToHtmlColor( adHocTheme.getBody().aX() ) + "22";
  }

  /**
   * Sets the font settings for a specific map to be inserted into a Plotly chart for tooltip display.
   *
   * @param font The font settings of the AdHoc theme.
   * @return A map representing the font settings for a Plotly chart.
   */
  public static Map<String, Object> createFontSettingsForTooltips( @Nonnull com.inet.report.adhoc.server.theming.a font ) {
    Map<String, Object> fontSettings = createFontSettings( font );
    // The color is dropped so tooltip text is not fixed to the body color and Plotly chooses it.
    fontSettings.remove( "color" );
    return fontSettings;
  }

  /**
   * Converts an AdHoc value format into a D3 format string that Plotly is likely to accept.
   *
   * @param adhocFormat The format that is to be converted.
   * @return A D3 format that Plotly is likely to accept.
   */
  @Nonnull
  public static String toD3Format( @Nullable AbstractFormatableColumn.ValueFormat adhocFormat ) {
    // The empty string means no format. setFormatForAxisX and the other setters skip it.
    String d3Format = "";

    if( adhocFormat == null ) {
      return d3Format;
    }

    switch( adhocFormat ) {
      case UNFORMATTED:
        break;
      // Examples: for 1234.567, ",.0f" gives "1,235", ".0f" gives "1235", ".2f" gives "1234.57"
      // and "$.2f" gives "$1234.57". For 0.256, ".0%" gives "26%" and ".2%" gives "25.60%".
      case NUMBER_FORMAT_INTEGER:
        d3Format = ",.0f";
        break;
      case NUMBER_FORMAT_INTEGER_PLAIN:
        d3Format = ".0f";
        break;
      case NUMBER_FORMAT_PERCENT_INTEGER:
        d3Format = ".0%";
        break;
      case NUMBER_FORMAT_FRACTIONAL:
        d3Format = ".2f";
        break;
      case NUMBER_FORMAT_PERCENT_FRACTIONAL:
        d3Format = ".2%";
        break;
      case NUMBER_FORMAT_CURRENCY:
        d3Format = "$.2f";
        break;
      // Unmapped formats fall back to no format, like UNFORMATTED.
      default:
        break;
    }

    return d3Format;
  }

}
