package com.inet.report.adhoc.server.renderer.chart.model;

import com.inet.annotations.JsonData;
import static com.inet.lib.util.StringFunctions.isEmpty;
import com.inet.report.adhoc.server.theming.AdHocTheme;

import static java.lang.Math.abs;
import static java.lang.Math.ceil;
import static java.lang.Math.floor;
import static java.lang.Math.log10;
import static java.lang.Math.pow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The base layout for a Chart object that has formatted and styled x- and y-axes, used by PlotlyChartHelper to fill a Plotly chart.
 * Does not do anything meaningful alone.
 */
@JsonData
public class BaseChartLayoutWithFormattedAxes extends BaseChartLayout {

  private Map<String, Object> xaxis = new HashMap<>();

  private Map<String, Object> yaxis = new HashMap<>();

  /**
   * @see #BaseChartLayoutWithFormattedAxes(boolean, AdHocTheme, String, String)
   */
  @SuppressWarnings( "unused" )
  private BaseChartLayoutWithFormattedAxes() {
    this( true, com.inet.report.adhoc.server.theming.b.kp, null, null );
  }

  /**
   * Creates a base layout for a Chart object used by PlotlyChartHelper to fill a Plotly chart.
   * @param discreteAxisX If true, the X axis will be used as discrete axis, otherwise as continuous.
   * @param adHocTheme The AdHoc theme, used for retrieving the theme parameters for stylization.
   * @param title The title for this chart to be shown on top.
   * @param xAxisFormat The d3-format string for the value displayed for the x-axis ticks.
   */
  public BaseChartLayoutWithFormattedAxes( boolean discreteAxisX,
                                           @Nonnull AdHocTheme adHocTheme,
                                           @Nullable String title,
                                           @Nullable String xAxisFormat ) {
    // set formatting and styling
    super( adHocTheme, title );
    // An empty format leaves Plotly's default tick format on the x axis.
    setFormatForAxisX( xAxisFormat );

    // set axis types and fonts
    if( discreteAxisX ) {
      xaxis.put( "type", "category" );
    } else {
      // continuous axis
      xaxis.put( "rangemode", "tozero" );
    }

    // One map instance is shared by both axes, so changing the tick font of one axis changes the
    // other as well.
    Map<String, Object> axisFont = createFontSettings( adHocTheme.getBody() );
    xaxis.put( "tickfont", axisFont );
    yaxis.put( "tickfont", axisFont );
  }

  /**
   * Sets the color for the axis padding.
   *
   * @param adHocTheme The theme for reading the color settings.
   */
  public void setColorOfAxisX( @Nonnull AdHocTheme adHocTheme ) {
    String axisPaddingColor = toColorForAxes( adHocTheme );
    xaxis.put( "zerolinecolor", axisPaddingColor );
    xaxis.put( "gridcolor", axisPaddingColor );
  }

  /**
   * Sets the color for the axis padding.
   *
   * @param adHocTheme The theme for reading the color settings.
   */
  public void setColorOfAxisY( @Nonnull AdHocTheme adHocTheme ) {
    String axisPaddingColor = toColorForAxes( adHocTheme );
    yaxis.put( "zerolinecolor", axisPaddingColor );
    yaxis.put( "gridcolor", axisPaddingColor );
  }

  /**
   * Sets manual ranges on the y-axis.
   *
   * @param min The minimum y-value displayed.
   * @param max The maximum y-value displayed.
   */
  public void setRangeForAxisY( double min, double max ) {
    // Both ends are rounded away from zero, so min -96 and max 123 give the range [-105, 200].
    List<Double> range = List.of( roundValue( min ), roundValue( max ) );

    // give the chart a bit more space
    yaxis.put( "range", range );
    // The same immutable list is used for both keys, so neither can be edited in place.
    yaxis.put( "initialrange", range );
  }

  /**
   * Round the value.
   *
   * @param value The value to be converted.
   * @return The value rounded up for positive values, otherwise down.
   */
  public static double roundValue( double value ) {
    // This is the power of ten at or below |value|: 123 gives 100 and 0.5 gives 0.1. Zero and NaN
    // end in the last branch and return 0.
    double powerOf10 = pow( 10, floor( log10( abs( value ) ) ) );
    if( value > 0 ) {
      // Rounds up to the next multiple of that power, so 123 becomes 200 and 96 becomes 100.
      double roundedValue = powerOf10 * ceil( value / powerOf10 );
      // Results within 5 percent of the value get extra headroom. 96 rounds to 100, the ratio is
      // 0.96, so 105 is returned. An exact 100 also becomes 105.
      if( ( value / roundedValue ) > 0.95 ) {
        // add a buffer of 5 percent
        roundedValue = roundedValue * 1.05;
      }
      return roundedValue;
    } else if( value < 0 ) {
      // Negatives mirror this: -96 becomes -100 and then -105, because the ratio of two negatives
      // is positive.
      double roundedValue = -powerOf10 * ceil( abs( value ) / powerOf10 );
      if( ( value / roundedValue ) > 0.95 ) {
        // add a buffer of 5 percent
        roundedValue = roundedValue * 1.05;
      }
      return roundedValue;
    } else {
      return 0;
    }
  }

  /**
   * Sets the format for the x-axis ticks.
   *
   * @param format The d3-format string for the value displayed for the x-axis ticks.
   */
  public void setFormatForAxisX( @Nullable String format ) {
    if( !isEmpty( format ) ) {
      xaxis.put( "tickformat", format );
    }
  }

  /**
   * Sets the format for the y-axis ticks.
   *
   * @param format The d3-format string for the value displayed for the y-axis ticks.
   */
  public void setFormatForAxisY( @Nullable String format ) {
    if( !isEmpty( format ) ) {
      yaxis.put( "tickformat", format );
    }
  }

  /**
   * Explicitly sets the text and the values for the ticks on the x-axis.
   *
   * @param ticktext Text of the ticks on the x-axis.
   * @param tickvals Numeric values corresponding to the text of the ticks on the x-axis.
   */
  public void setTicktext( @Nullable List<@Nonnull String> ticktext, @Nullable List<@Nonnull Object> tickvals ) {
    // Both lists are required. If either is null, the axis keeps automatic ticks. Entries pair up
    // by index.
    if( ticktext != null && tickvals != null ) {
      xaxis.put( "tickmode", "array" );
      xaxis.put( "ticktext", ticktext );
      xaxis.put( "tickvals", tickvals );
    }
  }
}
