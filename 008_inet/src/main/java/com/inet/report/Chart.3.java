package com.inet.report;
import org.jfree.data.general.Dataset;
import com.inet.lib.list.ObjectList;
import com.inet.report.list.FieldList;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * A chart element of a report.
 */
public class Chart extends Element implements HyperlinkProperties {

  private boolean visible = true;

  private boolean autoTitleDirty;

  private int labelPosition = 0;

  private Font titleFont;

  private Font fontSubTitle2;

  private Font fontGroupsTitle2;

  private Font axisFont;

  private Font axisFont2;

  private int chartType;

  private String caption = "";

  FieldList seriesList;

  private transient ChartDataBuilder chartData;

  SummaryField[] summaryFields;

  private Rectangle legendBounds = null;

  private boolean useDoubleGroupMultiColors = true;

  private boolean pendingDraw = false;

  int rowCount;

  int columnCount;

  /** Category labels. */
  private String[] categories;

  /** Data values (rows represent series, columns represent categories). */
  private double[][] values;

  private int plotLeft;

  private int plotTop;

  private int plotRight;

  private int plotBottom;

  private int categoryCount;

  private double categoryWidth;

  private int axisStart;

  private double axisStep;

  private int groupOrigin;

  private int barWidth;

  private boolean percentMode;

  private boolean autoScaled;

  private Engine engine;

  private Canvas canvas;

  private ObjectList pendingLabels;

  private int dataCount;

  private boolean hasBaseline = false;

  private double baseline = 0;

  /**
   * Builds the data point field for y source seriesIndex. Returns null when the field is rejected.
   */
  private SummaryField createSummaryField(Field field, int seriesIndex) {
    Object chartValue = null;
    boolean isValid = true;
    SummaryField dataPointField = null;
    if (getStyle() == 3458) { // Gantt chart
      // A Gantt chart takes at most three value fields. Sources 0 and 1 are dates (types 9, 10 or
      // 15) and source 2 is a number (type 6). Any invalid source returns null.
      if (seriesIndex > 2) {
        BaseUtils.logWarn("Gantt Chart cannot contain more than three value fields");
        isValid = false;
      } else {
        try {
          Field childField = field;
          switch (seriesIndex) {
            case 0:
            case 1:
              // start or end date
              isValid = (childField instanceof DatabaseField | childField instanceof FormulaField
                  | childField instanceof SummaryField);
              isValid = isValid
                  & (childField.getValueType() == 9 || childField.getValueType() == 10
                  || childField.getValueType() == 15);
              break;
            case 2:
              // progression, must be a number
              isValid = (childField instanceof DatabaseField | childField instanceof FormulaField
                  | childField instanceof SummaryField);
              isValid = isValid & (childField.getValueType() == 6);
              break;
          }
        } catch (ReportException e) {
          isValid = false;
          BaseUtils.logWarn("Wrong type of field " + field.getName());
        }
      }

      if (!isValid) {
        BaseUtils.logWarn(
            "To create a gantt chart please define one or two \"on change of\" fields. "
            + "Two value fields of type Date as start and stop date. Optionally you can use a third field with number values in the range from 0 to 1 to show progression.");
      } else {
        // An existing SummaryField is reused and modified. Any other field is wrapped in a new
        // one.
        if (field instanceof SummaryField) {
          dataPointField = (SummaryField) field;
        } else {
          dataPointField = new SummaryField(reportEngine);
          dataPointField.setField(field);
        }

        dataPointField.chartRole = 2;
        dataPointField.setChartSourceIndex(seriesIndex);
        dataPointField.setSummaryFieldType(3);
      }
      return dataPointField;
    }
    //  this code will be executed for all charts except Gantt
    if (seriesList != null && seriesList.size() > 1 && seriesIndex > 0) {
      BaseUtils.logWarn("Chart cannot show several y axis source by more than one x source");
      return dataPointField;
    }

    SummaryField summaryField = null;

    if (field instanceof SummaryField) {
      summaryField = (SummaryField) field;
      isValid = Chart.validateSummaryField(summaryField);
    } else {
      summaryField = new SummaryField(reportEngine);
      summaryField.setField(field);
    }

    // Role, source index and summary type are set even when validation fails. The caller then gets
    // null, but a passed-in SummaryField keeps these changes.
    summaryField.chartRole = 2;
    summaryField.setChartSourceIndex(seriesIndex);
    summaryField.setSummaryFieldType(3);
    if (isValid) {
      dataPointField = summaryField;
    }
    return dataPointField;
  }

