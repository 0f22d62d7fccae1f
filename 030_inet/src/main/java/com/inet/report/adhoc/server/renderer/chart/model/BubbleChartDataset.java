package com.inet.report.adhoc.server.renderer.chart.model;

import com.inet.annotations.JsonData;
import static com.inet.lib.util.StringFunctions.isEmpty;

import java.awt.Color;
import java.util.Arrays;
import java.util.stream.DoubleStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The dataset for a BubbleChart object used by PlotlyChartHelper to fill a Plotly chart.
 */
@JsonData
public class BubbleChartDataset implements b {

  /**
   * Field names are written out as Plotly trace attributes, and the bubble sizes are in
   * marker.size.
   */
  @Nonnull
  private String name;

  private double @Nonnull [] x;

  private double @Nonnull [] y;

  @Nonnull
  private String mode = "markers";

  @Nonnull
  private Markers marker;

  @Nonnull
  private String xhoverformat = "";

  @Nonnull
  private String yhoverformat = "";

  @Nonnull
  private String hovertemplate = "%{fullData.name}<br>(%{x}, %{y})<extra></extra>";

  /**
   * Creates a dataset for a BubbleChart object used by PlotlyChartHelper to fill a Plotly chart. The x- and y-positions as well as the size and
   * color of the bubbles are set within the Bubble objects.
   *
   * @param name The name to be displayed in the legend for this dataset.
   * @param color The color of the data points representing the series data for the dataset.
   * @param xHoverFormat The format string for the value in the header of the tooltip.
   * @param yHoverFormat The format string for the value in the body of the tooltip.
   * @param bubbles A set of Bubble objects that hold the positions and size of the bubbles to display.
   */
  public BubbleChartDataset( @Nonnull String name,
                             @Nonnull Color color,
                             @Nullable String xHoverFormat,
                             @Nullable String yHoverFormat,
                             @Nonnull Bubble... bubbles ) {
    this.name = name;

    // Positions and sizes are split by index into parallel arrays. With no bubbles, all arrays are
    // empty.
    final int numBubbles = bubbles.length;
    double[] sizes = new double[numBubbles];
    this.x = new double[numBubbles];
    this.y = new double[numBubbles];

    for( int i = 0; i < numBubbles; ++i ) {
      Bubble bubble = bubbles[i];
      this.x[i] = bubble.getX();
      this.y[i] = bubble.getY();
      sizes[i] = bubble.getSize();
    }

    this.marker = new Markers( sizes, color );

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
    // Returns the bubble sizes, not the y-positions, as a boxed copy. Changing the result does not
    // change the dataset.
    return DoubleStream.of( marker.size ).boxed().toArray( Double[]::new );
  }

  /**
   * Fills the values for the bubble sizes with zeros. Used when this dataset is to be hidden.
   */
  @Override
  public void fillWithZeroValues() {
    // Only the sizes are zeroed, so hidden bubbles keep their positions with size 0. The new array
    // keeps the old length.
    double[] zeros = new double [marker.size.length];
    Arrays.fill( zeros, 0.0 );
    marker.size = zeros;
  }

  /**
   * The markers to represent the data points with dots of different sizes.
   */
  @JsonData
  private static class Markers {

    private double @Nonnull [] size;

    private String color;

    /**
     * Creates markers to represent the data points with dots of different colors and sizes.
     *
     * @param bubbleSize The sizes of the data points, defining the bubbles' sizes.
     * @param color The color of the data points representing the series data for the dataset.
     */
    public Markers( double @Nonnull [] bubbleSize, @Nonnull Color color ) {
      this.size = bubbleSize;
      // Plotly takes a CSS color string. The Color's alpha is dropped, so pure blue gives
      // "rgb(0,0,255)".
      this.color = String.format( "rgb(%d,%d,%d)", color.getRed(), color.getGreen(), color.getBlue() );
    }
  }

  /**
   * Holds the data of one single bubble, i.e. the bubble's x- and y-position as well as its size.
   */
  public static class Bubble {

    /**
     * These values are set only in the constructor and have no setters.
     */
    private double x;

    private double y;

    private double size;

    /**
     * Holds the data of one single bubble, i.e. the bubble's position and size.
     *
     * @param x The bubble's x-position.
     * @param y The bubble's y-position.
     * @param size The bubble's size.
     */
    public Bubble( final double x, final double y, final double size ) {
      this.x = x;
      this.y = y;
      this.size = size;
    }

    /**
     * Returns the bubble's x-position.
     *
     * @return The bubble's x-position.
     */
    public double getX() {
      return x;
    }

    /**
     * Returns the bubble's y-position.
     *
     * @return The bubble's y-position.
     */
    public double getY() {
      return y;
    }

    /**
     * Returns the bubble's size.
     *
     * @return The bubble's size
     */
    public double getSize() {
      return size;
    }
  }
}
