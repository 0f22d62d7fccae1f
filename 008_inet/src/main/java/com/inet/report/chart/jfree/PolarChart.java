/*
 * Builds a JFreeChart polar chart in two styles, 2128 and 2129, where 2129 draws filled,
 * half-transparent areas. setData spreads each row's values evenly around the circle as an XY
 * series of angle and value, and stores the column names as labels. populateDataset creates the
 * plot, radius axis, renderer and chart on first use; after that it only swaps the dataset. The
 * other overrides map the renderer's chart format onto the polar plot's gridlines, angle labels,
 * radius axis, range and marker shape, and item labels stay off.
 */
package com.inet.report.chart.jfree;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PolarPlot;
import org.jfree.chart.renderer.DefaultPolarItemRenderer;
import org.jfree.data.Range;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import com.inet.report.ChartHelper;
import com.inet.report.ChartRenderer;
import com.inet.report.chart.jfree.data.LabeledXYDataset;
import com.inet.report.chart.jfree.plot.ChartPlot2;
import com.inet.report.chart.jfree.renderer.FilledPolarItemRenderer;

import java.awt.Shape;

import org.jfree.ui.RectangleInsets;

/**
 * Encapsulates a Morphos chart using the JFreeChart API.
 *
 */
public class PolarChart extends AbstractChart
{

  /**
   * <code>PolarChart</code> constructor comment.
   */
  public PolarChart(ChartRenderer chart) {
      super(chart);
  }


  /**
   *  Creates a DataSet
   *
   */
  @Override
  public Dataset createDataset()
  {
    if(getStyle2() == 2128) {
      // style is "Line"
      return new LabeledXYDataset(false);
    } else if(getStyle2() == 2129) {
      // style is "Area"
      return new LabeledXYDataset(true);
    } else {
      // Any other style value falls back to the inherited dataset.
      return super.createDataset();
    }
  } // end createDataset


  /**
   * Populates the chart with the given dataset
   *
   */
  @Override
  protected void populateDataset(Dataset dataSet) {
    XYDataset xyDataset = (XYDataset) dataSet;

    if (getChart() != null) {
      PolarPlot plot = (PolarPlot)getChart().getPlot();
      plot.setDataset(xyDataset);
    } else {
      // The overrides below cast the chart's plot to PolarPlot, so ChartPlot2 serves as that plot.
      ChartPlot2 plot = new ChartPlot2();
      plot.setDataset(xyDataset);

      // The radius axis is drawn with no axis line, no tick marks and no padding around its tick
      // labels.
      NumberAxis axis = new NumberAxis();
      axis.setAxisLineVisible(false);
      axis.setTickMarksVisible(false);
      axis.setTickLabelInsets(new RectangleInsets(0, 0, 0, 0));
      plot.setAxis(axis);

      if(getStyle2() == 2128) {
        // style is "Line"
        plot.setRenderer(new DefaultPolarItemRenderer());
        setChart(new JFreeChart(getTitle2(), JFreeChart.DEFAULT_TITLE_FONT, plot, isShowLegend()));
      } else if(getStyle2() == 2129) {
        // style is "Area"
        FilledPolarItemRenderer fRenderer = new FilledPolarItemRenderer();
        fRenderer.setSeriesFilled(new Boolean(true));
        plot.setRenderer(fRenderer);
        setChart(new JFreeChart(getTitle2(), JFreeChart.DEFAULT_TITLE_FONT, plot, isShowLegend()));
      }
      plot.setOutlineStroke(null); // no outline
      if (getStyle2() == 2129) {
        // Half transparency lets overlapping filled series show through each other.
        setForegroundAlpha(getChart().getPlot(), 0.5f);
      }

      // A chart built with the JFreeChart constructor does not get the theme that ChartFactory
      // methods apply, so the theme is applied here once the chart exists.
      ChartFactory.getChartTheme().apply(getChart());
    }
  }

  @Override
  protected Range findRange(Dataset ds) {
    Range range = null;
    if (ds != null) {
      if (ds instanceof XYDataset) {
        final XYDataset dataset = (XYDataset)ds;
        // Only XY datasets yield a range, spanning the y values, which are the radii, across all
        // series.
        range = DatasetUtilities.findRangeBounds(dataset);
      }
    }
    return range;
  }