  /**
   * Returns false only when there is no value field. If either value field's type lies outside
   * 6..7, an operation other than 6 or 9 is replaced with 6 on the field itself.
   */
  private static boolean validateSummaryField(SummaryField field) {
    Field valueField = field.getField();
    boolean isValid = true;
    if (valueField == null) {
      isValid = false;
    } else {
      int valueType = valueField.valueType;
      if (valueType < 6 | valueType > 7) { // value types other than 6 and 7 only allow counting
        if (!(field.getSummaryOperation() == 6
            | field.getSummaryOperation() == 9)) {
          BaseUtils.logWarn("The SummaryField "
              + field.getName()
              + " in y source of Chart has wrong SummaryOperation for one's field value type. That's why SummaryOperation changed to count.");
          field.setSummaryOperation(6);
        }
      }
      Field valueField2nd = field.getField2nd();
      if (valueField2nd != null) {
        int valueType2nd = valueField2nd.valueType;
        if (valueType2nd < 6 | valueType2nd > 7) { // value types other than 6 and 7 only allow counting
          if (!(field.getSummaryOperation() == 6
              | field.getSummaryOperation() == 9)) {
            BaseUtils.logWarn("The SummaryField "
                + field.getName()
                + " in y source of Chart has wrong SummaryOperation for one's second field value type. That's why SummaryOperation changed to count.");
            field.setSummaryOperation(6);
          }
        }
      }
    }
    return isValid;
  }

  /**
   * Collects chart data for types 44 and 43 from the report engine's rows. Any type other than 0,
   * 43 or 44 throws.
   */
  private void prepareData(Dataset dataset) throws Throwable {

    if (chartType == 44) {
      if (getYAxisSourcesCount() == 0) {
        return;
      }
      for (int i = 0; i < summaryFields.length; i++) {
        SummaryField field = getYAxisSource(i);
        int typeOfSummary = field.getSummaryOperation();
        // A y-axis source of type 11 is replaced in summaryFields by its inner SummaryField. The
        // inner field takes over the outer field's summary operation.
        if (field.getField() != null && field.getField().getType() == 11) {
          // use the inner summary field with the operation of the y axis source
          field = (SummaryField) field.getField();
          field.setSummaryOperation(typeOfSummary);
          summaryFields[i] = field;
        }
      }
    }

    // Report engine output is switched off while chart data is collected and switched back on once
    // collection is done.
    boolean isEnabled = reportEngine.enabled;
    reportEngine.enabled = false;
    int restorePos = 0;
    int[] chartPageRange = ChartHelper.getPageRange(this);
    int startPage = chartPageRange[0];
    int endPage = chartPageRange[1];

    if (chartType == 44) {
      // reset report to position 0
      if (engine.engineState != null) {
        restorePos = engine.engineState.getRowCount();
        engine.engineState.setPosition(0);
      }
      if (seriesList != null && hasMultipleGroups()) {
        setIsDoubleGroup(true);
      }
      chartData = new ChartDataBuilder(this, engine.engineState, dataset);
      // With no sources, empty arrays are set instead of null so the layout methods stop on a zero
      // length.
      if (summaryFields != null && summaryFields.length != 0 && endPage >= 0) {
        chartData.generateChart(startPage, endPage);
      } else {
        BaseUtils.logWarn("Fields for x-axis are nor defined");
        chartData.groupValues = new ArrayList<>(seriesList.size());
        if (categories == null) {
          categories = new String[0];
        }
        if (values == null) {
          values = new double[0][0];
        }
      }
    } else if (chartType == 43) {
      restorePos = engine.engineState.getRowCount();
      chartData = new ChartDataBuilder(this, engine.engineState, dataset);
      if (seriesList != null && !seriesList.isEmpty() && endPage >= 0) {
        chartData.buildDataset(startPage, endPage);
      } else {
        BaseUtils.logWarn("Fields for x-axis are nor defined");
        chartData.groupValues = new ArrayList<>();
        if (categories == null) {
          categories = new String[0];
        }
        if (values == null) {
          values = new double[0][0];
        }
      }
    } else {
      // Type 0 lays out nothing. Any other unrecognised type throws.
      if (chartType != 0) {
        throw EngineReportExceptionFactory.createReportException(engine, "UnknownChart", Integer.toString(chartType));
      }
      layoutNone();
    }
    if (engine.engineState != null) {
      engine.engineState.setPosition(restorePos);
    }
    reportEngine.enabled = isEnabled;
    updateUniqueCategories();
    // When a draw is pending, the data is prepared again from getDatasetValues().
    if (pendingDraw) {
      prepareData(getDatasetValues()); // recall the computation
    }
  }

