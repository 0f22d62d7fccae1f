/*
 * Static helpers for charts in a report: they build JFreeChart parts (strokes, item label
 * generators, number and date tick units, axes), create and validate the summary fields and groups
 * that feed chart datasets, and decide whether a chart's dataset matches the report's own groups
 * and summaries. The class has no fields, so calls share no state. The validators build localized
 * messages through getMsg or getMessageWithArg, which both go through formatMessage.
 * isCompatibleChart relies on isSameGroup and isSameSummaryField, which calls isSameSummaryCore.
 * The date tick units and createDateFormat pass every format through applyProperties, and
 * toComparable turns row values into text through formatValue.
 */
package com.inet.report;

import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import com.inet.jfree.chart.labels.FormattedLabelGenerator;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.XYSeries;
import com.inet.jfree.data.xy.XYZSeries;
import com.inet.lib.util.ColorUtils;
import com.inet.report.chart.ChartTitle;
import com.inet.report.chart.JFreeChartBuilder;
import com.inet.report.chart.Legend;
import com.inet.report.chart.LegendPlacement;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.dataset.DatasetHelper;
import com.inet.report.chart.format.Abbreviation;
import com.inet.report.chart.format.ChartFormat;
import com.inet.report.chart.format.FixedNumberFormat;
import com.inet.report.chart.format.FormatingProperties;
import com.inet.report.chart.jfree.GroupKey;
import com.inet.report.chart.plot.AbstractPlot;
import com.inet.report.chart.plot.AreaStyle;
import com.inet.report.chart.plot.BarStyle;
import com.inet.report.chart.plot.Chart3DPlot;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.CombinedPlot;
import com.inet.report.chart.plot.GanttPlot;
import com.inet.report.chart.plot.LineStyle;
import com.inet.report.chart.plot.PiePlot;
import com.inet.report.chart.plot.StandardPlot;
import com.inet.report.chart.plot.StockPlot;
import com.inet.report.chart.plot.XYPlot;
import com.inet.report.i18n.Msg;
import com.inet.report.rowsource.GroupKey2;
import com.inet.report.rowsource.OriginalSortKey;
import com.inet.report.rowsource.RowSourceArray;
import com.inet.report.rowsource.RowSourceObject;
import com.inet.report.rowsource.SortSentinel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Stroke;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jfree.ui.RectangleEdge;
import org.jfree.util.PaintUtilities;

/**
 * Holds static methods only; it is final and has no fields.
 */
public final class ChartHelper {

  /**
   * Gives a slice's start angle in degrees as an equal share of a full circle. For example, slice
   * 3 of 12 gives 3 * 360 / 12 = 90.0. The division is in double, so a quantity of 0 gives
   * Infinity, or NaN for slice 0, and throws no exception.
   */
  static Double toAngle(int sliceNo, double sliceQuantity) {
    return new Double(sliceNo * 360.0 / sliceQuantity);
  }

  /**
   * @param index chart index
   * @return true for the chart types 268 and 271
   */
  public static boolean isSpecialTypeA(int index) {
    boolean isSpecialType = false;
    if (index == 268 || index == 271) {
      isSpecialType = true;
    }
    return isSpecialType;
  }

  /**
   * @param index chart index
   * @return it is special type or not
   */
  public static boolean isSpecialTypeB(int index) {
    // Compares the index against exactly two values, in the same way as isSpecialTypeA.
    boolean isSpecialType = false;
    if (index == 2 || index == 5) {
      isSpecialType = true;
    }
    return isSpecialType;
  }

  /**
   * @param index chart index
   * @return it is special type or not
   */
  public static boolean isSpecialTypeC(int index) {
    // Compares the index against exactly two values, in the same way as isSpecialTypeA.
    boolean isSpecialType = false;
    if (index == 533 || index == 535) {
      isSpecialType = true;
    }
    return isSpecialType;
  }

  /**
   * Scans the series in a straight line and stops at the first X value that is equal to xValue by
   * Number.equals. The values must also have the same boxed type, so an X stored as an Integer
   * never matches a Double. An empty series returns false.
   */
  static boolean containsX(XYSeries series, Double xValue) {
    boolean contains = false;
    for (int j = 0; j < series.getItemCount(); j++) {
      if (series.getX(j).equals(xValue)) {
        contains = true;
        break;
      }
    }
    return contains;
  }

