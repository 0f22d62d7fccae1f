/*
 * XY dataset that summarizes over all records, with three summary-field slots for X, Y and bubble
 * size filled through one shared assign path. Each assignment creates a summary field, applies the
 * field-select state from getSumState and the group from getCategoryGroup, stores it in its slot
 * and makes the chart refresh references. Subclasses in this document change behaviour by
 * overriding those hooks, the name and the label provider. Loading reads sums alone.
 */
package com.inet.report.chart.dataset;

import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.SummaryField;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.XYStyle;

import java.util.Arrays;

import org.w3c.dom.NodeList;

public class XYForAllRecordsDataset extends BaseChartDataset implements XYDataset {
  /**
   * State 0 here; the subclasses return 1 and 2 from getSumState instead.
   */
  private static final int SUM_STATE = 0;

  private Chart2 chart;

  /**
   * Indexed by X_FIELD, Y_FIELD and SIZE_FIELD; unset slots stay null.
   */
  private final SummaryField[] fieldArray;

  private LabelProvider labelProvider = new AllRecordsLabelProvider();

  protected static final int FIELDS_COUNT = 3;

  // simple fields offsets (index in fieldArray)
  private static final int X_FIELD = 0;
  private static final int Y_FIELD = 1;
  private static final int SIZE_FIELD = 2;

  public XYForAllRecordsDataset(Chart2 chart) {
    if (chart == null) {
      throw ChartUtils.nullArgument("chart");
    }
    this.chart = chart;
    this.fieldArray = new SummaryField[FIELDS_COUNT];
  }

  protected int getSumState() {
    return SUM_STATE;
  }

  public Chart2 getChart() {
    return chart;
  }

  public SummaryField getDataField(String name) {
    if (name == null) {
      throw ChartUtils.nullArgument("name");
    }
    for (int i = 0; i < FIELDS_COUNT; i++) {
      if (getDataField(i) != null && getDataField(i).getName() != null
        && getDataField(i).getName().equals(name)) {
        return getDataField(i);
      }
    }
    return null;
  }

  public java.util.List getDataFields() {
    // Fixed-size view backed by the array, so it always has FIELDS_COUNT entries, with null for
    // unset slots.
    return Arrays.asList(fieldArray);
  }

  protected Group getCategoryGroup() {
    // Null here, so fields assigned in this class carry no group; XYOneGroupDataset overrides it
    // to return its category group.
    return null;
  }

  public SummaryField getSizeField() {
    return getDataField(SIZE_FIELD);
  }

  //applying a size field
  public void setSizeField(int i, Field field, Field field2, int x) {
    assignField(SIZE_FIELD, i, field, field2, x);
  }

  public SummaryField getXField() {
    return getDataField(X_FIELD);
  }

  //applying X field
  public void setXField(int i, Field field, Field field2, int x) {
    assignField(X_FIELD, i, field, field2, x);
  }

  public SummaryField getYField() {
    return getDataField(Y_FIELD);
  }

  //applying Y field
  public void setYField(int i, Field field, Field field2, int x) {
    assignField(Y_FIELD, i, field, field2, x);
  }

  private void assignField(int fieldType, int i, Field field, Field field2, int x) {
    SummaryField summaryField = null;

    // The arguments go straight through; x sits in the position that setDataField of the two-group
    // dataset fills with the summary option.
    summaryField = ChartUtils.createSummaryField(this, i, field, field2, x, false);

    // Called through the overridable getSumState, so the same code yields state 0, 1 or 2
    // depending on the subclass.
    ChartUtils.applySumState(this, summaryField, getSumState());

    summaryField.setGroup(getCategoryGroup());

    this.fieldArray[fieldType] = summaryField;

    updateReferences();
  }

  /**
   * No bounds check: i must be 0 to FIELDS_COUNT - 1.
   */
  protected SummaryField getDataField(int i) {
    return fieldArray[i];
  }

  public String verify(ChartStyle chartStyle) {
    StringBuffer sb = new StringBuffer();

    if (getDataField(X_FIELD) == null) {
      sb.append("X field is null. ");
    }
    if (getDataField(Y_FIELD) == null) {
      sb.append("Y field is null. ");
    }

    //the size field for XY is only needed for bubble charts
    if (chartStyle.equals(XYStyle.BUBBLE)) {
      if (getDataField(SIZE_FIELD) == null) {
        sb.append("Size field is null. ");
      }
    }

    return sb.toString();
  }

  public LabelProvider getLabelProvider() {
    return labelProvider;
  }

  private class AllRecordsLabelProvider implements LabelProvider {

    public String getLabel(int part) {
      switch (part) {

        case 0:
          return ChartUtils.getMsg("ShowingGrandTotals", getChart().getLocalizationResources());

        default:
          return "";
      }
    }

    public String getLabel(
      int part, String categoryGroupName, String seriesGroupName, String sumName, String sumLabelName
    ) {
      return getLabel(part);
    }

  }


  // ******************** save/load ********************


  public void updateReferences() {
    this.chart.updateReferences();
  }

  @Override
  /*package*/void loadFromNodes(NodeList childs) {
    DatasetUtils.readSums(childs, this, chart);
  }

  @Override
  protected String getName() {
    return "XYForAllRecordsDataset";
  }

}