  private void layoutNone() {
    // nothing to lay out
  }

  private void layoutNormal() {
    try {
      if (getShowLegend() && isLargeShape() && values != null) {
        // Several series with multiple groups, or one series without multi colours, use the
        // double-group legend. Otherwise a single series gets a plain legend and several series a
        // summary legend.
        if (hasMultipleGroups() && (values.length > 1 || values.length == 1 && !useDoubleGroupMultiColors)) {
          setIsDoubleGroup(true);
          drawLegend(true);
        } else {
          if (values.length == 1) {
            drawLegend(true);
          } else {
            drawSummaryLegend(false, true);
          }
        }
      } else {
        // Without a legend, legendBounds is cleared so the layout reserves no space for it.
        legendBounds = null;
      }
      computeLayout();
      drawBase();
      if (values == null) {
        return;
      }
      if (values.length == 0) {
        return;
      }
      if (values[0].length == 0) {
        return;
      }
      // Drawing stops when there are no categories, even if values has rows.
      categoryCount = categories.length;
      if (categoryCount <= 0) {
        return; // not enough data to draw chart
      }
      drawTickMarks();
      double dataMax2 = 0;
      double max2;
      // A positive baseline switches to scaled range computation.
      if (hasBaseline && baseline > 0) {
        max2 = computeScaledRange(0, values.length, 1, values[0].length);
      } else {
        max2 = computeDataRange(0, values.length, 1, values[0].length);
      }
      drawValueGridlines();
      drawValueAxisLabels(max2, axisStart, axisStep);
      // compute bar width
      double delta = (double) categoryWidth * 0.8;
      double range;
      range = (double) values.length;
      // Bar width leaves a gap of a quarter bar between neighbouring bars and at both ends of the
      // group. With categoryWidth 100 and 3 series, delta is 80 and 80 / (3 + 4 / 4) gives 20.
      barWidth = (int) (delta / (range + (range + 1.0) / 4.0));
      if (values.length == 1) {
        // A single series takes 80 percent of the category width. For a width of 100 that gives an
        // origin offset of (100 - 80) / 2 = 10.
        barWidth = (int) ((double) categoryWidth * 0.80);
      }
      // Centers the group inside its category. Continuing the example, (100 - (3 + 2 / 4) * 20) /
      // 2 is 15: the bars and their inner gaps span 70, leaving 15 on each side.
      groupOrigin = (int) ((categoryWidth - (range + (range - 1.0) / 4) * barWidth) / 2.0);
      if (!getHorizontal()) { // vertical chart
        // In reverse order the group offset is measured from the right or bottom edge of the plot
        // instead of the left or top.
        if (getGroupInReverseOrder()) {
            groupOrigin = plotRight + groupOrigin;
        } else {
            groupOrigin = plotLeft + groupOrigin;
        }
      } else {// horizontal chart
        if (getGroupInReverseOrder()) {
            groupOrigin = plotBottom + groupOrigin;
        } else {
            groupOrigin = plotTop + groupOrigin;
        }
      }
      // draw bars
      for (int category = 0; category < values[0].length; category++) {
          for (int group = 0; group < values.length; group++) {
              if (values.length == 1) {
                  // One colour for all bars of a double group without multi colours. Otherwise the
                  // colour follows the category.
                  if (getIsDoubleGroup() && !useDoubleGroupMultiColors) {
                      if (getGroupInReverseOrder()) {
                          // In reverse order the position is passed as -(category + 1), so
                          // category 0 becomes -1.
                          drawBar(values[group][category], values[group][category], 0, max2, -(category + 1), group, 0);
                      } else {
                          drawBar(values[group][category], values[group][category], 0, max2, category, group, 0);
                      }
                  } else {
                      if (getGroupInReverseOrder()) {
                          drawBar(values[group][category], values[group][category], 0, max2, -(category + 1), group, category);
                      } else {
                          drawBar(values[group][category], values[group][category], 0, max2, category, group, category);
                      }
                  }
              } else {
                  if (getGroupInReverseOrder()) {
                      drawBarWithLabel(new ObjectList(), values[group][category], values[group][category], max2, -(category + 1), group);
                  } else {
                      drawBarWithLabel(new ObjectList(), values[group][category], values[group][category], max2, category, group);
                  }
              }
          }
      }
      
      // draw labels
      if (getHorizontal()) {
        drawCategoryLabels(categoryCount, categoryWidth, plotLeft, plotTop);
      } else {
        drawXAxisLabels(categoryCount, categoryWidth, plotLeft, plotBottom);
      }

      if (hasMultipleGroups() && values.length > 1) {
          setIsDoubleGroup(true);
          drawLegend(false);
      } else {
        if (values.length == 1) {
            drawLegend(false);
        } else {
            drawSummaryLegend(false, false);
        }
      }
      drawYAxisTitles();
    } catch (Throwable e) {
      BaseUtils.printStackTrace(e);
    }
  }

