package com.inet.report.adhoc.server.renderer.chart.model;

import com.inet.annotations.JsonData;
import com.inet.lib.util.ColorUtils;
import static com.inet.lib.util.StringFunctions.isEmpty;
import com.inet.report.adhoc.server.theming.AdHocTheme;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The layout for a Scatter object with type: "scatterpolar" rendered by PlotlyChartHelper to fill a Plotly chart.
 */
@JsonData
public class RadarChartLayout extends BaseChartLayout {

  @Nonnull
  private Map<String, Object> polar = new HashMap<>();

  /**
   * @see #RadarChartLayout(AdHocTheme, String)
   */
  @SuppressWarnings( "unused" )
  private RadarChartLayout() {
    this( com.inet.report.adhoc.server.theming.b.kp, null );
  }

  /**
   * Creates the layout for a Scatter object with type: "scatterpolar" rendered by PlotlyChartHelper inside a Plotly chart.
   * @param title The title for the chart to be shown on top.
   */
  public RadarChartLayout( @Nonnull AdHocTheme adHocTheme, @Nullable String title ) {
    super( adHocTheme, title );

    Map<String, Object> axisFont = createFontSettings( adHocTheme.getBody() );
    String axisPaddingColor = toColorForAxes( adHocTheme );

    @Nonnull Map<String, Object> aaxis = new HashMap<>();
    // A category angular axis gives one spoke per category label.
    aaxis.put( "type", "category" );
    aaxis.put( "tickfont", axisFont );
    aaxis.put( "gridcolor", axisPaddingColor );
    aaxis.put( "linecolor", axisPaddingColor );
    aaxis.put( "tickcolor", axisPaddingColor );
    polar.put( "angularaxis", aaxis );

    @Nonnull Map<String, Object> raxis = new HashMap<>();
    raxis.put( "tickfont", axisFont );
    raxis.put( "gridcolor", axisPaddingColor );
    raxis.put( "linecolor", axisPaddingColor );
    raxis.put( "tickcolor", axisPaddingColor );
    polar.put( "radialaxis", raxis );

    // Paper and plot backgrounds stay transparent, but the polar area is filled with the theme's
    // page background.
    polar.put( "bgcolor", ColorUtils.convertAbgrToHtmlColor( adHocTheme.getPageBackgroundColor() ) );
  }

  /**
   * Sets the format for the radial axis ticks.
   *
   * @param tickformat The d3-format string for the value displayed for the ticks on the radial axis.
   */
  public void setRadialAxisTickFormat( @Nullable String tickformat ) {
    // The constructor always stores a HashMap under "radialaxis", so computeIfAbsent normally
    // finds it and the cast holds. An empty format leaves the axis unchanged.
    if( !isEmpty( tickformat ) ) {
      ( (Map<String, Object>)( polar.computeIfAbsent( "radialaxis", x -> new HashMap<>() ) ) ).put( "tickformat", tickformat );
    }
  }
}
