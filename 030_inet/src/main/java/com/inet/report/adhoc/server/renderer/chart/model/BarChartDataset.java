package com.inet.report.adhoc.server.renderer.chart.model;

import com.inet.annotations.JsonData;
import static com.inet.lib.util.StringFunctions.isEmpty;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The dataset for a BarChart object used by PlotlyChartHelper to fill a Plotly chart.
 */
@JsonData
public class BarChartDataset implements b {

  /**
   * Field names are written out as Plotly trace attributes, so renaming one changes the chart
   * output.
   */
  @Nonnull
  private String name;

  /**
   * x and y are kept by reference and are not checked for equal length; Plotly pairs them by
   * index.
   */
  @Nonnull
  private List<@Nonnull Object> x;

  @Nonnull
  private @Nonnull Double @Nonnull [] y;

  @Nonnull
  private String type = "bar";

  @Nonnull
  private Map<String, Object> marker = new HashMap<>();

  /**
   * The empty extra tag hides the secondary hover box that would repeat the trace name.
   */
  @Nonnull
  private String hovertemplate = "%{fullData.name}<br>(%{x}, %{y})<extra></extra>";

  @Nonnull
  private String xhoverformat = "";

  @Nonnull
  private String yhoverformat = "";

  /**
   * Creates a dataset for a BarChart object used by PlotlyChartHelper to fill a Plotly chart.
   *
   * @param name The name to be displayed in the legend for this dataset.
   * @param x The labels for the x-axis, f.i. category names.
   * @param y The values on the y-axis representing the x-values.
   * @param color The color of the bars representing the series data for the dataset.
   * @param xHoverFormat The format string for the value in the header of the tooltip.
   * @param yHoverFormat The format string for the value in the body of the tooltip.
   */
  public BarChartDataset( @Nonnull String name,
                          @Nonnull List<@Nonnull Object> x,
                          @Nonnull Double @Nonnull [] y,
                          @Nonnull Color color,
                          @Nullable String xHoverFormat,
                          @Nullable String yHoverFormat ) {
    this.name = name;
    this.x = x;
    this.y = y;

    // Plotly takes a CSS color string. The Color's alpha is dropped, so pure red gives
    // "rgb(255,0,0)".
    marker.put( "color", String.format( "rgb(%d,%d,%d)", color.getRed(), color.getGreen(), color.getBlue() ) );

    if( !isEmpty( xHoverFormat ) ) {
      xhoverformat = xHoverFormat;
    }
    if( !isEmpty( yHoverFormat ) ) {
      yhoverformat = yHoverFormat;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nonnull
  public @Nonnull Double @Nonnull [] getValues() {
    return y;
  }

  /**
   * Fills the y-values with zeros. Used when this dataset is to be hidden.
   */
  @Override
  public void fillWithZeroValues() {
    // A new array replaces y, so the caller's array stays unchanged. The same length keeps y
    // aligned with x.
    @Nonnull Double [] zeros = new Double [y.length];
    Arrays.fill( zeros, 0.0 );
    y = zeros;
  }
}
