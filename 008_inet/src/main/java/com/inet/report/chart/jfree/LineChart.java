/*
 * Builds a JFreeChart line chart over category data in three kinds, chosen by ChartHelper's
 * isKindOne, isKindTwo and isKindThree on getStyle2. Kinds two and three hold their values in a
 * PercentCategoryDataset, whose flag is true for kind two. Kind two also fixes the value axis at 0
 * to 1, shown as a percent, and findRange, applyRange and the label generator follow that choice.
 * setData builds the dataset that matches the kind, and populateDataset either swaps it into the
 * existing plot or creates the chart. Marker shapes and colours come from applyDrawingSupplier,
 * which ScatterChart also uses.
 */
package com.inet.report.chart.jfree;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DatasetUtilities;
import com.inet.report.ChartHelper;
import com.inet.report.ChartRenderer;
import com.inet.report.chart.jfree.data.PercentCategoryDataset;
import com.inet.report.chart.jfree.label.CategoryValueLabelGenerator;

import java.text.DecimalFormat;

import org.jfree.util.ArrayUtilities;

/**
 * Encapsulates a Morphos chart using the JFreechart API.
 *
 */
public class LineChart extends AbstractChart
{
  /**
   * Creates a new chart for the given chart renderer
   *
   * @param chartRenderer   the chart renderer
   *
   */
  public LineChart(ChartRenderer chartRenderer)
  {
    super(chartRenderer);
  }

  /**
   *  Creates a DataSet
   *
   */
  @Override
  public Dataset createDataset() {
    // The dataset kind chosen here must match the one setData builds for the same style.
    if (ChartHelper.isKindTwo(getStyle2())) {
      return new PercentCategoryDataset(true);
    } else if (ChartHelper.isKindThree(getStyle2())) {
      return new PercentCategoryDataset(false);
    }
    return super.createDataset();
  } // end createDataset

  /**
   * Populates the chart with the given dataset
   *
   */
  @Override
  protected void populateDataset(Dataset dataSet) {
    CategoryDataset categoryDataset = (CategoryDataset) dataSet;
    if (getChart() != null) {
      CategoryPlot plot = getChart().getCategoryPlot();
      plot.setDataset(categoryDataset);
    } else {
      // The chart is created only once; later calls replace just the dataset, so the percent axis
      // set below stays in place.
      setChart(ChartFactory.createLineChart(
          getTitle2(),
          getXAxisTitle(),
          getYAxisTitle2(),
          categoryDataset,
          getChartRenderer().getPlotOrientation(),
          isShowLegend(),
          false,
          false
      ));
      CategoryPlot plot = getChart().getCategoryPlot();
      if (ChartHelper.isKindTwo(getStyle2())) {
        NumberAxis yAxis = (NumberAxis)plot.getRangeAxis();
        // A value of 0.25 is shown as 25.00%. The axis is pinned to 0 to 1, matching the range
        // findRange reports for this kind.
        yAxis.setNumberFormatOverride(new DecimalFormat("0.00%"));
        yAxis.setRange(0.0, 1.0);
      }
    }
  }