  private void layoutStacked() {
    try {
      // A single series is drawn as a normal chart by switching the style temporarily.
      // layoutNormal catches its own Throwable, so the original style is always restored.
      if (values.length == 1) { // only one series: draw like a normal chart
        int currentStyle = getStyle();
        setChartType(0);
        layoutNormal();
        setChartType(currentStyle); // restore the original style
        return;
      }
      if (getShowLegend() && isLargeShape() && values != null) {
        if (hasMultipleGroups()) {
          drawLegend(true);
        } else {
          drawSummaryLegend(false, true);
        }
      } else {
        legendBounds = null;
      }
      computeLayout();
      drawBase();
      if (values == null) {
        return;
      }
      if (values.length == 0) {
        return;
      }
      if (values[0].length == 0) {
        return;
      }
      categoryCount = categories.length;
      if (categoryCount <= 0) {
        return; // not enough data to draw chart
      }
      drawTickMarks();
      autoScaled = true;
      double max;
      if (hasBaseline && baseline > 0) {
        max = computeScaledRange(0, values.length, 1, values[0].length);
      } else {
        max = computeDataRange(0, values.length, 1, values[0].length);
      }
      drawValueGridlines();
      drawValueAxisLabels(max, axisStart, axisStep);

      pendingLabels = new ObjectList();
      computeBarWidth();

      // draw
      double[] totals = new double[values[0].length];
      for (int i = 0; i < values[0].length; i++) {
        totals[i] = 0;
        for (int j = 0; j < values.length; j++) {
          totals[i] += values[j][i];
        }
        if (values.length == 1) {
          drawBar(totals[i], totals[i], 0, max, i, 0, i);
        } else {
          // The first pass draws the last series at the full category total. The second pass
          // subtracts one series at a time, so series j-1 ends at the sum of series 0..j-1.
          // Example: values 2 and 3 draw series 1 at 5, then series 0 at 2.
          drawBar(totals[i], values[values.length - 1][i], 0, max, i, values.length - 1, values.length - 1);
        }
      }
      for (int j = values.length - 1; j > 0; j--) {
        for (int i = 0; i < values[0].length; i++) {
          totals[i] -= values[j][i];
          drawBar(totals[i], values[j - 1][i], 0, max, i, j - 1, j - 1);
        }
      }

      // draw the labels
      for (int i = 0; i < pendingLabels.size(); i += 3) {
        canvas.drawText((String) pendingLabels.elementAt(i), ((Number) pendingLabels.elementAt(i + 1)).intValue(),
            ((Number) pendingLabels.elementAt(i + 2)).intValue());
      }

      if (getHorizontal()) {
        drawCategoryLabels(categoryCount, categoryWidth, plotLeft, plotTop);
      } else {
        drawXAxisLabels(categoryCount, categoryWidth, plotLeft, plotBottom);
      }

      if (hasMultipleGroups()) {
        drawLegend(false);
      } else {
        drawSummaryLegend(false, false);
      }

      drawYAxisTitles();
    } catch (Throwable e) {
      BaseUtils.printStackTrace(e);
    }
  }