  @Override
  protected void configureCategoryPlot(Plot plot, Dataset dataset) {
    if (getChartRenderer().isAutoFormat()) {
      return;
    }

    PolarPlot polarPlot = (PolarPlot)plot;

    polarPlot.setAngleGridlinesVisible(getChartRenderer().getChartFormat().getShowGroupGridlines());
    polarPlot.setRadiusGridlinesVisible(getChartRenderer().getChartFormat().getShowDataGridlines());

    NumberAxis axis = (NumberAxis)polarPlot.getAxis();
    // labels = groups, range = data
    boolean showGroupLabels = false;
    // A polar plot has no top, bottom, left or right axis. So either group flag turns the angle
    // labels on, and either data flag shows the radius axis.
    if (getChartRenderer().getChartFormat().getGroupAxisBottom() || getChartRenderer().getChartFormat().getGroupAxisTop()) {
      showGroupLabels = true;
    }
    polarPlot.setAngleLabelsVisible(showGroupLabels);

    boolean showData = false;
    if (getChartRenderer().getChartFormat().getDataAxisLeft() || getChartRenderer().getChartFormat().getDataAxisRight()) {
      showData = true;
    }
    polarPlot.getAxis().setVisible(showData);

    configureRangeAxis(axis, dataset);
  }

  @Override
  protected void configureDomainAxis(Plot plot) {
    PolarPlot polarPlot = (PolarPlot)plot;
    polarPlot.setAngleLabelFont(getChartRenderer().getChartFormat().getFontXAxis());
    // Angle labels take the x-axis font. A descending data axis inverts the radius axis.
    polarPlot.setAngleLabelPaint(ChartHelper.getTextPaint(getChartRenderer().getChartFormat(), 10445));
    polarPlot.getAxis().setInverted(getChartRenderer().getChartFormat().getDescendingDataAxis());
  }

  @Override
  protected void applyRange(Plot plot) {
    // With auto range off, the radius axis is fixed to the format's minimum and maximum.
    if (!getChartRenderer().getChartFormat().getAutoRange()) {
      PolarPlot polarPlot = (PolarPlot)plot;
      ValueAxis axis = polarPlot.getAxis();
      axis.setRange(getChartRenderer().getChartFormat().getDataValuesMin(), getChartRenderer().getChartFormat().getDataValuesMax());
    }
  }

  @Override
  protected void applyMarkerShapes(Plot plot) {
    PolarPlot polarPlot = (PolarPlot)plot;
    if (getChartRenderer().hasCustomColors()) {
      polarPlot.setDrawingSupplier(new ScaledDrawingSupplier(getChartRenderer().getCustomColors()));
    }
    // A marker setting of -1 is replaced by 4, so -1 never reaches shapeForMarker.
    int markerSetting = getChartRenderer().getChartFormat().getMarkerShape();
    if (markerSetting == -1) {
      markerSetting = 4;
    }
    Shape shape = ScaledDrawingSupplier.shapeForMarker(markerSetting);
    ((DefaultPolarItemRenderer)polarPlot.getRenderer()).setBaseShape(shape);
  }

  @Override
  protected void configureItemLabels(Plot plot) {
    // polar charts show no item labels
  }


  /**
   * Sets the data for the chart
   * @param columns - column names, used as angle labels
   * @param rows    - row names, one series per row
   * @param value - one array of values per row, distributed over the 360 degrees
   */
  @Override
  public void setData(String[] columns, String[] rows, double[][] value) {
    if (columns == null) {
      throw ChartHelper.nullParameterException("columns");
    }
    LabeledXYDataset xyDataset = null;
    if(getStyle2() == 2128) {
      xyDataset = new LabeledXYDataset(false);
    } else if(getStyle2() == 2129) {
      xyDataset = new LabeledXYDataset(true);
    }

    // With 4 columns the step is 90, giving angles 0, 90, 180 and 270. A row with more values than
    // columns keeps going past 360.
    double degInc = 360d / columns.length; // distribute the value-slots over the 360 degrees
    for (int seriesIndex = 0; seriesIndex < rows.length; seriesIndex++) {
      double degree = 0; // start at 0 degree
      XYSeries series = new XYSeries(rows[seriesIndex]);
      // value needs at least rows.length rows.
      double[] valueArray = value[seriesIndex];
      for (int valueIndex = 0; valueIndex < valueArray.length; valueIndex++) {
        series.add(degree, valueArray[valueIndex]);
        degree += degInc;
      }
      xyDataset.addSeries(series);
    }
    xyDataset.setLabels(columns);
    super.setDataset2(xyDataset);
  } // end setData
}
