package com.inet.report.adhoc.server.renderer.chart.model;

import com.inet.annotations.JsonData;
import com.inet.report.adhoc.server.renderer.chart.ChartStyles;
import com.inet.report.adhoc.server.theming.AdHocTheme;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A model for scatter and bubble charts
 */
@JsonData
public class ScatterAndBubbleChartDataset {

  /**
   * The JSON-facing model uses field names as output keys, so renaming a field changes the
   * serialized form.
   */
  @Nonnull
  private String name;
  @Nonnull
  private Object @Nonnull [][] data;
  @Nonnull
  private String type = "scatter";
  @Nonnull
  private Map<String, Object> itemStyle = new HashMap<>();
  @Nonnull
  private Map<String, Object> markLine = new HashMap<>();


  /**
   * Creates a new dataset for a scatter or bubble chart.
   *
   * @param label label for the dataset
   * @param color color in which the dataset is to be displayed
   * @param valuesX valuesX of each data point of the dataset
   * @param valuesY valuesY of each data point of the dataset
   * @param formattedValueX formattedValueX of each data point of the dataset
   * @param formattedValueY formattedValueY of each data point of the dataset
   * @param optionalValueR optional, creates a bubble chart instead of a scatter chart if not null
   * @param theme contains theme config
   */
  public ScatterAndBubbleChartDataset( @Nonnull String label,
                                       @Nonnull Color color,
                                       @Nonnull Double @Nonnull [] valuesX,
                                       @Nonnull Double @Nonnull [] valuesY,
                                       @Nonnull String @Nonnull [] formattedValueX,
                                       @Nonnull String @Nonnull [] formattedValueY,
                                       @Nonnull Double @Nullable [] optionalValueR,
                                       @Nonnull AdHocTheme theme )
  {
    name = label;

    // All input arrays are indexed by the length of valuesX, so each must be at least that long or
    // an index error occurs.
    data = new Object[valuesX.length][];

    // each data point holds x, y, the formatted x and y and optionally the radius
    if( optionalValueR != null ) {
      // Bubble points carry a fifth entry, the radius, which comes from optionalValueR at the same
      // index.
      for( int i = 0; i < data.length; ++i ) {
        data[i] = new Object[] { valuesX[i], valuesY[i], formattedValueX[i], formattedValueY[i], optionalValueR[i] };
      }
    } else {
      for( int i = 0; i < data.length; ++i ) {
        data[i] = new Object[] { valuesX[i], valuesY[i], formattedValueX[i], formattedValueY[i] };
      }
    }

    // The series color is stored in the style map in the converted form that ChartStyles produces.
    itemStyle.put( "color", ChartStyles.convertColor( color ) );

    // add a markLine if there are negative values
    for( Double value : valuesY ) {
      // A null y value is skipped.
      if( value != null && value < 0 ) {
        markLine.putAll( ChartStyles.createMarkLine( theme ) );
        break;
      }
    }
  }

  /**
   * @return the label to get and set
   */
  @Nonnull
  public String getName() {
    return name;
  }

  /**
   * @param newName new label to get and set
   */
  public void setName( @Nonnull String newName ) {
    name = newName;
  }
}
