/*
 * Renders stacked XY area charts where non-negative values stack upward on the running positive
 * total of the lower series and negative values stack downward on the running negative total. Each
 * drawItem call builds two polygons around one data point, reaching halfway to its left and right
 * neighbours. It appends them to per-series fill paths and appends boundary lines to per-series
 * outline paths, plus one extra path for the top series' outer edge and end caps. These paths are
 * shared instance state, created lazily by initPaths and painted together once series 0 reaches
 * its last item in pass 0, after which setupDone forces fresh paths. Pass 1 paints nothing but
 * item labels.
 */
package com.inet.report.chart.jfree.renderer;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.labels.XYItemLabelGenerator;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StackedXYAreaRenderer2;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.chart.urls.XYURLGenerator;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.TableXYDataset;
import org.jfree.data.xy.XYDataset;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.jfree.ui.RectangleEdge;

public class PosNegStackedAreaRenderer extends StackedXYAreaRenderer2 {
  
  private static final long serialVersionUID = -7752676509764539182L;
  
  /**
   * One fill path per series, collecting every left and right segment polygon of that series until
   * pass 0 paints them all at once.
   */
  private GeneralPath[] fillPaths = null;
  /**
   * One outline path per series holding the lower boundary of each segment, plus a final entry at
   * index seriesCount that collects the upper edge of the top series and the vertical lines
   * closing the chart's ends; hence the length seriesCount + 1.
   */
  private GeneralPath[] outlinePaths = null;
  /**
   * False whenever the next drawItem call must rebuild the paths; set by initPaths, cleared after
   * painting in pass 0 and on every pass-1 item.
   */
  private boolean setupDone = false;
  /**
   * Series count seen by the last initPaths call, -1 before that; sizes the arrays and identifies
   * the top series as seriesCount - 1.
   */
  private int seriesCount = -1;
  
  
  /**
   * Creates a renderer with no tool tip or URL generator.
   */
  public PosNegStackedAreaRenderer() {
    this(null, null);
    this.setupDone = false;
  }
  
  public PosNegStackedAreaRenderer(XYToolTipGenerator labelGenerator, XYURLGenerator urlGenerator) {
    super(labelGenerator, urlGenerator);
    this.setupDone = false;
  }
  
  
  /**
   * Reads the series count and creates empty fill and outline paths for each series plus the extra
   * outline path. Only DefaultTableXYDataset is tested; any other dataset is cast to
   * TimeTableXYDataset, so a dataset of a third type fails here with a ClassCastException.
   */
  private void initPaths(XYDataset dataset) {
    if (dataset instanceof DefaultTableXYDataset) {
      this.seriesCount = ((DefaultTableXYDataset)dataset).getSeriesCount();
    } else {
      this.seriesCount = ((TimeTableXYDataset)dataset).getSeriesCount();
    }
    
    this.fillPaths = new GeneralPath[this.seriesCount];
    this.outlinePaths = new GeneralPath[(this.seriesCount + 1)];
    
    for (int i = 0; i < this.seriesCount; i++) {
      this.fillPaths[i] = new GeneralPath();
      this.outlinePaths[i] = new GeneralPath();
    }
    this.outlinePaths[this.seriesCount] = new GeneralPath();
    
    this.setupDone = true;
  }
  
