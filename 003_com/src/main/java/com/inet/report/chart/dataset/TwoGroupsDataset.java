/*
 * Chart dataset that summarizes one data field across two groups, a category group and a series
 * group. Setters and removers keep the data field tied to the series group and its field-select
 * state, and each change ends by making the owning chart refresh its references. verify reports
 * missing parts as text. Saving writes both groups under one Groups element, loading hands Sums
 * and Groups elements to the shared loaders, and an inner label provider builds titles from the
 * current names.
 */
package com.inet.report.chart.dataset;

import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.DChartUtilities;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.SummaryField;
import com.inet.report.SummaryField2;
import com.inet.report.chart.ChartPropertyIo;
import com.inet.report.chart.plot.ChartStyle;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TwoGroupsDataset extends BaseChartDataset implements StandardDataset {

  /**
   * Field-select state for a new data field; setSeriesGroup uses the same value 2 and
   * removeSeriesGroup resets to 1.
   */
  private static final int SUM_STATE = 2;

  private Chart2 chart;
  private SummaryField dataField;
  private Group categoryGroup;
  private Group seriesGroup;

  private LabelProvider labelProvider;

  public TwoGroupsDataset(Chart2 chart) {
    labelProvider = new TwoGroupsLabelProvider();

    if (chart == null) {
      throw ChartUtils.nullArgument("chart");
    }
    this.chart = chart;
  }

  public Chart2 getChart() {
    return chart;
  }

  public Group getCategoryGroup() {
    return categoryGroup;
  }

  public void setCategoryGroup(Field field) {
    categoryGroup = ChartUtils.getGroup(field, chart);
    updateReferences();
  }

  public void removeCategoryGroup() {
    categoryGroup = null;
    updateReferences();
  }

  public Group getSeriesGroup() {
    return seriesGroup;
  }

  public void setSeriesGroup(Field field) {
    seriesGroup = ChartUtils.getGroup(field, chart);
    // The data field follows the series group, not the category group; if no data field exists
    // yet, setDataField later copies the current series group onto the new field.
    if (dataField != null) {
      dataField.setGroup(seriesGroup);
      dataField.setChartFieldSelect(2);
    }
    updateReferences();
  }

  public void removeSeriesGroup() {
    seriesGroup = null;
    if (dataField != null) {
      dataField.setGroup(null);
      dataField.setChartFieldSelect(1);
    }
    updateReferences();
  }

  public SummaryField getDataField() {
    return dataField;
  }

  public SummaryField getDataField(String name) {
    if (name == null) {
      throw ChartUtils.nullArgument("name");
    }
    // Only the single data field can match; a field with a null name never matches.
    if (getDataField() != null && getDataField().getName() != null
      && getDataField().getName().equals(name)) {
      return getDataField();
    } else {
      return null;
    }
  }

  public java.util.List getDataFields() {
    // Always a one-element fixed-size list, which holds null when no data field is set; saveSums
    // iterates it as is.
    SummaryField[] sumArr = new SummaryField[] {dataField};
    return Arrays.asList(sumArr);
  }

  public void setDataField(int i, Field baseField, Field rulerField, int summaryOption) {
    // The new field gets the given index, fields and summary option, then state 2 and the current
    // series group before it replaces any previous data field.
    SummaryField sumField = ChartUtils.createSummaryField(
      this, i, baseField, rulerField, summaryOption, false);
    ChartUtils.applySumState(this, sumField, SUM_STATE);
    sumField.setGroup(getSeriesGroup());
    this.dataField = sumField;
    updateReferences();
  }

  public void removeDataField() {
    dataField = null;
    updateReferences();
  }

  public String verify(ChartStyle chartStyle) {
    StringBuffer sb = new StringBuffer();
    if (dataField == null) {
      sb.append("Data field is null. ");
    }
    if (categoryGroup == null) {
      // Each group message is preceded by an extra space, so with everything missing the three
      // messages are separated by double spaces.
      sb.append(' ');
      sb.append("Fist group is null. ");
    }
    if (seriesGroup == null) {
      sb.append(' ');
      sb.append("Second group is null. ");
    }
    return sb.toString();
  }

  @Override
  public java.util.List getReferencedObject() {
    java.util.List list = new ArrayList();
    if (getCategoryGroup() != null) {
      list.add(getCategoryGroup());
    }
    if (getSeriesGroup() != null) {
      list.add(getSeriesGroup());
    }
    if (getDataField() != null) {
      list.add(getDataField());
    }
    return list;
  }

  public void updateReferences() {
    this.chart.updateReferences();
  }

  // ******************** save/load ********************

  @Override
  protected void saveGroups(PrintWriter sb, int spaceCount) {
    String spaces = BaseUtils.getSpaces(spaceCount);

    spaceCount++;
    ChartPropertyIo.writeTag(sb, spaces, "Groups", null, false);
    SummaryField2.saveGroup(sb, spaceCount, getCategoryGroup(), true);
    // Both groups are passed even when unset; how a null group is written is left to saveGroup.
    SummaryField2.saveGroup(sb, spaceCount, getSeriesGroup(), false);
    ChartPropertyIo.writeTag(sb, spaces, "Groups", null, true);
  }

  @Override
  /*package*/void loadFromNodes(NodeList childs) {
    // Unlike the one-group datasets, every Sums and Groups element is processed, in document
    // order.
    for (int i = 0; i < childs.getLength(); i++) {
      if (childs.item(i) instanceof Element) {
        Element child = (Element)childs.item(i);
        if (child.getNodeName().equals("Sums")) {
          SummaryField2.loadSums(child, this, chart);
        } else if (child.getNodeName().equals("Groups")) {
          SummaryField2.loadGroups(child, this, chart);
        }
      }
    }
  }

  @Override
  protected String getName() {
    return "TwoGroupsDataset";
  }

  public LabelProvider getLabelProvider() {
    return labelProvider;
  }

  /**
   * Builds labels from the names of the two groups and the data field.
   */
  private class TwoGroupsLabelProvider implements LabelProvider {

    public String getLabel(int part) {
      String categoryGroupName = null;
      if (getCategoryGroup() != null) {
        categoryGroupName = DChartUtilities.getFieldName(getCategoryGroup().getField());
      }
      String seriesGroupName = null;
      if (getSeriesGroup() != null) {
        seriesGroupName = DChartUtilities.getFieldName(getSeriesGroup().getField());
      }
      String sumName = null;
      if (getDataField() != null) {
        sumName = getDataField().getName();
      }
      // No label name is known here, so null is passed; the five-argument method does not use it.
      String sumLabelName = null;
      return getLabel(part, categoryGroupName, seriesGroupName, sumName, sumLabelName);
    }

    public String getLabel(
      int part, String categoryGroupName, String seriesGroupName, String sumName, String sumLabelName
    ) {
      categoryGroupName = ChartUtils.nullToEmpty(categoryGroupName);
      seriesGroupName = ChartUtils.nullToEmpty(seriesGroupName);
      sumName = ChartUtils.nullToEmpty(sumName);

      switch (part) {

        case 0:
          // Example: sum Sales, category Region, series Year gives "Sales", the localized title
          // separator, "Region", the localized group separator and "Year", joined by spaces. If
          // any of the three is empty there is no break, so control falls into case 3 and the
          // series group name is returned.
          if (categoryGroupName.length() > 0 && seriesGroupName.length() > 0
            && sumName.length() > 0) {
            return sumName + " " + ChartUtils.getMsg("Title_Separator", getChart().
              getLocalizationResources()) + " " + categoryGroupName + " "
              + ChartUtils.getMsg("Group_Separator", getChart().getLocalizationResources())
              + " " + seriesGroupName;
          }
        case 3:
          return seriesGroupName;

        case 2:
          return categoryGroupName;

        case 4:
          return sumName;

        default:
          return "";
      }

    }

  }

}