  @Override
  protected CategoryItemLabelGenerator createItemLabelGenerator()
  {
    // Kind one uses the inherited label generator, so the rest of this method serves only kinds
    // two and three.
    if (ChartHelper.isKindOne(getStyle2())) {
      return super.createItemLabelGenerator();
    }

    CategoryItemLabelGenerator generator = null;
    int formatStyle = getChartRenderer().getChartFormat().getDataPointsFormat();
    ChartNumberFormat numberFormat = createFormat(formatStyle);
    // The percent label variants are used only for kind two combined with data-point format 5, 6
    // or 7. Every other pairing gets the plain or cumulative variants.
    boolean percentFormatNeeded = ChartHelper.isKindTwo(getStyle2()) &&
        (formatStyle == 5 ||
         formatStyle == 6 ||
         formatStyle == 7);

    // Setting 1 labels with pattern {0}. Setting 2 uses the cumulative generators and setting 3
    // the per-value ones, both with {2}. Any other setting returns null.
    switch (getChartRenderer().getChartFormat().getDataPoints()) {
      default: // no labels
        break;

      case 1 :
        generator = CategoryValueLabelGenerator.create(
            "{0}", numberFormat);
        break;

      case 2 :
        if (percentFormatNeeded) {
          generator = CategoryValueLabelGenerator.createCumulativePercent(
            "{2}", numberFormat);
        } else {
          generator = CategoryValueLabelGenerator.createCumulative(
            "{2}", numberFormat);
        } // end if/else
        break;

      case 3 :
        if (percentFormatNeeded) {
          generator = CategoryValueLabelGenerator.createPercent(
            "{2}", numberFormat);
        } else {
          generator = CategoryValueLabelGenerator.create(
            "{2}", numberFormat);
        } // end if/else
        break;

    } // end switch
    return generator;
  }

  @Override
  protected Range findRange(Dataset ds) {
    Range range = null;
    if (ds != null) {
      if (ds instanceof CategoryDataset) {
        CategoryDataset dataset = (CategoryDataset)ds;
        // For kinds one and three the range spans the data; when auto scaling is off it is widened
        // to include zero, so 3 to 8 becomes 0 to 8. A non-category dataset, or a style of none of
        // the three kinds, gives null.
        if (ChartHelper.isKindOne(getStyle2()) || ChartHelper.isKindThree(getStyle2())) {
          range = DatasetUtilities.findRangeBounds(dataset);
          if (range != null && !getChartRenderer().getChartFormat().getAutoScaleDataAxis()) {
            // always include zero
            range = Range.expandToInclude(range, 0.0);
          }
        } else if (ChartHelper.isKindTwo(getStyle2())) {
          range = new Range(0.0, 1.0);
        }
      }
    }
    return range;
  }

  @Override
  protected void applyMarkerShapes(Plot plot) {
    CategoryPlot categoryPlot = (CategoryPlot)plot;
    boolean change = false;
    // Shapes are switched on only for these three style values; all other styles keep the
    // renderer's default shape settings.
    if (getStyle2() == 269 ||
        getStyle2() == 270 ||
        getStyle2() == 271) {
      // lines with markers style
      LineAndShapeRenderer renderer = (LineAndShapeRenderer)categoryPlot.getRenderer();
      renderer.setBaseShapesVisible(true);
      renderer.setBaseShapesFilled(true);
      change = true;
    }
    applyDrawingSupplier(plot, change);
  }

  /**
   * Installs a ScaledDrawingSupplier only when one is needed. With markers on and a size other
   * than 2 or a shape other than -1, the supplier carries size, shape and any custom colours.
   * Otherwise it carries custom colours alone, if there are any. For example, markers on with size
   * 2, shape -1 and no custom colours sets nothing, and the plot keeps its current supplier.
   */
  protected void applyDrawingSupplier(Plot plot, boolean markers) {
    ScaledDrawingSupplier supplier = null;
    if (markers) {
      int shapeNr = getChartRenderer().getChartFormat().getMarkerShape();
      int sizeNr = getChartRenderer().getChartFormat().getMarkerSize();
      if (sizeNr != 2 || shapeNr != -1) {
        if (getChartRenderer().hasCustomColors()) {
          // add color supplier
          supplier = new ScaledDrawingSupplier(sizeNr, shapeNr, getChartRenderer().getCustomColors());
        } else {
          supplier = new ScaledDrawingSupplier(sizeNr, shapeNr);
        }
      }
    }
    if (supplier == null && getChartRenderer().hasCustomColors()) {
      supplier = new ScaledDrawingSupplier(getChartRenderer().getCustomColors());
    }
    if (supplier != null) {
      plot.setDrawingSupplier(supplier);
    }
  }