  /**
   * Draws the area segment around one item. Positive and negative values are stacked separately. The fill and outline paths
   * of all series are collected and painted once the last item of the first series has been processed.
   * 
   * @param g2
   *          the graphics device.
   * @param state
   *          the renderer state.
   * @param dataArea
   *          the area within which the data is being drawn.
   * @param info
   *          collects chart rendering information for return to caller.
   * @param plot
   *          the plot (can be used to obtain standard color information etc).
   * @param domainAxis
   *          the domain axis.
   * @param rangeAxis
   *          the range axis.
   * @param dataset
   *          the dataset.
   * @param series
   *          the series index (zero-based).
   * @param item
   *          the item index (zero-based).
   * @param crosshairState
   *          crosshair information for the plot.
   * @param pass
   *          the pass index.
   */
  @Override
  public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot,
                       ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series, int item,
                       CrosshairState crosshairState,
                       int pass) {
    // The paths are shared across calls, so they are created only on the first item of a rendering
    // or after a previous call cleared the flag.
    if (this.setupDone == false) { // create the paths for a new rendering
      initPaths(dataset);
    }

    // setup for collecting optional entity info...
    PlotOrientation orientation = plot.getOrientation();
    Shape sharedLine = null;
    Line2D.Double orthogonalLine1 = null;
    EntityCollection entities = null;
    // Without rendering info no chart entities are recorded.
    if (info != null) {
      entities = info.getOwner().getEntityCollection();
    }

    // Requires a TableXYDataset, whose series share one set of x values, so the same item index
    // picks matching points across series in cumulativeValues.
    TableXYDataset tableData = (TableXYDataset) dataset;
    // get quantitative values for neighbors
    double x = dataset.getXValue(series, item);
    double y = dataset.getYValue(series, item);
    // Replace NaN with zero
    if (Double.isNaN(y)) {
      y = 0.0;
    }

    // Base of this item: index 0 holds the sum of negative values and index 1 the sum of
    // non-negative values of all lower series at the same item.
    double[] lastStackedVal = cumulativeValues(tableData, series, item);
    
    // left neighbor
    double lastX = dataset.getXValue(series, Math.max(item - 1, 0));

    double lastY = dataset.getYValue(series, Math.max(item - 1, 0));
    // Replace NaN with zero
    if (Double.isNaN(lastY)) {
      lastY = 0.0;
    }

    double[] lastLastStackedVal = cumulativeValues(tableData, series, Math.max(item - 1, 0));

    int dataItemCount = dataset.getItemCount(series);
    // right neighbor
    double nextX = dataset.getXValue(series, Math.min(item + 1, dataItemCount - 1));

    double nextY = dataset.getYValue(series, Math.min(item + 1, dataItemCount - 1));
    // Replace NaN with zero
    if (Double.isNaN(nextY)) {
      nextY = 0.0;
    }

    double[] nextStackedVal = cumulativeValues(tableData, series, Math.min(item + 1, dataItemCount - 1));

    // Segment boundaries sit halfway between neighbours: with x values 10, 20, 30 and item 1,
    // leftX = 15 and rightX = 25.
    double leftX = (lastX + x) / 2.0;
    double rightX = (x + nextX) / 2.0;
    // averageBounds always takes the mean and feeds the averaged top edge, while
    // averageExcludingZero drops to zero when either base is zero and gives the base at the
    // midpoint.
    double[] leftAvgY = averageBounds(lastLastStackedVal, lastStackedVal);
    double[] rightAvgY = averageBounds(lastStackedVal, nextStackedVal);
    double[] leftY = averageExcludingZero(lastLastStackedVal, lastStackedVal);
    double[] rightY = averageExcludingZero(lastStackedVal, nextStackedVal);

    RectangleEdge xAxisLocation = plot.getDomainAxisEdge();

    // Axis values become Java2D coordinates; the horizontal branches below use them with x and y
    // swapped.
    float transX = (float) domainAxis.valueToJava2D(x, dataArea, xAxisLocation);
    float transLX = (float) domainAxis.valueToJava2D(leftX, dataArea, xAxisLocation);
    float transRX = (float) domainAxis.valueToJava2D(rightX, dataArea, xAxisLocation);

    // Snap left and right boundaries to the nearest pixel
    transX = Math.round(transX);
    float transLXSnapped = Math.round(transLX);
    float transRXSnapped = Math.round(transRX);

    RectangleEdge yAxisLocation = plot.getRangeAxisEdge();

    GeneralPath leftPath = new GeneralPath();
    GeneralPath rightPath = new GeneralPath();
    float transY2;
    // Non-negative value: stacked upward from the positive base (index 1). transY2 is the item's
    // top at x and is reused for the entity and label anchor.
    if (y >=0) {
       transY2 =(float)rangeAxis.valueToJava2D(y+lastStackedVal[1], dataArea, yAxisLocation);
       float transLY =(float)rangeAxis.valueToJava2D(lastStackedVal[1], dataArea, yAxisLocation);
       float transLeftLY = (float) rangeAxis.valueToJava2D(leftY[1], dataArea, yAxisLocation);
        // Both values on the same side: the left half is a quadrilateral whose top at leftX is the
        // mean of the two values plus the averaged base. Example: lastY = 6, y = 2 and bases 4 and
        // 4 give (6 + 2) / 2 + 4 = 8 at leftX, against 2 + 4 = 6 at x.
        if (lastY >= 0) {
          Line2D.Double currentLine = null;
          float transLeftLYAvg = (float) rangeAxis.valueToJava2D((float)((lastY + y) / 2.0 + leftAvgY[1]), dataArea, yAxisLocation);

          // Points are (x, y) for vertical plots; the horizontal branch builds the same shapes
          // with the coordinates swapped.
          if (orientation == PlotOrientation.VERTICAL) {
            leftPath.moveTo(transX, transY2);
            leftPath.lineTo(transX, transLY);
            leftPath.lineTo(transLXSnapped, transLeftLY);
            leftPath.lineTo(transLXSnapped, transLeftLYAvg);
            leftPath.closePath();
            // Lower edge of the segment, kept in this series' outline so the boundary between
            // stacked series is drawn.
            currentLine = new Line2D.Double(transX, transLY, transLXSnapped, transLeftLY);
            // Only the top series adds its upper edge to the extra outline path, which traces the
            // outer border of the whole stack.
            if (series == this.seriesCount - 1) {
              orthogonalLine1 = new Line2D.Double(transX, transY2, transLXSnapped, transLeftLYAvg);
            }
          } else {
            leftPath.moveTo(transY2, transX);
            leftPath.lineTo(transLY, transX);
            leftPath.lineTo(transLeftLY, transLXSnapped);
            leftPath.lineTo(transLeftLYAvg, transLXSnapped);
            leftPath.closePath();
            currentLine = new Line2D.Double(transLY, transX, transLeftLY, transLXSnapped);
            if (series == this.seriesCount - 1) {
              orthogonalLine1 = new Line2D.Double(transY2, transX, transLeftLYAvg, transLXSnapped);
            }
          }
          
          if (currentLine != null) {
            this.outlinePaths[series].append(currentLine, false);
          }
          
          // At the first item the top series closes the chart's left end with a vertical line from
          // the zero value up to its top at leftX, which equals x there.
          if (item == 0 && series == this.seriesCount - 1) {
            if (orientation == PlotOrientation.VERTICAL) {
              this.outlinePaths[this.seriesCount].append(new Line2D.Double(transLXSnapped, (float) rangeAxis.valueToJava2D(0.0, dataArea, yAxisLocation),
                                                                            transLXSnapped, transLeftLYAvg), false);
            } else {
              this.outlinePaths[this.seriesCount].append(new Line2D.Double((float) rangeAxis.valueToJava2D(0.0, dataArea, yAxisLocation), transLXSnapped,
                                                                            transLeftLYAvg, transLXSnapped), false);
            }
          }
          if (series == this.seriesCount - 1) {
            if (orthogonalLine1!= null) {
              this.outlinePaths[this.seriesCount].append(orthogonalLine1, false);
            }
          }
        } else {
          // The left neighbour is negative, so this sign has nothing to join on the left: the left
          // half is a triangle narrowing from the full height at x to the base at the midpoint.
          Line2D.Double currentLine = null;
          if (orientation == PlotOrientation.VERTICAL) {
            leftPath.moveTo(transX, transLY);
            leftPath.lineTo(transX, transY2);
            leftPath.lineTo(transLXSnapped, transLeftLY);
            leftPath.closePath();
            currentLine = new Line2D.Double(transX, transLY, transLXSnapped, transLeftLY);
            if (series == this.seriesCount - 1) {
              orthogonalLine1 = new Line2D.Double(transX, transY2, transLXSnapped, transLeftLY);
            }
          } else {
            leftPath.moveTo(transLY, transX);
            leftPath.lineTo(transY2, transX);
            leftPath.lineTo(transLeftLY, transLXSnapped);
            leftPath.closePath();
            currentLine = new Line2D.Double(transLY, transX, transLeftLY, transLXSnapped);
            if (series == this.seriesCount - 1) {
              orthogonalLine1 = new Line2D.Double(transY2, transX, transLeftLY, transLXSnapped);
            }
          }
          if (currentLine != null) {
            this.outlinePaths[series].append(currentLine, false);
          }

          if (series == this.seriesCount - 1) {
            if (orthogonalLine1 != null) {
              this.outlinePaths[this.seriesCount].append(orthogonalLine1, false);
            }
          }
        }
  
       
        // Right half, built like the left half but towards rightX and the next value.
        float transRightLY = (float) rangeAxis.valueToJava2D(rightY[1], dataArea, yAxisLocation);
        // Same-sign neighbour on the right: quadrilateral whose top at rightX is (y + nextY) / 2
        // plus the averaged base.
        if (nextY >= 0) {
          Line2D.Double currentLine = null;
          float transRightLYAvg = (float) rangeAxis.valueToJava2D(
              (float) ((y + nextY) / 2.0 + rightAvgY[1]), dataArea, yAxisLocation);

          if (orientation == PlotOrientation.VERTICAL) {
            rightPath.moveTo(transX, transLY);
            rightPath.lineTo(transX, transY2);
            rightPath.lineTo(transRXSnapped, transRightLYAvg);
            rightPath.lineTo(transRXSnapped, transRightLY);
            rightPath.closePath();
            currentLine = new Line2D.Double(transX, transLY, transRXSnapped, transRightLY);
            if (series == this.seriesCount - 1) {
              orthogonalLine1 = new Line2D.Double(transX, transY2, transRXSnapped, transRightLYAvg);
            }
          } else {
            rightPath.moveTo(transLY, transX);
            rightPath.lineTo(transY2, transX);
            rightPath.lineTo(transRightLYAvg, transRXSnapped);
            rightPath.lineTo(transRightLY, transRXSnapped);
            rightPath.closePath();
            currentLine = new Line2D.Double(transLY, transX, transRightLY, transRXSnapped);
            if (series == this.seriesCount - 1) {
              orthogonalLine1 = new Line2D.Double(transY2, transX, transRightLYAvg, transRXSnapped);
            }
          }
          if (currentLine != null) {
            this.outlinePaths[series].append(currentLine, false);
          }
          
          // At the last item the top series closes the chart's right end with a vertical line from
          // zero to its top at rightX.
          if (item == dataItemCount - 1 && series == this.seriesCount - 1) {
            if (orientation == PlotOrientation.VERTICAL) {
              this.outlinePaths[this.seriesCount]
                  .append(new Line2D.Double(transRXSnapped, (float) rangeAxis.valueToJava2D(0.0, dataArea, yAxisLocation), transRXSnapped, transRightLYAvg),
                          false);
            } else {
              this.outlinePaths[this.seriesCount]
                  .append(new Line2D.Double((float) rangeAxis.valueToJava2D(0.0, dataArea, yAxisLocation), transRXSnapped, transRightLYAvg, transRXSnapped),
                          false);
            }
          }
          
          if (series == this.seriesCount - 1) {
            if (orthogonalLine1 != null) {
              this.outlinePaths[this.seriesCount].append(orthogonalLine1, false);
            }
          }
          
        } else {
          // Next value is negative: triangle tapering to the base at rightX, as in the left-hand
          // case.
          Line2D.Double currentLine = null;
          if (orientation == PlotOrientation.VERTICAL) {
            rightPath.moveTo(transX, transLY);
            rightPath.lineTo(transX, transY2);
            rightPath.lineTo(transRXSnapped, transRightLY);
            rightPath.closePath();
            currentLine = new Line2D.Double(transX, transLY, transRXSnapped, transRightLY);
            if (series == this.seriesCount - 1) {
              // When the first item of the top series changes sign to the right, its left end is
              // closed by a vertical line at x itself, from its top to the base level used at
              // rightX.
              if (item == 0) {
                Line2D.Double dLine1 = new Line2D.Double(transX, transY2, transX, transRightLY);
                if (dLine1 != null) {
                  this.outlinePaths[this.seriesCount].append(dLine1, false);
                }
              }
              orthogonalLine1 = new Line2D.Double(transX, transY2, transRXSnapped, transRightLY);
            }
            
          } else {
            rightPath.moveTo(transLY, transX);
            rightPath.lineTo(transY2, transX);
            rightPath.lineTo(transRightLY, transRXSnapped);
            rightPath.closePath();
            currentLine = new Line2D.Double(transLY, transX, transRightLY, transRXSnapped);
            if (series == this.seriesCount - 1) {
              if (item == 0) {
                Line2D.Double dLine1 = new Line2D.Double(transY2, transX, transRightLY, transX);
                if (dLine1 != null) {
                  this.outlinePaths[this.seriesCount].append(dLine1, false);
                }
              }
              orthogonalLine1= new Line2D.Double(transY2, transX, transRightLY, transRXSnapped);
            }
          }
          if (currentLine != null) {
            this.outlinePaths[series].append(currentLine, false);
          }
          if (series == this.seriesCount - 1) {
            if (orthogonalLine1 != null) {
              this.outlinePaths[this.seriesCount].append(orthogonalLine1, false);
            }
          }
        }
    } else {
       // Negative value: stacked downward from the negative base (index 0); the branches mirror
       // the positive case with the neighbour sign tests swapped.
       transY2 =(float)rangeAxis.valueToJava2D(y+lastStackedVal[0], dataArea, yAxisLocation);
       float transLY =(float)rangeAxis.valueToJava2D(lastStackedVal[0], dataArea, yAxisLocation);
       float transLeftLY = (float) rangeAxis.valueToJava2D(leftY[0], dataArea, yAxisLocation);
        Line2D.Double currentLine = null;
        // Left neighbour non-negative: triangle narrowing to the negative base at leftX.
        if (lastY >= 0) {
          if (orientation == PlotOrientation.VERTICAL) {
            leftPath.moveTo(transX, transLY);
            leftPath.lineTo(transX, transY2);
            leftPath.lineTo(transLXSnapped, transLeftLY);
            leftPath.closePath();
            currentLine = new Line2D.Double(transX, transLY, transLXSnapped, transLeftLY);
            if (series == this.seriesCount - 1) {
              orthogonalLine1 = new Line2D.Double(transX, transY2, transLXSnapped, transLeftLY);
            }
          } else {
            leftPath.moveTo(transLY, transX);
            leftPath.lineTo(transY2, transX);
            leftPath.lineTo(transLeftLY, transLXSnapped);
            leftPath.closePath();
            currentLine = new Line2D.Double(transLY, transX, transLeftLY, transLXSnapped);
            if (series == this.seriesCount - 1) {
              orthogonalLine1 = new Line2D.Double(transY2, transX, transLeftLY, transLXSnapped);
            }
          }
          if (currentLine != null) {
            this.outlinePaths[series].append(currentLine, false);
          }
          // For a negative top-series value at the last item, the right end is closed at x itself
          // by a vertical line from zero to the item's bottom.
          if (item == dataItemCount - 1 && series == this.seriesCount - 1) {
            if (orientation == PlotOrientation.VERTICAL) {
              this.outlinePaths[this.seriesCount]
                  .append(new Line2D.Double(transX, (float) rangeAxis.valueToJava2D(0.0, dataArea, yAxisLocation), transX, transY2),
                          false);
            } else {
              this.outlinePaths[this.seriesCount]
                  .append(new Line2D.Double((float) rangeAxis.valueToJava2D(0.0, dataArea, yAxisLocation), transX, transY2, transX),
                          false);
            }
          }
          if (series == this.seriesCount - 1) {
            if (orthogonalLine1 != null) {
              this.outlinePaths[this.seriesCount].append(orthogonalLine1, false);
            }
          }
        } else {
          // Both negative: quadrilateral whose bottom at leftX is the mean of the two values plus
          // the averaged negative base.
          float transLeftLYAvg = (float) rangeAxis.valueToJava2D((float)((lastY + y) / 2.0 + leftAvgY[0]), dataArea, yAxisLocation);

          if (orientation == PlotOrientation.VERTICAL) {
            
            leftPath.moveTo(transX, transY2);
            leftPath.lineTo(transX, transLY);
            leftPath.lineTo(transLXSnapped, transLeftLY);
            leftPath.lineTo(transLXSnapped, transLeftLYAvg);
            leftPath.closePath();
            currentLine = new Line2D.Double(transLXSnapped, transLeftLY, transX, transLY);
            if (series == this.seriesCount - 1) {
              orthogonalLine1 = new Line2D.Double(transX, transY2, transLXSnapped, transLeftLYAvg);
            }
          } else {
            leftPath.moveTo(transY2, transX);
            leftPath.lineTo(transLY, transX);
            leftPath.lineTo(transLeftLY, transLXSnapped);
            leftPath.lineTo(transLeftLYAvg, transLXSnapped);
            leftPath.closePath();
            currentLine = new Line2D.Double(transLY, transX, transLeftLY, transLXSnapped);
            if (series == this.seriesCount - 1) {
              orthogonalLine1 = new Line2D.Double(transLeftLYAvg, transLXSnapped, transY2, transX);
            }
          }
          if (currentLine != null) {
            this.outlinePaths[series].append(currentLine, false);
          }
          if (item == dataItemCount - 1 && series == this.seriesCount - 1) {
            if (orientation == PlotOrientation.VERTICAL) {
              this.outlinePaths[this.seriesCount]
                  .append(new Line2D.Double(transX, (float) rangeAxis.valueToJava2D(0.0, dataArea, yAxisLocation), transX, transY2),
                          false);
            } else {
              this.outlinePaths[this.seriesCount]
                  .append(new Line2D.Double((float) rangeAxis.valueToJava2D(0.0, dataArea, yAxisLocation), transX, transY2, transX),
                          false);
            }
          }
          if (series == this.seriesCount - 1) {
            if (orthogonalLine1 != null) {
              this.outlinePaths[this.seriesCount].append(orthogonalLine1, false);
            }
          }
        }
  
        // Right half for a negative value: triangle when the next value is non-negative,
        // quadrilateral otherwise.
        float transRightLY = (float) rangeAxis.valueToJava2D(rightY[0], dataArea, yAxisLocation);
        if (nextY >= 0) {
          if (orientation == PlotOrientation.VERTICAL) {
            rightPath.moveTo(transX, transLY);
            rightPath.lineTo(transX, transY2);
            rightPath.lineTo(transRXSnapped, transRightLY);
            rightPath.closePath();
            currentLine = new Line2D.Double(transX, transLY, transRXSnapped, transRightLY);
            if (series == this.seriesCount - 1) {
              orthogonalLine1 = new Line2D.Double(transX, transY2, transRXSnapped, transRightLY);
            }
          } else {
            rightPath.moveTo(transLY, transX);
            rightPath.lineTo(transY2, transX);
            rightPath.lineTo(transRightLY, transRXSnapped);
            rightPath.closePath();
            currentLine = new Line2D.Double(transLY, transX, transRightLY, transRXSnapped);
            if (series == this.seriesCount - 1) {
              orthogonalLine1 = new Line2D.Double(transY2, transX, transRightLY, transRXSnapped);
            }
          }
          if (currentLine != null) {
            this.outlinePaths[series].append(currentLine, false);
          }
          // At the first item a negative top-series value closes the left end with a vertical line
          // at x from zero to the item's bottom.
          if (item == 0 && series == this.seriesCount - 1) {
            if (orientation == PlotOrientation.VERTICAL) {
              this.outlinePaths[this.seriesCount]
                  .append(new Line2D.Double(transX, (float) rangeAxis.valueToJava2D(0.0, dataArea, yAxisLocation), transX, transY2),
                          false);
            } else {
              this.outlinePaths[this.seriesCount]
                  .append(new Line2D.Double((float) rangeAxis.valueToJava2D(0.0, dataArea, yAxisLocation), transX, transY2, transX),
                          false);
            }
          }
          if (series == this.seriesCount - 1) {
            if (orthogonalLine1 != null) {
              this.outlinePaths[this.seriesCount].append(orthogonalLine1, false);
            }
          }
        } else {
          float transRightLYAvg = (float) rangeAxis.valueToJava2D(
              (float) ((y + nextY) / 2.0 + rightAvgY[0]), dataArea, yAxisLocation);
         
          if (orientation == PlotOrientation.VERTICAL) {
            rightPath.moveTo(transX, transLY);
            rightPath.lineTo(transX, transY2);
            rightPath.lineTo(transRXSnapped, transRightLYAvg);
            rightPath.lineTo(transRXSnapped, transRightLY);
            rightPath.closePath();
            currentLine = new Line2D.Double(transX, transLY, transRXSnapped, transRightLY);
            if (series == this.seriesCount - 1) {
              orthogonalLine1 = new Line2D.Double(transX, transY2, transRXSnapped, transRightLYAvg);
            }
          } else {
            rightPath.moveTo(transLY, transX);
            rightPath.lineTo(transY2, transX);
            rightPath.lineTo(transRightLYAvg, transRXSnapped);
            rightPath.lineTo(transRightLY, transRXSnapped);
            rightPath.closePath();
            currentLine = new Line2D.Double(transLY, transX, transRightLY, transRXSnapped);
            if (series == this.seriesCount - 1) {
              orthogonalLine1 = new Line2D.Double(transY2, transX, transRightLYAvg, transRXSnapped);
            }
          }
          if (currentLine != null) {
            this.outlinePaths[series].append(currentLine, false);
          }
          
          if (item == 0 && series == this.seriesCount - 1) {
            if (orientation == PlotOrientation.VERTICAL) {
              this.outlinePaths[this.seriesCount]
                  .append(new Line2D.Double(transX, (float) rangeAxis.valueToJava2D(0.0, dataArea, yAxisLocation), transX, transY2),
                          false);
            } else {
              this.outlinePaths[this.seriesCount]
                  .append(new Line2D.Double((float) rangeAxis.valueToJava2D(0.0, dataArea, yAxisLocation), transX, transY2, transX),
                          false);
            }
          }
          if (series == this.seriesCount - 1) {
            if (orthogonalLine1 != null) {
              this.outlinePaths[this.seriesCount].append(orthogonalLine1, false);
            }
          }
          
        }
    }
   
       
    // Only pass 0 paints geometry; this item's two polygons join the series' fill path.
    if (pass == 0) {
      this.fillPaths[series].append(leftPath, false);
      this.fillPaths[series].append(rightPath, false);
       // Painting waits until series 0 reaches its last item, so every other series must already
       // have been visited in this pass; fills are drawn first and outlines afterwards so the
       // lines lie over the areas.
       if (series == 0 && item == (dataItemCount - 1)) {
        // paint series..
        for (int si = 0; si < this.seriesCount; si++) {
          // Paint and stroke are looked up with the last item index, so that item's settings apply
          // to the whole series.
          g2.setPaint(getItemPaint(si, item));
          g2.setStroke(getItemStroke(si, item));
          g2.fill(this.fillPaths[si]);
        }
        if (isOutline()) {
          for (int oi = 0; oi < this.seriesCount; oi++) {
            g2.setStroke(getItemOutlineStroke(oi, item));
            g2.setPaint(getItemOutlinePaint(oi, item));
            // A series without outline paint is outlined in black.
            if (getItemOutlinePaint(oi, item) == null) {
              g2.setPaint(Color.black);
            }
            g2.draw(this.outlinePaths[oi]);
          }
          if (dataItemCount > 1) { //dont draw outline, if the amount of data items is 1
            g2.draw(this.outlinePaths[this.seriesCount]);
          }
        }
        // Forces initPaths on the next call, so the next rendering starts with empty paths.
        this.setupDone = false;
      }
    }
    
    // The hotspot for tool tips and URLs is the union of both halves, anchored at the item's top
    // point.
    if (entities != null) {
      GeneralPath entityArea = new GeneralPath(leftPath);
      entityArea.append(rightPath, false);
      addEntity(entities, entityArea, dataset, series, item, transX, transY2);
    }

    // Clearing the flag on each pass-1 item makes every call in this pass rebuild the paths, so
    // the outline lines appended here are discarded and the next pass 0 starts empty.
    if (pass == 1) {
      this.setupDone = false;
      if (orientation == PlotOrientation.VERTICAL) {
        if (isItemLabelVisible(series, item)) {
          // The last argument marks negative values for the label code; for horizontal plots the
          // coordinates are passed swapped.
          drawItemLabel(g2, plot.getOrientation(), dataset, series, item, transX, transY2, y < 0.0);
        }
      } else if (orientation == PlotOrientation.HORIZONTAL) {
        if (isItemLabelVisible(series, item)) {
          drawItemLabel(g2, plot.getOrientation(), dataset, series, item, transY2, transX, y < 0.0);
        }
      }
    }
  }
  

  /**
   * Draws a label only when a generator exists, it yields text and the item has both an x and a y
   * value; items whose y is missing are drawn as zero height but stay unlabelled.
   */
  @Override
  protected void drawItemLabel(Graphics2D g2, PlotOrientation orientation, XYDataset dataset, int series, int item, double x, double y, boolean negative) {
    XYItemLabelGenerator generator = getItemLabelGenerator(series, item);
    if (generator != null) {
      String value = generator.generateLabel(dataset, series, item);
      if (value != null && dataset.getY(series, item) != null && dataset.getX(series, item) != null) {
        super.drawItemLabel(g2, orientation, dataset, series, item, x, y, negative);
      }
    }
  }

  /**
   * Pass 0 fills and outlines the areas, pass 1 draws item labels over them.
   */
  @Override
  public int getPassCount() {
    return 2;
  }
  
  /**
   * Sums the values of all series below the given one at the same item, negatives into index 0 and
   * non-negatives into index 1, skipping NaN. Example: lower values 3, -2 and 5 give [-2, 8];
   * series 0 gets [0, 0].
   */
  private double[] cumulativeValues(TableXYDataset dataset, int series, int item) {
    double[] cumulated = new double[2];

    for (int s = 0; s < series; s++) {
      double y = dataset.getYValue(s, item);
      if (!Double.isNaN(y)) {
        if (y >= 0) {
          cumulated[1] += y;
        } else {
          cumulated[0] += y;
        }
      } 
    }

    return cumulated;
  }
  
  /**
   * Element-wise mean of two bases: [-2, 4] and [0, 6] give [-1, 5].
   */
  private double[] averageBounds(double[] first, double[] second) {
    double[] avg = new double[2];

    avg[0] = (first[0] + second[0]) / 2.0;
    avg[1] = (first[1] + second[1]) / 2.0;

    return avg;
  }
  
  /**
   * Like averageBounds, but each sign's result is 0 when either input for that sign is 0, so a
   * base that starts or ends at zero pulls the midpoint to zero: [0, 4] and [-2, 6] give [0, 5].
   */
  private double[] averageExcludingZero(double[] first, double[] second) {
    double[] avg = new double[2];
    if (first[0] == 0 || second[0] == 0) {
      avg[0] = 0;

    } else {
      avg[0] = ((first[0] + second[0]) / 2.0);
    }

    if (first[1] == 0 || second[1] == 0) {
      avg[1] = 0;
      
    } else {
      avg[1] = ((first[1] + second[1]) / 2.0);
    }
    
    
    return avg;
  }
  
  
}