  private void layoutSeries() {
    try {
      if (values == null) {
        return;
      }
      if (values.length == 0) {
        return;
      }
      if (values[0].length == 0) {
        return;
      }

      categoryCount = categories.length;
      if (categoryCount <= 0) {
        return; // not enough data to draw chart
      }

      int barAxis;
      int y;
      pendingLabels = new ObjectList();

      // A single series is drawn by drawBars under style 3. The original style is put back
      // afterwards.
      if (values.length == 1) { // in case only one row of data series exist
        int currentStyle = getStyle();
        setChartType(3);
        
        drawBars();
        setChartType(currentStyle);
        return;
      }
      if (getShowLegend() && isLargeShape() && values != null) {
        if (hasMultipleGroups()) {
          drawLegend(true);
        } else {
          if (values.length == 1) {
            drawLegend(true);
          } else {
            drawSummaryLegend(false, true);
          }
        }
      }
      computeLayout();
      // The 3D depth offsets are three times the bar width and three times the point size.
      barAxis = (int) (3 * getBarWidth());
      y = (int) (3 * getPointSize());
      drawWalls(y, barAxis);
      draw3DGridLines(y, barAxis);
      autoScaled = true;
      double max;
      if (hasBaseline && baseline > 0) {
        max = computeScaledRange(0, values.length, 1, values[0].length);
      } else {
        max = computeDataRange(0, values.length, 1, values[0].length);
      }
      drawValueGridlines3D(y, barAxis);
      drawValueAxisLabels(max, axisStart, axisStep);

      // draw series
      computeBarWidth();
      // Horizontal charts lay out categories from last to first.
      if (getHorizontal()) {
        for (int i1 = values[0].length - 1; i1 >= 0; i1--) {
          layoutStackedColumn(i1, max, y, barAxis);
        }
      } else {
        for (int i = 0; i < values[0].length; i++) {
          layoutStackedColumn(i, max, y, barAxis);
        }
      }
      // draw the labels
      for (int j = 0; j < pendingLabels.size(); j += 3) {
        canvas.drawText((String) pendingLabels.elementAt(j), ((Number) pendingLabels.elementAt(j + 1)).intValue(),
            ((Number) pendingLabels.elementAt(j + 2)).intValue());
      }

      if (getHorizontal()) {
        drawCategoryLabels(categoryCount, categoryWidth, plotLeft, plotTop);
      } else {
        drawXAxisLabels(categoryCount, categoryWidth, plotLeft, plotBottom);
      }
      if (hasMultipleGroups()) {
        drawLegend(false);
      } else {
        if (values.length == 1) {
          drawLegend(false);
        } else {
          drawSummaryLegend(false, false);
        }
      }
      drawYAxisTitles();
    } catch (Throwable ex) {
      BaseUtils.printStackTrace(ex);
    }
  }

  private void layoutStackedColumn(int category, double max, int y, int barAxis) {
    int summ = 0;
    // summ is an int, so each double value is added with truncation toward zero.
    for (int group = 0; group < values.length; group++) { // sum of all values of this category
        summ += values[group][category];
    }
    if (values.length == 1) {
        drawBar(summ, summ, 0, max, category, 0, category); 
    } else {
        drawBar(summ, values[values.length - 1][category], 0, max, category, values.length - 1, values.length - 1);
    }
    // With a descending data axis, side faces are drawn for both series 0 and the last series.
    // Otherwise only the last series gets one here. The loop below adds faces for the others.
    if (getDescendingDataAxis()) {
      drawBarSide(canvas, category, y, barAxis, 0, true);
      drawBarSide(canvas, category, y, barAxis, values.length - 1, false);
    } else {
      drawBarSide(canvas, category, y, barAxis, values.length - 1, true);
    }
    for (int group = values.length - 1; group > 0; group--) {
        summ -= values[group][category];
        drawBar(summ, values[group - 1][category], 0, max, category, group - 1, group - 1);
        drawBarSide(canvas, category, y, barAxis, group - 1, false);
    }
  }

