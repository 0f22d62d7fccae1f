package com.inet.report.adhoc.server.renderer.chart.model;

import com.inet.annotations.JsonData;
import com.inet.report.adhoc.server.theming.AdHocTheme;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The layout for a BarChart object used by PlotlyChartHelper to fill a Plotly chart.
 */
@JsonData
public class BarChartLayout extends BaseChartLayoutWithFormattedAxes {

  @Nonnull
  private String barmode = "group";

  /**
   * @see #BarChartLayout(AdHocTheme, String, String)
   */
  @SuppressWarnings( "unused" )
  private BarChartLayout() {
    // Deserialization builds the layout from the fixed theme b.kp, with no title and no x-axis
    // format.
    this( com.inet.report.adhoc.server.theming.b.kp, null, null );
  }

  /**
   * Creates a layout for a BarChart object used by PlotlyChartHelper to fill a Plotly chart.
   *
   * @param title The title for this chart to be shown on top, f.i. for a PNG rendering.
   * @param xAxisFormat The d3-format string for the value displayed for the x-axis ticks.
   */
  public BarChartLayout( @Nonnull AdHocTheme adHocTheme, @Nullable String title, @Nullable String xAxisFormat ) {
    // true makes the x axis a category axis. Only the y axis then gets the faint grid color.
    super( true, adHocTheme, title, xAxisFormat );

    setColorOfAxisY( adHocTheme );
  }
}
