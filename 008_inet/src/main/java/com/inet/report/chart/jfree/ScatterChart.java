/*
 * Builds a JFreeChart scatter plot on an XYPlot. It extends LineChart to reuse
 * applyDrawingSupplier, and replaces LineChart's dataset, range, marker and plot-setup overrides
 * with XY versions. setData makes one single-point series per column name from paired x and y
 * arrays and hands the NoisyXYSeriesCollection to setDataset2. populateDataset either swaps that
 * collection into the existing plot or creates the chart. The remaining overrides map the
 * renderer's chart format onto gridlines, axis placement and fonts, an optional reference line,
 * item labels, markers and the value range.
 */
package com.inet.report.chart.jfree;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.labels.XYItemLabelGenerator;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.Range;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import com.inet.report.ChartHelper;
import com.inet.report.ChartRenderer;
import com.inet.report.chart.jfree.data.NoisyXYSeriesCollection;
import com.inet.report.chart.jfree.label.ItemLabelPositions;

import java.awt.BasicStroke;
import java.awt.Color;

/**
 * Encapsulates a Morphos chart using the JFreechart API.
 *
 */
public class ScatterChart extends LineChart
{
  /**
   * Creates a new chart for the given chart renderer
   *
   * @param chart   the chart renderer
   *
   */
  public ScatterChart(ChartRenderer chart)
  {
    super(chart);
  } // end New

  /**
   *  Creates a DataSet
   *
   */
  @Override
  public Dataset createDataset()
  {
    return new NoisyXYSeriesCollection();
  } // end createDataset

  /**
   * Populates the chart with the given dataset
   *
   */
  @Override
  protected void populateDataset(Dataset dataSet) {
    NoisyXYSeriesCollection scatterDataset = (NoisyXYSeriesCollection) dataSet;
    if (getChart() != null) {
      XYPlot plot = (XYPlot)getChart().getPlot();
      plot.setDataset(scatterDataset);
    } else {
      setChart(ChartFactory.createScatterPlot(
          getTitle2(),
          getXAxisTitle(),
          getYAxisTitle2(),
          scatterDataset,
          getChartRenderer().getPlotOrientation(),
          isShowLegend(),
          false,
          false
      ));
    }
  }

