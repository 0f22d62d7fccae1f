/*
 * Builds a JFreeChart Gantt chart for a report chart renderer. setData turns a two-row array of
 * millisecond values into timed tasks and hands them to setDataset2. populateDataset either swaps
 * that dataset into an existing chart's category plot or creates the chart through ChartFactory.
 * The remaining overrides read the renderer's chart format to set gridlines, axis placement and
 * item labels, and leave the date axis range as JFreeChart computes it.
 */
package com.inet.report.chart.jfree;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.data.category.IntervalCategoryDataset;
import org.jfree.data.gantt.Task;
import org.jfree.data.gantt.TaskSeries;
import org.jfree.data.gantt.TaskSeriesCollection;
import org.jfree.data.general.Dataset;
import org.jfree.data.time.SimpleTimePeriod;
import com.inet.report.ChartHelper;
import com.inet.report.ChartRenderer;
import com.inet.report.chart.jfree.label.CategoryValueLabelGenerator;

import java.text.DateFormat;
import java.util.Date;

/**
 * Encapsulates a Morphos chart using the JFreechart API.
 *
 */
public class GanttChart extends AbstractChart
{
  /**
   * Creates a new chart for the given chart renderer
   *
   * @param chartRenderer   the chart renderer
   *
   */
  public GanttChart(ChartRenderer chartRenderer) {
    super(chartRenderer);
  }   // end New

  /**
   *  Creates a DataSet
   *
   */
  @Override
  public Dataset createDataset()
  {
    return new TaskSeriesCollection();
  } // end createDataset

  /**
   * Populates the chart with the given dataset
   *
   */
  @Override
  protected void populateDataset(Dataset dataSet) {
    // The cast needs an IntervalCategoryDataset, such as the TaskSeriesCollection from
    // createDataset or setData. Reusing an existing chart keeps its earlier formatting and only
    // replaces the data.
    IntervalCategoryDataset categoryDataset = (IntervalCategoryDataset) dataSet;
    if (getChart() != null) {
      CategoryPlot plot = getChart().getCategoryPlot();
      plot.setDataset(categoryDataset);
    } else {
      // The two trailing false arguments turn off tooltips and URL generation.
      setChart(ChartFactory.createGanttChart(
          getTitle2(),
          getXAxisTitle(),
          getYAxisTitle2(),
          categoryDataset,
          isShowLegend(),
          false,
          false
      ));
    }
  } // end populateDataSet

  @Override
  protected void configureCategoryPlot(Plot plot, Dataset dataset) {
    // With auto format on, the plot keeps the defaults ChartFactory gave it.
    if (getChartRenderer().isAutoFormat()) {
      return;
    }
    CategoryPlot categoryPlot = (CategoryPlot)plot;

    categoryPlot.setDomainGridlinesVisible(getChartRenderer().getChartFormat().getShowGroupGridlines());
    categoryPlot.setRangeGridlinesVisible(getChartRenderer().getChartFormat().getShowDataGridlines());

    // If both group-axis flags are set, top wins. Bottom alone leaves the default location. With
    // neither flag set, the category axis is hidden.
    if (getChartRenderer().getChartFormat().getGroupAxisBottom() || getChartRenderer().getChartFormat().getGroupAxisTop()) {
      if (getChartRenderer().getChartFormat().getGroupAxisTop()) {
        categoryPlot.setDomainAxisLocation(AxisLocation.TOP_OR_RIGHT);
      }
    } else {
      categoryPlot.getDomainAxis().setVisible(false);
    }

    // createGanttChart puts a DateAxis on the range side, so this cast holds for charts created by
    // populateDataset.
    DateAxis axis = (DateAxis) categoryPlot.getRangeAxis();
    if (getChartRenderer().getChartFormat().getDataAxisLeft() || getChartRenderer().getChartFormat().getDataAxisRight()) {
      if (getChartRenderer().getChartFormat().getDataAxisRight()) {
        categoryPlot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_RIGHT);
      }
    } else {
      axis.setVisible(false);
    }
  }

  @Override
  protected void applyRange(Plot plot) {
    // doing nothing => standard range
  }

  @Override
  protected CategoryItemLabelGenerator createItemLabelGenerator() {
    CategoryItemLabelGenerator generator = null;

    ChartNumberFormat numberFormat = createFormat(getChartRenderer().getChartFormat().getDataPointsFormat());
    switch (getChartRenderer().getChartFormat().getDataPoints()) {
      default: // no labels
        break;

      // Labels each bar with its value ({2}) as a short date in the renderer's locale. Any setting
      // other than 1 or 2 returns null, so no generator is set.
      case 2 :
        generator = new StandardCategoryItemLabelGenerator(
            "{2}",
            DateFormat.getDateInstance(DateFormat.SHORT, getChartRenderer().getLocale()));
        break;

      case 1 :
        generator = CategoryValueLabelGenerator.create("{0}", numberFormat);
        break;
    } // end switch

    return generator;
  }

  /**
   * Sets the data for this chart
   * @param columns - column names
   * @param rows - row names
   * @param dates - data value
   */
  @Override
  public void setData(String[] columns, String[] rows, double[][] dates) {
    if (columns == null) {
      throw ChartHelper.nullParameterException("columns");
    }
    if (dates == null || dates.length == 0) {
      throw new IllegalArgumentException("Parameter 'value' is null or empty");
    }
    // dates must have at least two rows, each at least rows.length long. Row 0 holds start times
    // and row 1 holds end times, in milliseconds.
    Date[][] dateDates = new Date[dates.length][dates[0].length];

    for (int r = 0; r < dates.length; r++) {
      for (int c = 0; c < dates[r].length; c++) {
        // longValue truncates, so 1500.9 becomes a Date 1500 ms after the epoch.
        Double valueDouble = new Double(dates[r][c]);
        Date date = new Date(valueDouble.longValue());
        dateDates[r][c] = date;
      }
    }

    TaskSeriesCollection collection = new TaskSeriesCollection();
    // Every series gets the same tasks. With columns {A,B} and rows {x,y}, series A and series B
    // each hold tasks x and y, spanning dates[0][j] to dates[1][j].
    for (int i = 0; i < columns.length; i++) {
      TaskSeries series = new TaskSeries(columns[i]);
      for (int j = 0; j < rows.length; j++) {
        SimpleTimePeriod period = new SimpleTimePeriod(dateDates[0][j], dateDates[1][j]);
        series.add(new Task(rows[j], period));
      }
      collection.add(series);
    }

    super.setDataset2(collection);
  } // end setData

}