  /**
   * @param type line style: 0 no line, 1 solid, 3 dashed, 4 dotted.
   * @param thickness value, clamped to the range [10,90].
   * @return a stroke with defined characteristic.
   */
  public static Stroke createStroke(int type, int thickness) {
    // Clamps thickness to 10..90, then drops the last digit before halving. For example, 37 gives
    // 30 / 20 = 1.5f, 5 is clamped to 10 and gives 0.5f, and 95 is clamped to 90 and gives 4.5f.
    // So thicknesses that differ only in the ones digit give the same width.
    thickness = Math.min(Math.max(thickness, 10), 90);
    float width = (thickness - thickness % 10) / 20.0f;
    BasicStroke stroke;
    float[] dash;
    switch (type) {
    case 1:
      stroke = new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
      break;
    case 3:
      // For a dashed line, dashes and gaps are each five widths long, so width 1.5f gives 7.5 on
      // and 7.5 off.
      dash = new float[2];
      dash[0] = 5 * width;
      dash[1] = 5 * width;
      stroke = new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10.0f, dash, 0.0f);
      break;
    case 4:
      // A single-entry dash array uses the same length for the mark and the gap, so the dots and
      // spaces are each one width long.
      dash = new float[1];
      dash[0] = 1 * width;
      stroke = new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10.0f, dash, 0.0f);
      break;
    case 0:
      // A zero-width BasicStroke is still legal; Java2D draws it as the thinnest line the device
      // can show, not as nothing.
      stroke = new BasicStroke(0.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
      break;
    default: // 'one pixel' solid line
      stroke = new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    }
    return stroke;
  }

  /**
   * Returns the exception rather than throwing it, so the caller writes "throw
   * nullParameterError(...)", as formatMessage does.
   */
  public static IllegalArgumentException nullParameterError(String paramName) {
    return new IllegalArgumentException("Parameter '" + paramName + "' is null.");
  }

  /**
   * Returns the exception for the caller to throw, like nullParameterError.
   */
  public static IllegalArgumentException noColorError(String paramName) {
    return new IllegalArgumentException("No color is not permitted as parameter '" + paramName + "'.");
  }

  /**
   * Accepts only the alignments 0, 1 and 2.
   */
  public static void checkAlignment(int alignment) {
    // The three accepted values are tested one by one; any other int, negative ones included,
    // throws.
    if (alignment != 0 && alignment != 2 && alignment != 1) {
      throw new IllegalArgumentException("Alignment is not supported: " + alignment);
    }
  }

  /**
   * Accepts only the positions 10 to 13.
   */
  public static void checkPosition(int position) {
    // Only the four values 10, 11, 12 and 13 pass; any other int throws.
    if (position != 13 && position != 12 && position != 11
        && position != 10) {
      throw new IllegalArgumentException("Position not supported: " + position);
    }
  }

  /**
   * @param dataset the dataset whose chart owns the new field.
   * @param field the referencing field
   * @return the SummaryField object which will be registered to dataset.
   */
  public static SummaryField createSummaryField(BaseDataset dataset, int operation, Field field, Field field2nd,
      int nth, boolean showPercentVal) {
    // DChartUtilities reports a problem as a non-empty string and success as an empty one. The
    // first field is checked before anything is built, so an invalid field never produces a
    // half-configured summary field.
    String err2 = DChartUtilities.createErrorMessageForCheckSummaryField(field, operation, true,
        dataset.getChart(), showPercentVal);
    if (err2.length() > 0) {
      throw new IllegalArgumentException(err2);
    }
    // The new field is bound to the chart's renderer context and to the chart itself.
    SummaryField sumField = new DefaultSummaryField(dataset.getChart().getEngine().renderer, dataset.getChart());
    sumField.setField(field);
    sumField.setSummaryFieldType(3);

    sumField.setSummaryOperation(operation);
    // The nth value is checked and stored only when the operation needs it; otherwise the argument
    // is ignored, negative values included. A negative nth for an operation that needs one is
    // first logged and then rejected.
    if (DChartUtilities.isNthRequired(operation)) {
      if (nth < 0) {
        BaseUtils.error("This summary field needs nth.");
        throw new IllegalArgumentException("The nth value is less than zero.");
      }
      sumField.setSummaryNth(nth);
    }

    // The second field is validated and set only for operations that need one; otherwise field2nd
    // is ignored even when it is not null.
    if (DChartUtilities.isSecondFieldRequired(operation)) {
      String err = DChartUtilities.createErrorMessageForCheckSummaryField(field2nd, operation, false,
          dataset.getChart(), showPercentVal);
      if (err.length() > 0) {
        throw new IllegalArgumentException(err);
      }
      sumField.setField2nd(field2nd);
    }

    return sumField;
  }

  /**
   * @param ctx the report context for the new field.
   * @param sumField a SummaryField object
   * @return a cloned SummaryField object with name='namePrefix'+sumField.getName(). if the name conflicts, 'namePrefix'
   *         will be added again.
   */
  public static SummaryField createPrefixedSummaryField(ReportContext ctx, ReferenceHolder ref, SummaryField sumField,
      String namePrefix) {
    // Both checks run before the clone is built; an empty prefix is rejected as well as a null
    // one.
    if (sumField == null)
      throw new IllegalArgumentException("Parameter 'sumField' is null");
    if (namePrefix == null || namePrefix.length() == 0)
      throw new IllegalArgumentException("Empty 'namePrefix' is not permitted");

    SummaryField clonedSumField = new DefaultSummaryField(ctx, ref);
    try {
      // If setName rejects the name with an IllegalArgumentException, the whole method runs again
      // with the prefix doubled. For example, prefix "p" on "Sum" tries "pSum", then "ppSum", then
      // "ppppSum", and stops at the first name that is accepted.
      clonedSumField.setName(namePrefix + sumField.getName());
    } catch (IllegalArgumentException ex) {
      return createPrefixedSummaryField(ctx, ref, sumField, namePrefix + namePrefix);
    }
    // The copy is never a running total, whatever the source is; operation, nth, both fields and
    // group are copied from the source.
    clonedSumField.setRunningTotal(false);
    clonedSumField.setSummaryFieldType(3);
    clonedSumField.setField(sumField.getField());
    clonedSumField.setSummaryOperation(sumField.getSummaryOperation());
    clonedSumField.setSummaryNth(sumField.getSummaryNth());
    clonedSumField.setField2nd(sumField.getField2nd());
    clonedSumField.setGroup(sumField.getGroup());

    return clonedSumField;
  }

  /**
   * @param field the referencing field @see {@link Field#getValueType()}
   * @param summaryOperation @see {@link SummaryField#getSummaryOperation()}
   * @return Error string. if there is no error, the length of the string will be zero.
   */
  static String checkSummaryFieldError(Field field, int summaryOperation, boolean inFirstPhase, Chart2 chart) {
    // Stops at the first failing check, so the result holds at most one message.
    StringBuilder err = new StringBuilder();
    // A null field gets a different message key for the first field and for the second field, as
    // chosen by inFirstPhase.
    if (field == null) {
      if (inFirstPhase) {
        err.append(getMsg("FieldIsNull", chart.getLocalizationResources()));
      } else {
        err.append(getMsg("SecondFieldIsNull", chart.getLocalizationResources()));
      }
      return err.toString();
    }
    // Only the four field classes tested here are accepted as summary sources; any other Field
    // implementation gets UnsupportedFieldType.
    if (!(field instanceof DatabaseField) && !(field instanceof FormulaField) && !(field instanceof SQLField)
        && !(field instanceof SummaryField)) {
      // if the field is a custom data field (CustomDataField for example),
      // the summary field is invalid
      err.append(getMsg("UnsupportedFieldType", chart.getLocalizationResources()));
      return err.toString();
    }
    int fieldValueType;
    if (inFirstPhase) {
      // Both number-only groups accept the value types 6 and 7 only. They differ only in the
      // message: the first group names the operation through getMessageWithArg, and the second
      // uses the fixed key ChartSupportsNumberOnly. Operations not listed, for example 6 or 9,
      // accept every value type.
      switch (summaryOperation) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 7:
      case 8:
      case 10:
      case 11:
      case 12:
      case 13:
      case 19:
        // these operations only support number
        fieldValueType = field.getValueType();
        if (fieldValueType != 6 && fieldValueType != 7) {
          err.append(getMessageWithArg("OnlyNumberFieldSupported", SummaryField.getOperationName(summaryOperation),
              chart.getLocalizationResources()));
        }
        break;
      case 4:
      case 5:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 20:
        // these operations support only number
        fieldValueType = field.getValueType();
        if (fieldValueType != 6 && fieldValueType != 7) {
          err.append(getMsg("ChartSupportsNumberOnly", chart.getLocalizationResources()));
        }
        break;
      default:
        // the other operations support all types
        break;
      }
    } else {
      // the second field has to be a number
      fieldValueType = field.getValueType();
      if (fieldValueType != 6 && fieldValueType != 7) {
        err.append(getMessageWithArg("OnlyNumberSecondFieldSupported", SummaryField.getOperationName(summaryOperation),
            chart.getLocalizationResources()));
      }
    }
    return err.toString();
  }

  /**
   * Returns an empty string when the field is usable for a date-based chart, otherwise a single
   * localized message.
   */
  static String checkDateFieldError(Field field, int summaryOperation, Chart2 chart) {
    StringBuilder err = new StringBuilder();
    if (field == null) {
      err.append(getMsg("FieldIsNull", chart.getLocalizationResources()));
      return err.toString();
    }
    if (!(field instanceof DatabaseField) && !(field instanceof FormulaField) && !(field instanceof SQLField)
        && !(field instanceof SummaryField)) {
      // if the field is a custom data field (CustomDataField for example),
      // the summary field is invalid
      err.append(getMsg("UnsupportedFieldType", chart.getLocalizationResources()));
      return err.toString();
    }
    // Each operation falls into one of three outcomes: always an error, an error unless the value
    // type is 9, 10 or 15, or, for operations not listed, no error for any type.
    switch (summaryOperation) {
    case 0:
    case 1:
    case 2:
    case 3:
    case 6:
    case 7:
    case 8:
    case 9:
    case 10:
    case 11:
    case 12:
    case 13:
    case 19:
      // these operations are always rejected here
      err.append(getMsg("ChartSupportsDateOnly", chart.getLocalizationResources()));

      break;
    case 4:
    case 5:
    case 14:
    case 15:
    case 16:
    case 17:
    case 18:
    case 20:
      // these operations need a date, time or date-time field
      int fieldValueType = field.getValueType();

      if (fieldValueType != 9 && fieldValueType != 15 && fieldValueType != 10) {
        err.append(getMsg("ChartSupportsDateOnly", chart.getLocalizationResources()));
      }
      break;
    default:
      break;
    }
    return err.toString();
  }

  /**
   * This method does a sanity check of the <code>field</code>.
   * 
   * @param field the field
   * @param chart the Chart2 object.
   * @return returns a new Group object with <code>field</code> registered. this method never returns null.
   */
  public static Group createGroup(Field field, Chart2 chart) {
    // A missing field and the field classes SummaryField, SpecialField and GroupField are rejected
    // before a group is built.
    if (field == null) {
      throw new IllegalArgumentException(getMsg("GroupFieldIsNull", chart.getLocalizationResources()));
    }
    if (field instanceof SummaryField || field instanceof SpecialField || field instanceof GroupField) {
      throw new IllegalArgumentException(getMsg("NotSupportedGroupFieldType", chart.getLocalizationResources()));
    }

    // The group is created against the chart's renderer context, the same context that
    // createSummaryField uses.
    Group group = new DefaultGroup(chart.getEngine().renderer, chart);

    // If the group field is date or time dependent, group on "section will be printed" either 10 or 0
    if (field.getValueType() == 10) {
      // Value type 10 gets section setting 10, and value types 9 and 15 get setting 0. Any other
      // type leaves the group's default setting untouched.
      group.setSectionWillBePrinted(10);
    } else if (field.getValueType() == 9
        || field.getValueType() == 15) {
      group.setSectionWillBePrinted(0);
    }

    group.setField(field);
    group.setGroupType(1);
    return group;
  }

  /**
   * Assigns a localized summary field name that is not yet used in the dataset.
   * 
   * @param dataset the dataset to check the names against
   * @param summaryField the summary field to name.
   */
  public static void assignUniqueName(BaseDataset dataset, SummaryField summaryField) {
    // dupCount is passed to the name generator and then incremented, so each attempt asks for the
    // next variant. The first candidate that the dataset does not yet hold as a data field is
    // stored straight into the name field, without going through a setter. The loop runs until
    // such a name is found.
    int dupCount = 0;
    boolean processing = false;
    do {
      String candidate = DChartUtilities.generateLocalizedSummaryFieldName(dataset.getChart(),
          summaryField.getField(), summaryField.getSummaryOperation(), summaryField.getSummaryNth(), dupCount++,
          summaryField.getShowPercentVal());
      processing = (dataset.getDataField(candidate) != null);
      if (!processing) {
        summaryField.name = candidate;
      }
    } while (processing);
  }

  /**
   * @param text
   * @return if <code>text</code> is not null, it returns text, otherwise returns empty String(""). this method never
   *         returns null.
   */
  public static String nullToEmpty(String text) {
    // Lets callers use string methods on the result without a null check.
    return text == null ? "" : text;
  }

  /**
   * This method returns section range of the <code>section</code>.
   * 
   * @param section
   *            an element inside a Section
   * @return range[0] start row of the section, range[1] end row of the section. this method never returns null.
   */
  public static int[] getSectionRowRange(Element section) {
    int startRow, endRow, currentRow, groupFieldIndex;
    int[] range = new int[2];

    // The element's parent must be a Section and, in the non-whole-report case, the section's
    // parent must be an Area, or the casts throw ClassCastException.
    Section sec = (Section) section.getParent();

    ReportContext ct = section.context;
    boolean isWholeReportRow = true;
    // Section types 31 and 32 use the rows of the surrounding group; every other section type
    // covers all rows, from 0 to rowCount - 1. With no rows the whole-report range is [0, -1].
    if (sec.type == 31 || sec.type == 32) {
      isWholeReportRow = false;
    }

    GroupedRowSource rs = ct.getRowSource();
    if (isWholeReportRow) {
      range[0] = 0;
      range[1] = rs.getRowCount() - 1;
    } else {
      // Read here so that the current row can be restored on the row source at the end.
      currentRow = rs.getCurrentRow();

      // use the close levels to find the rows of the group
      // of the area we are in
      startRow = 0;
      endRow = 0;

      Area areaPointedByCell = (Area) sec.getParent();
      Group groupPointedByCell = areaPointedByCell.getGroup();
      // when reading header or footer, concern only with closeLevels..since the closeLevels
      // represents the 1st and last row in each group.
      if (sec.type == 31) {
        // find the current group field index
        startRow = rs.getGroupLevels().getCurrentRow();
        endRow = startRow;
        groupFieldIndex = getGroupIndex(groupPointedByCell, ct.getGroups());
        for (int i = startRow + 1; i < rs.getRowCount(); i++) {
          // a close level of 0 is skipped
          if (rs.getGroupLevels().getCloseLevel(i) != 0 && rs.getGroupLevels().getCloseLevel(i) <= groupFieldIndex) {
            endRow = i - 1;
            break;
          } else if (i == rs.getRowCount() - 1) {
            endRow = rs.getRowCount() - 1;
          }
        }
      } else {

        // For the other section type, the range ends at the current group-level row and, when
        // needed, searches backward for its start.
        endRow = rs.getGroupLevels().getCurrentRow();
        startRow = endRow;

        groupFieldIndex = getGroupIndex(groupPointedByCell, ct.getGroups());

        byte closeLevel = rs.getGroupLevels().getCloseLevel(rs.getGroupLevels().getCurrentRow());

        // When the current row closes this group or an outer one (close level from 1 to the group
        // index), the range is just that row. Otherwise the code walks back to the nearest earlier
        // row that does close at or above the group, and starts the range at that row itself, or
        // at row 0 if there is none.
        if (closeLevel == 0 || closeLevel > groupFieldIndex) {
          for (int i = endRow - 1; i >= 0; i--) {
            byte compareToCloseLevel = rs.getGroupLevels().getCloseLevel(i);
            if (compareToCloseLevel != 0 && compareToCloseLevel <= groupFieldIndex) {
              startRow = i;
              break;
            } else if (i == 0) {
              startRow = 0;
            }
          }
        }
      }

      range[0] = startRow;
      range[1] = endRow;
      // The shown steps only read group levels, and this line sets the row source's current row
      // back to the value read before the search.
      ct.getRowSource().setCurrentRow(currentRow);
    }
    return range;
  }

  /**
   * @param chart a Chart2 object
   * @return PlotOrientation#HORIZONTAL or PlotOrientation#VERTICAL. this method never returns null.
   */
  public static PlotOrientation toPlotOrientation(Chart2 chart) {
    // Compares the chart's orientation string exactly; any other value, including a different
    // spelling, gives VERTICAL.
    if (chart.getPlotOrientation().equals("PlotOrientation.HORIZONTAL"))
      return PlotOrientation.HORIZONTAL;
    else
      return PlotOrientation.VERTICAL;
  }

  /**
   * @param legend
   * @return RectangleEdge, or null for any other placement.
   */
  public static RectangleEdge toRectangleEdge(Legend legend) {
    // Only BOTTOM, LEFT and RIGHT are mapped; every other placement returns null, so callers must
    // handle a missing edge.
    RectangleEdge legendEdge = null;
    LegendPlacement legendPlacement = legend.getLegendPlacement();
    if (legendPlacement.equals(LegendPlacement.BOTTOM)) {
      legendEdge = RectangleEdge.BOTTOM;
    } else if (legendPlacement.equals(LegendPlacement.LEFT)) {
      legendEdge = RectangleEdge.LEFT;
    } else if (legendPlacement.equals(LegendPlacement.RIGHT)) {
      legendEdge = RectangleEdge.RIGHT;
    }
    return legendEdge;
  }

  public static void applyTitle(ChartTitle chartTitle, TextTitle jTitle) {
    // font, color, text
    jTitle.setFont(chartTitle.getFont());
    // The chart's stored color is converted to a java.awt.Color before it is applied, and the text
    // is built by JFreeChartBuilder rather than read directly from the title.
    jTitle.setPaint(ColorUtils.toJavaColor(chartTitle.getColor()));
    jTitle.setText(JFreeChartBuilder.getTitleText(chartTitle));
  }

  /**
   * @param plot a AbstractPlot instance
   * @param index 0 for the category axis, 1 for the series axis, 2 for the data axis.
   * @return an implementation of {@link BaseAxis}. possibly null.
   */
  public static BaseAxis getAxis(AbstractPlot plot, int index) {
    // Returns null for a null plot, for an index other than 0, 1 or 2, for pie plots, and for any
    // plot type not listed. Only a Chart3DPlot yields a series axis, for index 1.
    BaseAxis axis = null;
    if (plot != null) {
      if (plot instanceof GanttPlot) {
        // note: we don't create an axis for the series direction!
        switch (index) {
        case 0:
          axis = ((GanttPlot) plot).getCategoryAxis();
          break;
        case 1:
          break;
        case 2:
          axis = ((GanttPlot) plot).getDataAxis();
          break;
        }
      } else if (plot instanceof StandardPlot) {
        switch (index) {
        case 0:
          axis = ((StandardPlot) plot).getCategoryAxis();
          break;
        case 1:
          if (plot instanceof Chart3DPlot) {
            axis = ((Chart3DPlot) plot).getSeriesAxis();
          }
          break;
        case 2:
          axis = ((StandardPlot) plot).getDataAxis();
          break;
        }
      } else if (plot instanceof PiePlot) {
        // note: we don't create an axis here!
        axis = null;
      } else if (plot instanceof StockPlot) {
        // note: we don't create an axis for the series direction!
        switch (index) {
        case 0:
          axis = ((StockPlot) plot).getCategoryAxis();
          break;
        case 1:
          break;
        case 2:
          axis = ((StockPlot) plot).getDataAxis();
          break;
        }
      } else if (plot instanceof XYPlot) {
        // note: we don't create an axis for the series direction!
        switch (index) {
        case 0:
          axis = ((XYPlot) plot).getCategoryAxis();
          break;
        case 1:
          break;
        case 2:
          axis = ((XYPlot) plot).getDataAxis();
          break;
        }
      }
    }
    return axis;
  }

  /**
   * This method returns previous group which has a field.
   * 
   * @param group
   * @param engine
   * @return previous group which has a field, or null if there is none. see {@link #getSectionRowRange(Element)}
   */
  public static Group getPreviousGroup(Group group, Engine engine) {
    // Walks the renderer's groups in order, skipping those without a field. It remembers the last
    // group with a field that comes before the one that is equal to the argument. If the argument
    // is never found, the last group with a field in the whole list is returned.
    Group previousGroup = null;
    if (group == null) {
      throw new IllegalArgumentException("The SummaryField has no group");
    }

    for (int i = 0; i < engine.renderer.getGroups().length; i++) {
      if (engine.renderer.getGroups()[i].getField() != null) {
        if (group.equals(engine.renderer.getGroups()[i])) {
          return previousGroup;
        }
        previousGroup = engine.renderer.getGroups()[i];
      }
    }
    return previousGroup;

  }

  /**
   * Passing null args makes formatMessage skip MessageFormat, so braces or apostrophes in the raw
   * text are returned as they are.
   */
  public static String getMsg(String msgID, ResourceBundle localizationResources) {
    return formatMessage(localizationResources, msgID, null);
  }

  /**
   * @param msgID
   * @param arg
   * @param localizationResources
   * @return never returns null.
   */
  public static String getMessageWithArg(String msgID, Object arg, ResourceBundle localizationResources) {
    // Wraps the single argument so that the resource text can refer to it as {0}.
    return formatMessage(localizationResources, msgID, new Object[] {
        arg
    });
  }

  /**
   * @param locale
   * @param msgID
   * @param args
   * @return never returns null.
   */
  private static String formatMessage(ResourceBundle locale, String msgID, Object[] args) {
    // Only msgID is checked; the bundle is used directly.
    if (msgID == null)
      throw nullParameterError("msgID");
    String rawMsg = null;
    try {
      rawMsg = locale.getString(msgID);

    } catch (MissingResourceException ex) {
      // When the key is missing, a fallback is built so that the text still shows which message
      // was wanted. With args {"Sum"} and key "X", the pattern "X({0})" becomes "$X(Sum)$".
      // Without args the result is "$X$".
      if (args != null) {
        StringBuilder format = new StringBuilder();
        format.append(msgID);
        format.append('(');
        for (int i = 0; i < args.length; i++) {
          if (i > 0) {
            format.append(',');
          }
          format.append('{');
          format.append(i);
          format.append('}');
        }
        format.append(')');
        rawMsg = '$' + MessageFormat.format(format.toString(), args) + '$';
      } else {
        rawMsg = '$' + msgID + '$';
      }
    }
    String msg = rawMsg;

    // The MessageFormat pass runs on the fallback text as well. MessageFormat throws
    // IllegalArgumentException on a bad pattern, and that is caught here, so the method always
    // returns a string.
    if (args != null) {
      try {
        msg = MessageFormat.format(msg, args);

      } catch (RuntimeException ex) {
        // The error text has the form "$<exception>_msgID(arg1,arg2)$", so a broken resource still
        // shows up in the output rather than failing the caller.
        StringBuilder err = new StringBuilder();
        err.append('$');
        err.append(ex.toString());
        err.append('_');
        err.append(msgID).append('(');

        for (int i = 0; i < args.length; i++) {
          if (i > 0) {
            err.append(',');
          }
          err.append(args[i]);
        }
        err.append(')').append('$');
        msg = err.toString();
      }
    }
    return msg;
  }

  /**
   * Return the axes that this plot is using.
   * 
   * @param plot a AbstractPlot object.
   * @return a List or BaseAxis objects (possible empty).
   */
  public static List getPlotAxes(AbstractPlot plot) {
    // A PiePlot, or any other type not listed, gives an empty list rather than null.
    List axes = new ArrayList();
    // The specific plot types are tested before StandardPlot, and the axes are listed category
    // first and data last, with the series axis in between only for 3D plots.
    if (plot instanceof GanttPlot) {
      axes.add(((GanttPlot) plot).getCategoryAxis());
      axes.add(((GanttPlot) plot).getDataAxis());

    } else if (plot instanceof StockPlot) {
      axes.add(((StockPlot) plot).getCategoryAxis());
      axes.add(((StockPlot) plot).getDataAxis());

    } else if (plot instanceof XYPlot) {
      axes.add(((XYPlot) plot).getCategoryAxis());
      axes.add(((XYPlot) plot).getDataAxis());

    } else if (plot instanceof StandardPlot) {
      // A 3D plot reports its category, series and data axes.
      if (plot instanceof Chart3DPlot) {
        axes.add(((StandardPlot) plot).getCategoryAxis());
        axes.add(((Chart3DPlot) plot).getSeriesAxis());
        axes.add(((StandardPlot) plot).getDataAxis());
      } else {
        axes.add(((StandardPlot) plot).getCategoryAxis());
        axes.add(((StandardPlot) plot).getDataAxis());
      }

    }

    return axes;
  }

  /**
   * This method makes some Marker's opaque, e.g. markers with the semi transparent default gray.
   * 
   * @param markers
   */
  public static void fixMarkers(Collection markers) {
    // Each marker's paint must be a Color, and its outline paint a Color or null, or the casts
    // throw ClassCastException.
    for (Marker marker : (Collection<Marker>) markers) {
      // Any marker-level transparency is removed first, whatever its paint is.
      if (marker.getAlpha() < 1) {
        marker.setAlpha(1);
      }
      Color c = (Color) marker.getPaint();
      // Only a paint equal to the half-transparent light gray Color(0.8f, 0.8f, 0.8f, 0.5f) is
      // replaced, by the opaque Color(204, 204, 204) with the same RGB. Other transparent paints
      // keep their alpha.
      if (c.getAlpha() < 255
          && PaintUtilities.equal(c, new Color(0.8f, 0.8f, 0.8f, 0.5f))) {
        marker.setPaint(new Color(c.getRed(), c.getGreen(), c.getBlue()));
      }
      Color outline = (Color) marker.getOutlinePaint();
      // Any transparent outline is made opaque with the same RGB, whatever its color; a null
      // outline is left alone.
      if (outline != null && outline.getAlpha() < 255) {
        marker.setOutlinePaint(new Color(outline.getRed(), outline.getGreen(), outline.getBlue()));
      }
    }
  }

  /**
   * Builds an array of the same length; each element must be a Color or null, since any other
   * Paint throws ClassCastException.
   */
  public static Color[] toColors(Paint[] paints) {
    Color[] colors = new Color[paints.length];
    for (int i = 0; i < colors.length; i++) {
      colors[i] = (Color) paints[i];
    }
    return colors;
  }

  public static boolean isPercentFormat(ChartFormat numberFormat) {
    boolean percent = false;
    // Only a ChartFormat that is both a java.text.NumberFormat and a FixedNumberFormat of type 1
    // counts; type 1 is also the type that getFormatScale scales by 0.01.
    if (numberFormat instanceof NumberFormat && numberFormat instanceof FixedNumberFormat) {
      percent = (((FixedNumberFormat) numberFormat).getType() == 1);
    }
    return percent;
  }

  /**
   * @param aPlot the AbstractPlot object.
   * @return a CategoryItemLabelGenerator.
   */
  public static CategoryItemLabelGenerator createItemLabelGenerator(AbstractPlot aPlot, Locale locale) {
    // Starts from the locale's default NumberFormat, and uses the plot's item label format instead
    // when it is a NumberFormat, after setting the locale on it.
    NumberFormat itemLabelFormat = NumberFormat.getInstance(locale);
    CategoryItemLabelGenerator generator = null;
    if (aPlot.getItemLabelFormat() instanceof NumberFormat) {
      ChartFormat itemLabelChartFormat = aPlot.getItemLabelFormat();
      itemLabelChartFormat.setLocale(locale);
      itemLabelFormat = (NumberFormat) itemLabelChartFormat;
    }

    StringBuilder stringBuilder = new StringBuilder();
    // In JFreeChart's category label pattern, {0} is the series name, {2} the value and {3} the
    // value's percentage of the total. A percent format therefore shows {3} instead of {2}.
    if (ChartHelper.isPercentFormat(aPlot.getItemLabelFormat())) {
      stringBuilder.append("{3}");
      // percent
    } else {
      stringBuilder.append("{2}");
    }

    // With value and label on and a plain format, the pattern is "{0}   {2}". With only the label
    // it is "{0}". With neither the method returns null, so no item labels are drawn.
    if (aPlot.isShowValue()) {
      if (aPlot.isShowLabel()) {
        stringBuilder.insert(0, "{0}   ");
      }
      generator = new StandardCategoryItemLabelGenerator(stringBuilder.toString(), itemLabelFormat,
          itemLabelFormat);
    } else if (aPlot.isShowLabel()) {
      generator = new StandardCategoryItemLabelGenerator("{0}", itemLabelFormat, itemLabelFormat);
    }
    return generator;
  }

  public static CategoryItemLabelGenerator createLabelGenerator(AbstractPlot aPlot, boolean percent,
      boolean cumulative, Locale locale) {
    NumberFormat itemLabelFormat = NumberFormat.getInstance(locale);
    CategoryItemLabelGenerator generator = null;
    if (aPlot.getItemLabelFormat() instanceof NumberFormat) {
      ChartFormat itemLabelChartFormat = aPlot.getItemLabelFormat();
      itemLabelChartFormat.setLocale(locale);
      itemLabelFormat = (NumberFormat) itemLabelChartFormat;
    }
    // Follows the same rules as createItemLabelGenerator, except that every value pattern uses
    // {2}. Percent and cumulative handling is chosen by which FormattedLabelGenerator factory is
    // called, not by the placeholder.
    boolean percentFormat = isPercentFormat(aPlot.getItemLabelFormat());

    if (aPlot.isShowValue()) {
      StringBuilder sb = new StringBuilder();
      if (aPlot.isShowLabel()) {
        sb.append("{0}   ");
      }
      // The two flags pick one of four factories: cumulative percent, cumulative, percent or
      // plain. The cumulative argument and the plot's percent format decide the choice; the
      // percent parameter is not read.
      if (cumulative) {
        if (percentFormat) {
          sb.append("{2}");
          generator = FormattedLabelGenerator.getPercentCumulativeInstance(sb.toString(), itemLabelFormat);
        } else {
          sb.append("{2}");
          generator = FormattedLabelGenerator.getCumulativeInstance(sb.toString(), itemLabelFormat);
        }
      } else {
        if (percentFormat) {
          sb.append("{2}");
          generator = FormattedLabelGenerator.getPercentInstance(sb.toString(), itemLabelFormat);
        } else {
          sb.append("{2}");
          generator = FormattedLabelGenerator.getInstance(sb.toString(), itemLabelFormat);
        }
      }
    } else if (aPlot.isShowLabel()) {
      generator = FormattedLabelGenerator.getInstance("{0}", itemLabelFormat);
    }
    return generator;
  }

  public static TickUnitSource createNumberTickUnits(Locale locale) {
    if (locale == null) {
      throw new IllegalArgumentException("Parameter 'locale' is null.");
    }
    // Builds 57 units: 1, 2.5 and 5 times each power of ten from 1e-7 to 1e11. Each unit's format
    // has just enough decimals for its size; for example, 2.5e-7 = 0.00000025 needs the 8-decimal
    // format, while 1e-7 needs 7.
    TickUnits units = new TickUnits();
    DecimalFormat format;

    // Each pattern starts from a fresh locale NumberFormat, so decimal and grouping symbols follow
    // the locale. The cast assumes the locale gives a DecimalFormat.
    format = (DecimalFormat) NumberFormat.getNumberInstance(locale);
    format.applyPattern("0.00000000");
    DecimalFormat format8 = format;
    format = (DecimalFormat) NumberFormat.getNumberInstance(locale);
    format.applyPattern("0.0000000");
    DecimalFormat format7 = format;
    format = (DecimalFormat) NumberFormat.getNumberInstance(locale);
    format.applyPattern("0.000000");
    DecimalFormat format6 = format;
    format = (DecimalFormat) NumberFormat.getNumberInstance(locale);
    format.applyPattern("0.00000");
    DecimalFormat format5 = format;
    format = (DecimalFormat) NumberFormat.getNumberInstance(locale);
    format.applyPattern("0.0000");
    DecimalFormat format4 = format;
    format = (DecimalFormat) NumberFormat.getNumberInstance(locale);
    format.applyPattern("0.000");
    DecimalFormat format3 = format;
    format = (DecimalFormat) NumberFormat.getNumberInstance(locale);
    format.applyPattern("0.00");

    DecimalFormat format2 = format;
    format = (DecimalFormat) NumberFormat.getNumberInstance(locale);
    format.applyPattern("0.0");
    DecimalFormat format1 = format;
    format = (DecimalFormat) NumberFormat.getNumberInstance(locale);
    // Units of 1 and above have no decimals and use grouped patterns; units from 1e6 and from 1e9
    // use the longer grouping patterns.
    format.applyPattern("#,##0");
    DecimalFormat format0 = format;
    format = (DecimalFormat) NumberFormat.getNumberInstance(locale);
    format.applyPattern("#,###,##0");
    DecimalFormat format9f0 = format;
    format = (DecimalFormat) NumberFormat.getNumberInstance(locale);
    format.applyPattern("#,###,###,##0");
    DecimalFormat format11f0 = format;
    // JFreeChart's TickUnits keeps its units sorted by size as they are added, so adding them by
    // mantissa rather than by size still gives an ascending list.
    units.add(new NumberTickUnit(1e-7d, format7));
    units.add(new NumberTickUnit(1e-6d, format6));
    units.add(new NumberTickUnit(1e-5d, format5));
    units.add(new NumberTickUnit(1e-4d, format4));
    units.add(new NumberTickUnit(1e-3d, format3));
    units.add(new NumberTickUnit(1e-2d, format2));
    units.add(new NumberTickUnit(1e-1d, format1));
    units.add(new NumberTickUnit(1d, format0));
    units.add(new NumberTickUnit(1e1d, format0));
    units.add(new NumberTickUnit(1e2d, format0));
    units.add(new NumberTickUnit(1e3d, format0));
    units.add(new NumberTickUnit(1e4d, format0));
    units.add(new NumberTickUnit(1e5d, format0));
    units.add(new NumberTickUnit(1e6d, format9f0));
    units.add(new NumberTickUnit(1e7d, format9f0));
    units.add(new NumberTickUnit(1e8d, format9f0));
    units.add(new NumberTickUnit(1e9d, format11f0));
    units.add(new NumberTickUnit(1e10d, format11f0));
    units.add(new NumberTickUnit(1e11d, format11f0));
    units.add(new NumberTickUnit(2.5e-7d, format8));
    units.add(new NumberTickUnit(2.5e-6d, format7));
    units.add(new NumberTickUnit(2.5e-5d, format6));
    units.add(new NumberTickUnit(2.5e-4d, format5));
    units.add(new NumberTickUnit(2.5e-3d, format4));
    units.add(new NumberTickUnit(2.5e-2d, format3));
    units.add(new NumberTickUnit(2.5e-1d, format2));
    units.add(new NumberTickUnit(2.5d, format1));
    units.add(new NumberTickUnit(2.5e1d, format0));
    units.add(new NumberTickUnit(2.5e2d, format0));
    units.add(new NumberTickUnit(2.5e3d, format0));
    units.add(new NumberTickUnit(2.5e4d, format0));
    units.add(new NumberTickUnit(2.5e5d, format0));
    units.add(new NumberTickUnit(2.5e6d, format9f0));
    units.add(new NumberTickUnit(2.5e7d, format9f0));
    units.add(new NumberTickUnit(2.5e8d, format9f0));
    units.add(new NumberTickUnit(2.5e9d, format11f0));
    units.add(new NumberTickUnit(2.5e10d, format11f0));
    units.add(new NumberTickUnit(2.5e11d, format11f0));
    units.add(new NumberTickUnit(5e-7d, format7));
    units.add(new NumberTickUnit(5e-6d, format6));
    units.add(new NumberTickUnit(5e-5d, format5));
    units.add(new NumberTickUnit(5e-4d, format4));
    units.add(new NumberTickUnit(5e-3d, format3));
    units.add(new NumberTickUnit(5e-2d, format2));
    units.add(new NumberTickUnit(5e-1d, format1));
    units.add(new NumberTickUnit(5, format0));
    units.add(new NumberTickUnit(5e1d, format0));
    units.add(new NumberTickUnit(5e2d, format0));
    units.add(new NumberTickUnit(5e3d, format0));
    units.add(new NumberTickUnit(5e4d, format0));
    units.add(new NumberTickUnit(5e5d, format0));
    units.add(new NumberTickUnit(5e6d, format9f0));
    units.add(new NumberTickUnit(5e7d, format9f0));
    units.add(new NumberTickUnit(5e8d, format9f0));
    units.add(new NumberTickUnit(5e9d, format11f0));
    units.add(new NumberTickUnit(5e10d, format11f0));
    units.add(new NumberTickUnit(5e11d, format11f0));

    return units;
  }

  /**
   * Returns the number tick units whose size is at least <code>length</code>.
   */
  public static TickUnitSource filterNumberTickUnits(Locale locale,
                                                     double length) {
    if (locale == null) {
      throw new IllegalArgumentException("Parameter 'locale' is null.");
    }
    TickUnits units = new TickUnits();
    // Rebuilds the full unit list and keeps the units whose size is at least length, in ascending
    // order. For example, length 300 keeps 500, 1000, 2500 and larger. A length above 5e11 leaves
    // an empty source.
    TickUnits numberUnits = (TickUnits) createNumberTickUnits(locale);

    for (int i = 0; i < numberUnits.size(); i++) {
      if (numberUnits.get(i).getSize() >= length) {
        units.add(numberUnits.get(i));
      }
    }

    return units;
  }

  public static double getFormatScale(ChartFormat axisFormat) {
    // Gives the smallest step the format can show. For example, a type 1 format in thousands with
    // 2 decimals gives 0.01 * 1e3 / 10 / 10 = 0.1, and a plain format with 0 decimals gives 1.0. A
    // format that is not a FixedNumberFormat gives 0.0.
    double scale = 0.0d;
    if (axisFormat instanceof FixedNumberFormat) {
      FixedNumberFormat aup = (FixedNumberFormat) axisFormat;
      Abbreviation unit = aup.getAbbreviation();
      double neutral = 1.0d;
      // Type 1 starts from 0.01 instead of 1, which is the same type that isPercentFormat treats
      // as a percent.
      if (aup.getType() == 1) {
        neutral = 0.01d;
      }
      if (unit.equals(Abbreviation.ABBREVIATION_BILLIONS)) {
        neutral *= 1e9d;
      } else if (unit.equals(Abbreviation.ABBREVIATION_MILLIONS)) {
        neutral *= 1e6d;
      } else if (unit.equals(Abbreviation.ABBREVIATION_THOUSANDS)) {
        neutral *= 1e3d;
      }

      int decimal = aup.getNumberOfDecimalPlaces();
      for (int i = 0; i < decimal; i++) {
        neutral /= 10.0d;
      }
      scale = neutral;
    }
    return scale;
  }

  public static TickUnitSource createDateTickUnits(FormatingProperties format) {
    // Builds one list of date units, from 1 ms to 100 years, each with a label format that fits
    // its scale. The JFreeChart arguments are (unit, count, roll unit, roll count, formatter).
    TickUnits result = new TickUnits();
    SimpleDateFormat format5f0;
    SimpleDateFormat format6f00;
    SimpleDateFormat format5f00;
    SimpleDateFormat format4f00;
    SimpleDateFormat format4f0;
    SimpleDateFormat format3f00;
    SimpleDateFormat format2f0;

    // All seven formats use the locale of the formatting properties, and then get its time zone
    // and first day of week through applyProperties.
    Locale loc = format.getLocale();
    SimpleDateFormat format2f00 = new SimpleDateFormat("HH:mm:ss.SSS", loc);
    format5f0 = new SimpleDateFormat("HH:mm:ss", loc);
    format6f00 = new SimpleDateFormat("HH:mm", loc);
    format5f00 = new SimpleDateFormat("d-MMM, HH:mm", loc);
    format4f00 = new SimpleDateFormat("d-MMM", loc);
    format4f0 = new SimpleDateFormat("MMM-yyyy", loc);
    format3f00 = new SimpleDateFormat("yyyy", loc);
    // applyProperties works on a copy, so keep the returned formats
    format2f00 = (SimpleDateFormat) applyProperties(format2f00, format);
    format5f0 = (SimpleDateFormat) applyProperties(format5f0, format);
    format6f00 = (SimpleDateFormat) applyProperties(format6f00, format);
    format5f00 = (SimpleDateFormat) applyProperties(format5f00, format);
    format4f00 = (SimpleDateFormat) applyProperties(format4f00, format);
    format4f0 = (SimpleDateFormat) applyProperties(format4f0, format);
    format3f00 = (SimpleDateFormat) applyProperties(format3f00, format);

    // ms
    result.add(new DateTickUnit(DateTickUnit.MILLISECOND, 1, format2f00));
    result.add(new DateTickUnit(DateTickUnit.MILLISECOND, 5, DateTickUnit.MILLISECOND, 1, format2f00));
    result.add(new DateTickUnit(DateTickUnit.MILLISECOND, 10, DateTickUnit.MILLISECOND, 1, format2f00));
    result.add(new DateTickUnit(DateTickUnit.MILLISECOND, 25, DateTickUnit.MILLISECOND, 5, format2f00));
    result.add(new DateTickUnit(DateTickUnit.MILLISECOND, 50, DateTickUnit.MILLISECOND, 10, format2f00));
    result.add(new DateTickUnit(DateTickUnit.MILLISECOND, 100, DateTickUnit.MILLISECOND, 10, format2f00));
    result.add(new DateTickUnit(DateTickUnit.MILLISECOND, 250, DateTickUnit.MILLISECOND, 10, format2f00));
    result.add(new DateTickUnit(DateTickUnit.MILLISECOND, 500, DateTickUnit.MILLISECOND, 50, format2f00));
    // s
    result.add(new DateTickUnit(DateTickUnit.SECOND, 1, DateTickUnit.MILLISECOND, 50, format5f0));
    result.add(new DateTickUnit(DateTickUnit.SECOND, 5, DateTickUnit.SECOND, 1, format5f0));
    result.add(new DateTickUnit(DateTickUnit.SECOND, 10, DateTickUnit.SECOND, 1, format5f0));
    result.add(new DateTickUnit(DateTickUnit.SECOND, 30, DateTickUnit.SECOND, 5, format5f0));
    // m
    result.add(new DateTickUnit(DateTickUnit.MINUTE, 1, DateTickUnit.SECOND, 5, format6f00));
    result.add(new DateTickUnit(DateTickUnit.MINUTE, 2, DateTickUnit.SECOND, 10, format6f00));
    result.add(new DateTickUnit(DateTickUnit.MINUTE, 5, DateTickUnit.MINUTE, 1, format6f00));
    result.add(new DateTickUnit(DateTickUnit.MINUTE, 10, DateTickUnit.MINUTE, 1, format6f00));
    result.add(new DateTickUnit(DateTickUnit.MINUTE, 15, DateTickUnit.MINUTE, 5, format6f00));
    result.add(new DateTickUnit(DateTickUnit.MINUTE, 20, DateTickUnit.MINUTE, 5, format6f00));
    result.add(new DateTickUnit(DateTickUnit.MINUTE, 30, DateTickUnit.MINUTE, 5, format6f00));
    // h
    result.add(new DateTickUnit(DateTickUnit.HOUR, 1, DateTickUnit.MINUTE, 5, format6f00));
    result.add(new DateTickUnit(DateTickUnit.HOUR, 2, DateTickUnit.MINUTE, 10, format6f00));
    result.add(new DateTickUnit(DateTickUnit.HOUR, 4, DateTickUnit.MINUTE, 30, format6f00));
    result.add(new DateTickUnit(DateTickUnit.HOUR, 6, DateTickUnit.HOUR, 1, format6f00));
    /* * * DAY * * */
    result.add(new DateTickUnit(DateTickUnit.HOUR, 12, DateTickUnit.HOUR, 1, format5f00));
    result.add(new DateTickUnit(DateTickUnit.DAY, 1, DateTickUnit.HOUR, 1, format4f00));
    result.add(new DateTickUnit(DateTickUnit.DAY, 2, DateTickUnit.HOUR, 1, format4f00));
    result.add(new DateTickUnit(DateTickUnit.DAY, 7, DateTickUnit.DAY, 1, format4f00));
    result.add(new DateTickUnit(DateTickUnit.DAY, 15, DateTickUnit.DAY, 1, format4f00));
    /* * MONTH * * * * * * * * * * * * * YEAR * * * * * * * */
    result.add(new DateTickUnit(DateTickUnit.MONTH, 1, DateTickUnit.DAY, 1, format4f0));
    result.add(new DateTickUnit(DateTickUnit.MONTH, 2, DateTickUnit.DAY, 1, format4f0));
    result.add(new DateTickUnit(DateTickUnit.MONTH, 3, DateTickUnit.MONTH, 1, format4f0));
    result.add(new DateTickUnit(DateTickUnit.MONTH, 4, DateTickUnit.MONTH, 1, format4f0));
    result.add(new DateTickUnit(DateTickUnit.MONTH, 6, DateTickUnit.MONTH, 1, format4f0));
    result.add(new DateTickUnit(DateTickUnit.YEAR, 1, DateTickUnit.MONTH, 1, format3f00));
    result.add(new DateTickUnit(DateTickUnit.YEAR, 2, DateTickUnit.MONTH, 3, format3f00));
    result.add(new DateTickUnit(DateTickUnit.YEAR, 5, DateTickUnit.YEAR, 1, format3f00));
    result.add(new DateTickUnit(DateTickUnit.YEAR, 10, DateTickUnit.YEAR, 1, format3f00));
    result.add(new DateTickUnit(DateTickUnit.YEAR, 25, DateTickUnit.YEAR, 5, format3f00));
    result.add(new DateTickUnit(DateTickUnit.YEAR, 50, DateTickUnit.YEAR, 10, format3f00));
    result.add(new DateTickUnit(DateTickUnit.YEAR, 100, DateTickUnit.YEAR, 20, format3f00));
    return result;
  }

  /**
   * Only bar, line and area styles can be percent styles; any other style, null included, gives
   * false.
   */
  public static boolean isPercentStyle(ChartStyle style) {
    boolean percent = false;
    if (style instanceof BarStyle) {
      percent = ((BarStyle) style).isPercentBar();
    } else if (style instanceof LineStyle) {
      percent = ((LineStyle) style).isPercentLine();
    } else if (style instanceof AreaStyle) {
      percent = ((AreaStyle) style).isPercentArea();
    }
    return percent;
  }

  /**
   * Maps a date time level to a DateTickUnit unit.
   * 
   * @param dateTimeLevel
   * @return the DateTickUnit unit, DateTickUnit.MONTH for unknown levels.
   */
  public static int mapDateLevel(int dateTimeLevel) {
    // Levels 6, 8 and any other value without a case map to MONTH, the same as level 7.
    switch (dateTimeLevel) {
    case 1:
      return DateTickUnit.MILLISECOND;
    case 2:
      return DateTickUnit.SECOND;
    case 3:
      return DateTickUnit.MINUTE;
    case 4:
      return DateTickUnit.HOUR;
    case 5:
      return DateTickUnit.DAY;
    case 7:
      return DateTickUnit.MONTH;
    case 9:
      return DateTickUnit.YEAR;
    default:
      return DateTickUnit.MONTH;
    }
  }

  public static DateFormat createDateFormat(int dateTimeLevel, FormatingProperties format) {
    DateFormat dateFormat = null;
    // Levels 0, 1 and 2 get a short date-only format; every other level gets a short date-and-time
    // format. Both are then adjusted by applyProperties, which returns a copy.
    switch (dateTimeLevel) {
    case 0:
      // no break
    case 1:
      // no break
    case 2:
      dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, format.getLocale());
      break;
    default:
      dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, format.getLocale());
      break;
    }
    dateFormat = applyProperties(dateFormat, format);
    return dateFormat;
  }

  /**
   * @param chart
   * @param context the report context.
   * @return
   *         <ul>
   *         <li>if compatible, it returns true, or otherwise false.</li>
   *         <li>if chart is a CombinedPlot, it returns false.</li>
   *         <li>if chart is null, it behaves as if will throw a NPE exception. i.e. not tested.</li>
   *         <li>if context is null, it behaves as if will throw a NPE exception. i.e. not tested.</li>
   *         </ul>
   */
  static boolean isCompatibleChart(Chart2 chart, ReportContext context) {
    // A combined plot is never treated as compatible.
    if (chart.getPlot() instanceof CombinedPlot) {
      return false;
    }

    BaseDataset dataset = chart.getPlot().getDataset();
    Group[] chartGroups = DatasetHelper.getGroups(dataset);
    SummaryField[] chartSummaryFields = DatasetHelper.getSummaryFields(dataset);

    // A chart with more groups than the report cannot match, so it fails before any comparison.
    int renderGroupSize = context.getGroupCount();

    if (chartGroups.length > renderGroupSize) {
      return false;
    }

    // find offset of the group for later comparisons.
    int groupIndex = 0;

    // The chart's parent must be a Section inside an Area, or the casts throw.
    Area area = (Area) ((Section) chart.getParent()).getParent();
    // For areas of type 5 or 6, the comparison starts at the report group just after the area's
    // own group. For example, an area bound to report group 0 makes the chart's first group
    // compare against report group 1. Elsewhere the comparison starts at group 0.
    boolean chartInHeaderOrFooter = (area.getType() == 5 || area.getType() == 6);
    if (chartInHeaderOrFooter) {
      Group groupPointedByCell = area.getGroup();
      // this is now the group offset.
      for (int i = 0; i < context.getGroupCount(); i++) {
        if (isSameGroup(groupPointedByCell, context.getGroup(i))) {
          groupIndex = i + 1;
          break;
        }
      }
    }

    // At most the first two chart groups are checked, each against the next report group in order.
    // With two report groups and a start offset of 1, the second chart group would need report
    // group 2 and fails the bounds check.
    if (chartGroups.length > 0) {

      if (groupIndex >= renderGroupSize) {
        return false;
      }
      if (!isSameGroup(chartGroups[0], context.getGroup(groupIndex))) {
        return false;
      }

      if (chartGroups.length > 1) {
        groupIndex++;
        if (groupIndex >= renderGroupSize) {
          return false;
        }
        if (!isSameGroup(chartGroups[1], context.getGroup(groupIndex))) {
          return false;
        }
      }
    }

    // Without report summary fields no chart summary can be matched.
    if (context.summaryFields == null) {
      return false;
    }

    if (chartSummaryFields.length > context.summaryFields.length) {
      return false;
    }
    // Each chart summary field needs at least one used report summary field that
    // isSameSummaryField accepts. Several chart fields may match the same report field.
    for (int i = 0; i < chartSummaryFields.length; i++) {
      boolean isOk = false; // there should be an equal field
      for (int s = 0; s < context.summaryFields.length; s++) {
        // only the ones that are used in this area...
        if (!context.summaryFields[s].isUsed()) {
          continue;
        }
        // found one equal field
        if (isSameSummaryField(chartSummaryFields[i], context.summaryFields[s])) {
          isOk = true;
          break;
        }
      }
      // one is not equal
      if (!isOk) {
        return false;
      }
    }
    // conditions fullfilled - one compatible dataset!
    return true;
  }

  /**
   * This method checks whether a and b are the same group.
   * 
   * @param a
   * @param b
   * @return if equivalent, it returns true or otherwise false. if a or b is null, it returns false.
   */
  static boolean isSameGroup(Group a, Group b) {
    // The checks run from cheap to specific, and any difference ends the comparison with false.
    // Groups with hierarchical grouping or a group direction formula never match, even when they
    // are compared with themselves.
    if (a == null || b == null) {
      return false;
    }
    // When either field is null the result is false.
    if (a.getField() == null
        || b.getField() == null) {
      return false;
    }
    // Groups whose fields both have no name cannot be compared, so they are treated as different.
    if (a.getField().getName() == null
        && b.getField().getName() == null) {
      return false;
    }
    if (a.getHierarchicalGrouping() || b.getHierarchicalGrouping()) {
      return false;
    }
    if (a.getGroupDirectionFormula() != null
        || b.getGroupDirectionFormula() != null) {
      return false;
    }
    if (!a.getField().getName().equals(b.getField().getName())) {
      return false;
    }
    if (a.getSort() != b.getSort()) {
      return false;
    }
    if (a.getSectionWillBePrinted() != b.getSectionWillBePrinted()) {
      return false;
    }
    // Sort 3 also requires equal, non-null specified orders, and sort 4 equal, non-null by-summary
    // orders. Other sort values compare only the fields checked above.
    if (a.getSort() == 3) {
      if (a.getSpecifiedOrder() == null
          || b.getSpecifiedOrder() == null) {
        return false;
      }
      if (!a.getSpecifiedOrder().equals(b.getSpecifiedOrder())) {
        return false;
      }
    }
    if (a.getSort() == 4) {
      if (a.getBySummaryOrder() == null
          || b.getBySummaryOrder() == null) {
        return false;
      }
      if (!a.getBySummaryOrder().equals(b.getBySummaryOrder())) {
        return false;
      }
    }
    return true;
  }

  static boolean isSameSummaryField(SummaryField a, SummaryField b) {
    // The core properties must match. After that, two fields without a group match, and fields
    // with groups match only when isSameGroup accepts the groups; a group on only one side fails.
    if (!isSameSummaryCore(a, b)) {
      return false;
    }
    if ((a.getGroup() == null && b.getGroup() == null)
        || isSameGroup(a.getGroup(), b.getGroup())) {
      return true;
    }
    return false;
  }

  /**
   * This method check the conditions that a input and b are the same summaryfield
   * 
   * @param a
   * @param b
   * @return
   *         <ul>
   *         <li>if a and b are equivalent, it returns true, otherwise it returns false.</li>
   *         <li>if a or b is null, it returns false.
   *         </ul>
   */
  static boolean isSameSummaryCore(SummaryField a, SummaryField b) {
    if (a == null || b == null) {
      return false;
    }

    if (a.getField() == null
        && b.getField() == null) {
      // we cannot compare this
      return false;
    }
    SummaryField workingA = a;
    // For operation 20 whose field is itself a summary field, the comparison uses that inner
    // summary field. The inner field's own operation, fields and nth are then compared instead of
    // the outer one's.
    if (a.getSummaryOperation() == 20) {
      // for compare we take here the subsummary field
      if (a.getField() instanceof SummaryField) {
        workingA = (SummaryField) a.getField();
      }
    }
    SummaryField workingB = b;
    if (b.getSummaryOperation() == 20) {
      // for compare we take here the subsummary field
      if (b.getField() instanceof SummaryField) {
        workingB = (SummaryField) b.getField();
      }
    }
    // Two fields without names are treated as different rather than equal.
    if (workingA.getField().getName() == null
        && workingB.getField().getName() == null) {
      return false;
    }
    if (!workingA.getField().getName().equals(workingB.getField().getName())) {
      return false;
    }
    if (workingA.getSummaryOperation() != workingB.getSummaryOperation()) {
      return false;
    }
    // The second field and nth are compared only when the operation uses them, so unused values
    // left on either side do not matter.
    if (DChartUtilities.isSecondFieldRequired(workingA.getSummaryOperation())) {
      if (workingA.getField2nd() == null
          || workingB.getField2nd() == null) {
        return false;
      }
      if (!workingA.getField2nd().getName().equals(workingB.getField2nd().getName())) {
        return false;
      }
    }
    if (DChartUtilities.isNthRequired(workingA.getSummaryOperation())) {
      if (workingA.getSummaryNth() != workingB.getSummaryNth()) {
        return false;
      }
    }
    // The show-percent flag is compared on the unwrapped fields.
    if (workingA.getShowPercentVal() != workingB.getShowPercentVal()) {
      return false;
    }
    return true;
  }

  public static void checkLineStyle(int lineStyle) {
    // Accepts exactly the four styles for which createStroke has its own case: 0, 1, 3 and 4.
    if (lineStyle != 0 && lineStyle != 3
        && lineStyle != 4 && lineStyle != 1) {
      throw new IllegalArgumentException("This line style " + lineStyle + " is not supported.");
    }
  }

  public static FormatingProperties createFormatingProperties(Chart2 chart) {
    // Time zone, format locale and numeral language all come from the chart's renderer context.
    ReportContext context = chart.getEngine().renderer;
    return new FormatingProperties(context.getTimeZone(), context.formatLocale, context.getNumeralLanguage());
  }

  public static DateFormat applyProperties(DateFormat format, FormatingProperties params) {
    // The argument is cloned first, so the format passed in is never changed; callers must use the
    // returned copy.
    DateFormat copy = (DateFormat) format.clone();
    // A ChartFormat receives all the properties; a plain DateFormat gets only the time zone and,
    // through its calendar, the first day of the week.
    if (copy instanceof ChartFormat) {
      ((ChartFormat) copy).setFormatingProperties(params);
    } else {
      copy.setTimeZone(params.getTimeZone());
      copy.getCalendar().setFirstDayOfWeek(params.getFirstDayOfWeek());
    }
    return copy;
  }

  /**
   * @param value
   * @param reportSettings the settings that provide the report context.
   * @return value or its formatted text. the result is also Comparable. this method never returns null.
   */
  public static Comparable toComparable(Object value,
                                        int i,
                                        ReportSettings reportSettings) {

    // GroupKey values are returned as they are, because they are already Comparable; the i
    // parameter plays no part in the result.
    if (value instanceof GroupKey) {
      return (GroupKey) value;
    }

    Object result = value;
    // A GroupKey2 is unwrapped to its value, or to the other-group name when it stands for the
    // others bucket.
    if (value instanceof GroupKey2) {
      GroupKey2 group2 = (GroupKey2) value;
      if (group2.isOther()) {
        result = group2.getOtherName();
      } else {
        result = group2.getValue();
      }
    }

    if (result instanceof OriginalSortKey) {
      result = ((OriginalSortKey) result).getValue();
    }
    // Sort sentinels are returned as objects and are not formatted, so they keep their own
    // ordering.
    if (result instanceof SortSentinel) {
      return (SortSentinel) result;
    }
    // Everything else becomes formatted text in the report context's locale. For example, a
    // GroupKey2 holding 1234.5 gives "1,234.5" in an English locale.
    String originalValue = formatValue(result, reportSettings.getReportContext());
    return originalValue;
  }

  private static String formatValue(Object value, ReportContext context) {
    Object obj = value;
    // Only the first element of an object array is formatted, and an empty array gives "". A
    // byte[] is not an Object[], so it reaches its own branch below.
    if (obj instanceof Object[]) {
      Object[] arr = (Object[]) obj;
      if (arr.length <= 0) {
        return "";
      }
      obj = arr[0];
    }
    if (obj == null) {
      return "";
    }
    if (obj instanceof Number) {
      // Integer and Long values are written without grouping, so 12345 gives "12345". Other
      // numbers use the locale's number format, so 12345.0 gives "12,345" in English.
      if (obj instanceof Integer || obj instanceof Long) {
        obj = obj.toString();
      } else {
        obj = NumberFormat.getNumberInstance(context.locale).format(obj);
      }
    } else if (obj instanceof java.sql.Time) {
      obj = DateFormat.getTimeInstance(DateFormat.SHORT, context.locale).format(obj);
    } else if (obj instanceof java.sql.Date) {
      obj = DateFormat.getDateInstance(DateFormat.SHORT, context.locale).format(obj);
    } else if (obj instanceof java.util.Date) {
      obj = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, context.locale).format(obj);
    } else if (obj instanceof byte[]) {
      // The bytes are decoded with the platform's default charset.
      obj = new String((byte[]) obj);
    } else if (obj instanceof Boolean) {
      // Boolean values become the localized "True" or "False" text rather than Java's lowercase
      // words.
      obj = ((Boolean) obj).booleanValue() ? Msg.getMsg(context.locale, "True")
          : Msg.getMsg(context.locale, "False");
    } else if (obj instanceof RowSourceArray) {
      // format the contained value
      obj = formatValue(((RowSourceArray) obj).getValue(), context);
    } else if (obj instanceof RowSourceObject) {
      obj = ((RowSourceObject) obj).toString();
    } else {
      obj = String.valueOf(obj);
    }
    return (String) obj;
  }

  /**
   * @param summaryGroup a Group instance with field not null.
   * @param c the {@link ReportContext#getGroups()} reference.
   * @return the index of the group in all groups fields, whereby only the groups with existing field are counted; 1
   *         if the group is not found.
   */
  private static int getGroupIndex(Group summaryGroup, Group[] c) {
    // Counts the groups without a field that come before the match and subtracts them, so the
    // index counts only groups that have a field, starting at 1. For example, with groups [A, B
    // without field, C], C gives 2 - 1 + 1 = 2. If the group is not found, the result is 1.
    int differenceBetweenAllGroups = 0;
    int i = 0;
    while (i < c.length) {
      if (c[i].getField() == null) {
        differenceBetweenAllGroups = differenceBetweenAllGroups + 1;
      } else {
        // Groups are matched by equals, not by isSameGroup.
        if (summaryGroup.equals(c[i])) {
          return (i - differenceBetweenAllGroups + 1);
        }
      }

      i++;
    }
    return 1;
  }

  static double toDouble(Object summaryValue) {
    // A null summary counts as 0.0; any value that is not a Number throws ClassCastException.
    return (summaryValue == null) ? 0.0d : ((Number) summaryValue).doubleValue();
  }

  static XYSeries createXYSeries(boolean useXY, Comparable forMaxMin) {
    // The same key is used for both series types; useXY chooses the plain XY series, and false
    // chooses the XYZ series.
    return useXY ? new XYSeries(forMaxMin) : new XYZSeries(forMaxMin);
  }

  // maps the bar width setting to a gap ratio
  public static double getGapRatio(int barWidth) {
    // Widths 0 to 4 map to gap ratios of 0.10 to 0.50 in steps of 0.10; any other value keeps 0.3,
    // the same as width 2.
    double ratio = 0.3d;
    switch (barWidth) {
    case 0:
      ratio = 0.10d;
      break;
    case 1:
      ratio = 0.20d;
      break;
    case 2:
      ratio = 0.30d;
      break;
    case 3:
      ratio = 0.40d;
      break;
    case 4:
      ratio = 0.50d;
      break;
    }
    return ratio;
  }

  public static double getScaleFactor(int imageScaling) {
    // Scalings 0, 1, 3 and 4 map to 0.5, 0.75, 1.5 and 2.0; 2 and any other value keep the factor
    // 1.0.
    double scaleFactor = 1.0d;
    switch (imageScaling) {
    case 0:
      scaleFactor = 0.5d;
      break;
    case 1:
      scaleFactor = 0.75d;
      break;
    case 3:
      scaleFactor = 1.5d;
      break;
    case 4:
      scaleFactor = 2.0d;
      break;
    }
    return scaleFactor;
  }

}
