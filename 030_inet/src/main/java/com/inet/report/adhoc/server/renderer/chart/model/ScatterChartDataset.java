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
 * The dataset for a ScatterChart object used by PlotlyChartHelper to fill a Plotly chart.
 */
@JsonData
public class ScatterChartDataset implements b {

  /**
   * These are the drawing modes the constructor expects. It passes mode through without checking
   * it.
   */
  @Nonnull
  public static final String MODE_MARKERS = "markers";

  @Nonnull
  public static final String MODE_LINES = "lines";

  @Nonnull
  public static final String MODE_LINES_WITH_MARKERS = "lines+markers";

  @Nonnull
  private String name;

  @Nonnull
  private List<@Nonnull Object> x;

  /**
   * Kept by reference and not checked against x for length; Plotly pairs x and y by index.
   */
  @Nonnull
  private @Nonnull Double @Nonnull [] y;

  @Nonnull
  private String mode;

  @Nonnull
  private String type = "scatter";

  @Nonnull
  private String xhoverformat = "";

  @Nonnull
  private String yhoverformat = "";

  /**
   * The empty extra tag hides the secondary hover box holding the trace name.
   */
  @Nonnull
  private String hovertemplate = "%{fullData.name}<br>(%{x}, %{y})<extra></extra>";

  @Nonnull
  private Map<String, Object> marker = new HashMap<>();

  @Nonnull
  private Map<String, Object> line = Map.of( "simplify", false ); // disables the line simplification of Plotly

  /**
   * Creates a dataset for a ScatterChart object used by PlotlyChartHelper to fill a Plotly chart.
   *
   * @param name The name to be displayed in the legend for this dataset.
   * @param mode The determines the drawing mode for the scatter plot: "markers", "lines", "lines+markers".
   * @param x The labels for the x-axis, f.i. category names.
   * @param y The values on the y-axis representing the x-values.
   * @param color The color of the markers and the line representing the series data for the dataset.
   * @param xHoverFormat The format string for the value in the header of the tooltip.
   * @param yHoverFormat The format string for the value in the body of the tooltip.
   */
  public ScatterChartDataset( @Nonnull String name,
                              @Nonnull String mode,
                              @Nonnull List<@Nonnull Object> x,
                              @Nonnull Double @Nonnull [] y,
                              @Nonnull Color color,
                              @Nullable String xHoverFormat,
                              @Nullable String yHoverFormat ) {
    this.name = name;
    this.mode = mode;
    this.x = x;
    this.y = y;

    // The color is set on the markers. The Color's alpha is dropped, so a medium green gives
    // "rgb(0,128,0)".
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