  @Override
  protected void configureCategoryPlot(Plot plot, Dataset dataset) {
    // With auto format on, the plot keeps ChartFactory's defaults and gets no reference line.
    if (getChartRenderer().isAutoFormat()) {
      return;
    }

    XYPlot xyPlot = (XYPlot)plot;
    xyPlot.setDomainGridlinesVisible(getChartRenderer().getChartFormat().getShowGroupGridlines());
    xyPlot.setRangeGridlinesVisible(getChartRenderer().getChartFormat().getShowDataGridlines());

    // Top wins over bottom for the domain axis, and right wins over left for the range axis. With
    // neither flag of a pair set, that axis is hidden.
    if (getChartRenderer().getChartFormat().getGroupAxisBottom() || getChartRenderer().getChartFormat().getGroupAxisTop()) {
      if (getChartRenderer().getChartFormat().getGroupAxisTop()) {
        xyPlot.setDomainAxisLocation(AxisLocation.TOP_OR_RIGHT);
      }
    } else {
      xyPlot.getDomainAxis().setVisible(false);
    }
    NumberAxis axis = (NumberAxis) xyPlot.getRangeAxis();
    if (getChartRenderer().getChartFormat().getDataAxisLeft() || getChartRenderer().getChartFormat().getDataAxisRight()) {
      if (getChartRenderer().getChartFormat().getDataAxisRight()) {
        xyPlot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_RIGHT);
      }
    } else {
      axis.setVisible(false);
    }
    configureRangeAxis(axis, dataset);
    if (getChartRenderer().getChartFormat().getDrawAdaptedLine()) {
      // When enabled, a 2-pixel red horizontal line is drawn at the format's value on the range
      // axis.
      Marker adaptedLine = new ValueMarker(getChartRenderer().getChartFormat().getAdaptedLineAt());
      adaptedLine.setPaint(Color.red);
      adaptedLine.setStroke(new BasicStroke(2.0f));
      xyPlot.addRangeMarker(adaptedLine);
    }
  }

  @Override
  protected void configureDomainAxis(Plot plot) {
    XYPlot xyPlot = (XYPlot)plot;
    ValueAxis axis = xyPlot.getDomainAxis();
    axis.setLabelFont(getChartRenderer().getChartFormat().getFontGroupsTitle());
    axis.setLabelPaint(ChartHelper.getTextPaint(getChartRenderer().getChartFormat(), 10443));
    axis.setTickLabelFont(getChartRenderer().getChartFormat().getFontXAxis());
    axis.setTickLabelPaint(ChartHelper.getTextPaint(getChartRenderer().getChartFormat(), 10445));
    // Any positive rotation turns the x tick labels vertical; the exact angle is not used.
    if (getChartRenderer().getChartFormat().getTextRotationXAxis() > 0) {
      axis.setVerticalTickLabels(true);
    }

    axis = xyPlot.getRangeAxis();
    axis.setLabelFont(getChartRenderer().getChartFormat().getFontDataTitle());
    axis.setLabelPaint(ChartHelper.getTextPaint(getChartRenderer().getChartFormat(), 10444));
    axis.setTickLabelFont(getChartRenderer().getChartFormat().getFontYAxis());
    axis.setTickLabelPaint(ChartHelper.getTextPaint(getChartRenderer().getChartFormat(), 10446));
    axis.setInverted(getChartRenderer().getChartFormat().getDescendingDataAxis());
  }

  @Override
  protected void configureItemLabels(Plot plot) {
    // A data-points setting of 0 means no labels, so the renderer is left untouched.
    if (getChartRenderer().isAutoFormat() || getChartRenderer().getChartFormat().getDataPoints() == 0) {
      return;
    }
    XYPlot xyPlot = (XYPlot)plot;
    XYItemRenderer renderer = xyPlot.getRenderer();
    renderer.setBaseItemLabelsVisible(true);

    // When no generator comes back, labels are still switched on, but the renderer keeps whatever
    // generator it already had.
    XYItemLabelGenerator generator = createXYItemLabelGenerator();
    if (generator != null) {
      renderer.setBaseItemLabelGenerator(generator);
    }

    final ItemLabelPosition pos = ItemLabelPositions.getPosition(getChartRenderer().getChartFormat().getDataPointsPosition());
    ((AbstractRenderer)renderer).setBasePositiveItemLabelPosition(pos);
    xyPlot.setRenderer(renderer);
  }

  protected XYItemLabelGenerator createXYItemLabelGenerator() {
    ChartNumberFormat numberFormat = createFormat(getChartRenderer().getChartFormat().getDataPointsFormat());
    // The pattern depends on the data-points setting, and a null pattern means no generator. The
    // same number format serves both x and y.
    final String formatPattern = ChartHelper.getSingleLabelPattern(getChartRenderer().getChartFormat().getDataPoints());
    if (formatPattern != null) {
      return new StandardXYItemLabelGenerator(formatPattern, numberFormat, numberFormat);
    }
    return null;
  }

  @Override
  protected void applyMarkerShapes(Plot plot) {
    XYPlot xyPlot = (XYPlot)plot;
    XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer)xyPlot.getRenderer();
    renderer.setBaseShapesVisible(true);
    renderer.setBaseShapesFilled(true);
    // Unlike LineChart, markers are turned on for every style, so the drawing supplier is always
    // built with marker size and shape taken into account.
    applyDrawingSupplier(plot, true);
  }

  @Override
  protected void applyRange(Plot plot) {

    // LineChart's version casts to CategoryPlot and LineAndShapeRenderer, which would throw on
    // this XYPlot. With auto range on, the axis keeps its automatic range.
    if (!getChartRenderer().getChartFormat().getAutoRange()) {
      XYPlot xyPlot = (XYPlot)plot;
      NumberAxis axis = (NumberAxis)xyPlot.getRangeAxis();
      axis.setRange(getChartRenderer().getChartFormat().getDataValuesMin(), getChartRenderer().getChartFormat().getDataValuesMax());
    }
  }

  @Override
  protected Range findRange(Dataset ds) {
    Range range = null;
    if (ds != null) {
      // This override is needed because LineChart's findRange handles only category datasets and
      // would return null here.
      if (ds instanceof XYDataset) {
        range = DatasetUtilities.findRangeBounds((XYDataset)ds);
      }
    }
    return range;
  }

  /**
   * Sets the data for the chart
   * @param columns - column names
   * @param rows    - not used for ScatterPlots
   * @param value - Array with an array of X values in its first column, and an array
   * of Y values in its second column.
   */
  @Override
  public void setData(String[] columns, String[] rows, double[][] value) {
    if (columns == null) {
      throw ChartHelper.nullParameterException("columns");
    }
    // value[0] holds x values and value[1] holds y values, indexed by column. value[0] must match
    // columns in length, and value[1] must be at least as long, since it is read at the same
    // indices.
    if (value == null || value.length < 2 || value[0].length != columns.length) {
      throw new IllegalArgumentException("Parameter 'values' is invalid");
    }

    NoisyXYSeriesCollection scatterDataset = new NoisyXYSeriesCollection();

    // Each column becomes its own one-point series. For example, columns {A,B} with value
    // {{1,2},{5,7}} give series A at (1,5) and series B at (2,7).
    for (int seriesIndex=0; seriesIndex<columns.length; seriesIndex++) {
      XYSeries series = new XYSeries(columns[seriesIndex]);
      series.add((double)value[0][seriesIndex], (double)value[1][seriesIndex]);
      scatterDataset.append(series);
    }

    super.setDataset2(scatterDataset);
  } // end setData

}