  @Override
  protected void applyRange(Plot plot) {
    CategoryPlot categoryPlot = (CategoryPlot)plot;
    LineAndShapeRenderer renderer = (LineAndShapeRenderer)categoryPlot.getRenderer();
    // Both renderer flags are copied from the chart format for every kind, before the kind-two
    // check below.
    renderer.setLinesIcludeNull(getChartRenderer().getChartFormat().getDrawConnectedLine());
    renderer.setDrawOutOfRange(getChartRenderer().getChartFormat().getDrawOutOfScale());

    // Kind two skips the inherited range handling, so the fixed 0 to 1 axis from populateDataset
    // is not replaced. For the other kinds, the axis includes zero only when auto scaling is off.
    if (!ChartHelper.isKindTwo(getStyle2())) {
      super.applyRange(plot);
      final NumberAxis axis = (NumberAxis) categoryPlot.getRangeAxis();
      axis.setAutoRangeIncludesZero(!getChartRenderer().getChartFormat().getAutoScaleDataAxis());
    }
  }

  /**
   * Sets the data for this chart
   * @param columns - column names
   * @param rows - row names
   * @param value - data value
   */
  @Override
  public void setData(String[] columns, String[] rows, double[][] value) {
    if (columns == null) {
      throw ChartHelper.nullParameterException("columns");
    }
    // Each row name becomes a series key and each column name a category key, with value[r][c]
    // stored under that pair.
    if (ChartHelper.isKindTwo(getStyle2())) {
      super.setDataset2(createCategoryDataset(true, rows, columns, value));
    } else if (ChartHelper.isKindThree(getStyle2())) {
      super.setDataset2(createCategoryDataset(false, rows, columns, value));
    } else {
      super.setDataset2(DatasetUtilities.createCategoryDataset(rows, columns, value));
    }
  }

  /**
   * Creates a new dataset with percentage values.
   *
   * @param cumulative
   *            normal stacked or 100% stacked
   * @param rowKeys
   *            the row keys.
   * @param columnKeys
   *            the column keys.
   * @param data
   *            the data values.
   *
   * @return A category dataset.
   */
  public static final PercentCategoryDataset createCategoryDataset(boolean cumulative, Comparable[] rowKeys, Comparable[] columnKeys, double[][] data) {

      // Null keys, duplicate keys, or a row-key count that differs from data.length are rejected
      // with IllegalArgumentException before anything is built.
      if (rowKeys == null) {
          throw new IllegalArgumentException("Null 'rowKeys' argument.");
      }
      if (columnKeys == null) {
          throw new IllegalArgumentException("Null 'columnKeys' argument.");
      }
      if (ArrayUtilities.hasDuplicateItems(rowKeys)) {
          throw new IllegalArgumentException(
              "Duplicate items in 'rowKeys'."
          );
      }
      if (ArrayUtilities.hasDuplicateItems(columnKeys)) {
          throw new IllegalArgumentException(
              "Duplicate items in 'columnKeys'."
          );
      }
      if (rowKeys.length != data.length) {
          throw new IllegalArgumentException(
              "The number of row keys does not match the "
              + "number of rows in the data array."
          );
      }

      PercentCategoryDataset result = new PercentCategoryDataset(cumulative);
      int columnCount = 0;
      // The column count is taken from the longest row, so ragged rows are accepted. With row
      // lengths 2 and 3, three column keys are required, and the short row just has no value in
      // its third category.
      for (int r = 0; r < data.length; r++) {
          columnCount = Math.max(columnCount, data[r].length);
      }
      if (columnKeys.length != columnCount) {
          throw new IllegalArgumentException(
              "The number of column keys does not match the "
              + "number of columns in the data array."
          );
      }

      for (int r = 0; r < data.length; r++) {
          Comparable rowKey = rowKeys[r];
          for (int c = 0; c < data[r].length; c++) {
              Comparable columnKey = columnKeys[c];
              result.addValue(new Double(data[r][c]), rowKey, columnKey);
          }
      }

      return result;

  }
}