  // draw a percent stackedChart, all bars have the same height
  private void layoutPercent() {
    try {
      if (values == null) {
        return;
      }
      if (values.length == 0) {
        return;
      }
      if (values[0].length == 0) {
        return;
      }

      categoryCount = categories.length;
      if (categoryCount <= 0) {
        return; // not enough data to draw chart
      }
      int barAxis = 0;
      int y = 0;
      pendingLabels = new ObjectList();
      if (getShowLegend() && isLargeShape() && values != null) {
        if (hasMultipleGroups()) {
          drawLegend(true);
        } else {
          if (values.length == 1) {
            drawLegend(true);
          } else {
            drawSummaryLegend(false, true);
          }
        }
      } else {
        legendBounds = null;
      }
      computeLayout();
      
      // Style 2 is drawn flat. Any other style gets 3D walls and depth offsets.
      if (getStyle() == 2) {
        drawBase();
      } else {
        barAxis = (int) (3 * getBarWidth());
        y = (int) (3 * getPointSize());
        drawWalls(y, barAxis);
      }

      if (getStyle() == 2) {
        drawTickMarks();
      } else {
        draw3DGridLines(y, barAxis);
      }
      
      percentMode = true;
      // The percent axis always spans 0 to 100, whatever the data.
      double max = computeAxisStep(0, 100);
      
      if (getStyle() == 2) {
        drawValueGridlines();
      } else {
        drawValueGridlines3D(y, barAxis);
      }
      
      drawValueAxisLabels(max, axisStart, axisStep);

      // draw series
      computeBarWidth();
      double[] sum = new double[values[0].length];
      double[] summLeft = new double[values[0].length];
      boolean wasZero = false;
      double curr = 0.0;
      if (getHorizontal()) {
        for (int i = values[0].length - 1; i >= 0; i--) {
          sum[i] = 0.0;
          wasZero = false;
          for (int j = 0; j < values.length; j++) {
            sum[i] += values[j][i];
          }
          // wasZero is recorded before the substitute divisor is set. Later bars of an all-zero
          // category then get top 0 instead of a share of 0.0001.
          if (sum[i] == 0) {
            wasZero = true;
          }
          if (sum[i] == 0) {
            sum[i] = 0.0001; // fix for dividing by zero
          }
          double currTopValue = 100.0;
          curr = values[values.length - 1][i];
          // Label value: with data points mode 3 the raw value is multiplied by 100. If the format
          // style applies, it becomes the value's share of the category sum instead.
          if (getDataPoints() == 3) {
            curr *= 100;
            if (isDataPointsStyle(getDataPointsFormat())) {
              curr = values[values.length - 1][i] / sum[i] * 100; // value as percentage of the category sum
            }
          }
          if (isLargeShape() && getDataPoints() == 2) {
            if (curr != 0) {
              curr = sum[i] * 100;
            }
            if (isDataPointsStyle(this.getDataPointsFormat())) {
              if (curr != 0) {
                curr = 100;
              }
            }
          }
          double topShare = values[values.length - 1][i] / sum[i] * 100;
          // A single series fills every bar to 100 unless its label value is 0.
          if (values.length == 1) {
            if (curr == 0) {
              currTopValue = 0;
            }
            // One colour index (0) is used for a double group without multi colours. Otherwise
            // each category gets its own colour.
            if (getIsDoubleGroup() && !useDoubleGroupMultiColors) {
              drawBar(currTopValue, currTopValue, currTopValue, max, i, 0, 0);
            } else {
              drawBar(currTopValue, currTopValue, currTopValue, max, i, 0, i);
            }
          } else {
            if (wasZero) {
              currTopValue = 0;
            }
            drawBar(currTopValue, topShare, curr, max, i, values.length - 1, values.length - 1);
          }

          if (getStyle() == 5) {
            if (getDescendingDataAxis()) {
              drawBarSide(canvas, i, y, barAxis, values.length - 1, false);
            } else {
              drawBarSide(canvas, i, y, barAxis, values.length - 1, true);
            }
          }

          summLeft[i] = sum[i];

          // Walks the series from the last down to the first. summLeft holds the sum of series
          // 0..j-1, so each bar's top is that running share. Example: one category with 2, 3 and 5
          // sums to 10. The top series is drawn at 100 with share 50, then top 50 with share 30,
          // then top 20 with share 20.
          for (int j = values.length - 1; j > 0; j--) {
            summLeft[i] -= values[j][i];
            currTopValue = summLeft[i] / sum[i] * 100;

            curr = values[j - 1][i];
            if (getDataPoints() == 3) {
              curr *= 100;
              if (isDataPointsStyle(getDataPointsFormat())) {
                curr = values[j - 1][i] / sum[i] * 100; // value as percentage of the category sum
              }
            }
            if (isLargeShape() && getDataPoints() == 2) {
              curr = summLeft[i] * 100;
              if (isDataPointsStyle(getDataPointsFormat())) {
                curr = summLeft[i] / sum[i] * 100;
              }
            }

            double addbar = values[j - 1][i] / sum[i] * 100;
            if (wasZero) {
              currTopValue = 0;
            }
            drawBar(currTopValue, addbar, curr, max, i, j - 1, j - 1);

            if (getStyle() == 5) {
              if (getDescendingDataAxis() && j - 1 == 0) {
                drawBarSide(canvas, i, y, barAxis, j - 1, true);
              } else {
                drawBarSide(canvas, i, y, barAxis, j - 1, false);
              }
            }
          }
        }
      } else {
        for (int i = 0; i < values[0].length; i++) {
          sum[i] = 0.0;
          wasZero = false;
          for (int j = 0; j < values.length; j++) {
            sum[i] += values[j][i];
          }
          if (sum[i] == 0) {
            wasZero = true;
          }
          if (sum[i] == 0) {
            sum[i] = 0.0001; // fix for dividing by zero
          }
          double currTopValue = 100.0;
          curr = values[values.length - 1][i];
          if (getDataPoints() == 3) {
            curr *= 100;
            if (isDataPointsStyle(this.getDataPointsFormat())) {
              curr = values[values.length - 1][i] / sum[i] * 100; // value as percentage of the category sum
            }
          }
          if (isLargeShape() && getDataPoints() == 2) {
            if (curr != 0) {
              curr = sum[i] * 100;
            }
            if (isDataPointsStyle(this.getDataPointsFormat())) {
              if (curr != 0) {
                curr = 100;
              }
            }
          }

          double topShare = values[values.length - 1][i] / sum[i] * 100;
          if (values.length == 1) {
            if (curr == 0) {
              currTopValue = 0;
            }
            if (getIsDoubleGroup() && !useDoubleGroupMultiColors) {
              drawBar(currTopValue, currTopValue, currTopValue, max, i, 0, 0);
            } else {
              drawBar(currTopValue, currTopValue, currTopValue, max, i, 0, i);
            }
          } else {
            if (wasZero) {
              currTopValue = 0;
            }

            drawBar(currTopValue, topShare, curr, max, i, values.length - 1, values.length - 1);
          }

          if (getStyle() == 5) {
            if (getDescendingDataAxis()) {
              drawBarSide(canvas, i, y, barAxis, values.length - 1, false);
            } else {
              drawBarSide(canvas, i, y, barAxis, values.length - 1, true);
            }
          }

          summLeft[i] = sum[i];

          // Same top-down walk as the horizontal branch. summLeft[i] always equals the sum of
          // series 0..j-1 for this category.
          for (int j = values.length - 1; j > 0; j--) {
            summLeft[i] -= values[j][i];
            currTopValue = summLeft[i] / sum[i] * 100;

            curr = values[j - 1][i];
            if (getDataPoints() == 3) {
              curr *= 100;
              if (isDataPointsStyle(this.getDataPointsFormat())) {
                curr = values[j - 1][i] / sum[i] * 100; // value as percentage of the category sum
              }
            }
            if (isLargeShape() && getDataPoints() == 2) {
              curr = summLeft[i] * 100;
              if (isDataPointsStyle(this.getDataPointsFormat())) {
                curr = summLeft[i] / sum[i] * 100;
              }
            }

            double addbar = values[j - 1][i] / sum[i] * 100;
            if (wasZero) {
              currTopValue = 0;
            }
            drawBar(currTopValue, addbar, curr, max, i, j - 1, j - 1);

            if (getStyle() == 5) {
              if (getDescendingDataAxis() && j - 1 == 0) {
                drawBarSide(canvas, i, y, barAxis, j - 1, true);
              } else {
                drawBarSide(canvas, i, y, barAxis, j - 1, false);
              }
            }
          }
        }
      }

      // draw the labels 
      for (int i = 0; i < pendingLabels.size(); i += 3) {
        canvas.drawText((String) pendingLabels.elementAt(i), ((Number) pendingLabels.elementAt(i + 1)).intValue(),
            ((Number) pendingLabels.elementAt(i + 2)).intValue());
      }

      if (getHorizontal()) {
        drawCategoryLabels(categoryCount, categoryWidth, plotLeft, plotTop);
      } else {
        drawXAxisLabels(categoryCount, categoryWidth, plotLeft, plotBottom);
      }
      if (hasMultipleGroups()) {
        drawLegend(false);
      } else {
        if (values.length == 1) {
          drawLegend(false);
        } else {
          drawSummaryLegend(false, false);
        }
      }
      drawYAxisTitles();
    } catch (Throwable ex) {
      BaseUtils.printStackTrace(ex);
    }
  }
}
