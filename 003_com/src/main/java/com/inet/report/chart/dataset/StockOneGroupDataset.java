/*
 * Stock dataset whose data fields are summarized per category group instead of per record. Setting
 * or removing the group rewrites the group and field-select state on each assigned field, then
 * asks the chart to refresh references. Saving adds a Groups element holding that one group, and
 * loading reads it after the superclass has loaded its own parts.
 */
package com.inet.report.chart.dataset;

import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.SummaryField;
import com.inet.report.SummaryField2;
import com.inet.report.chart.ChartPropertyIo;
import com.inet.report.chart.plot.ChartStyle;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StockOneGroupDataset extends StockForEachRecordDataset {

  /**
   * Field-select state applied to the fields while a category group is set; removing the group
   * switches them to state 1.
   */
  private static final int SUM_STATE = 2;

  private Group categoryGroup;

  public StockOneGroupDataset(Chart2 chart) {
    super(chart);
  }

  @Override
  protected int getSumState() {
    return SUM_STATE;
  }

  @Override
  public Group getCategoryGroup() {
    return categoryGroup;
  }

  public void setCategoryGroup(Field field) {
    categoryGroup = ChartUtils.getGroup(field, getChart());
    applyGroupToFields(categoryGroup, getSumState());
  }

  public void removeCategoryGroup() {
    categoryGroup = null;
    applyGroupToFields(null, 1);
  }

  protected void applyGroupToFields(Group group, int sumState) {
    // Visits indices 0 through 3 and leaves empty slots untouched, so fields assigned afterwards
    // are not updated here.
    for (int i = 0; i < 4; i++) {
      SummaryField field = getDataField(i);
      if (field != null) {
        field.setGroup(group);
        field.setChartFieldSelect(sumState);
      }
    }
    updateReferences();
  }

  @Override
  public String verify(ChartStyle chartStyle) {
    StringBuffer sb = new StringBuffer();
    sb.append(super.verify(chartStyle));
    if (categoryGroup == null) {
      sb.append("Category group is null. ");
    }
    return sb.toString();
  }

  @Override
  public java.util.List getReferencedObject() {
    // The group is appended to the list from the superclass, so it is listed only when set.
    java.util.List list = super.getReferencedObject();
    if (getCategoryGroup() != null) {
      list.add(getCategoryGroup());
    }
    return list;
  }

  // ******************** save/load ********************

  @Override
  protected void saveGroups(PrintWriter sb, int spaceCount) {
    String spaces = BaseUtils.getSpaces(spaceCount);
    spaceCount++;
    ChartPropertyIo.writeTag(sb, spaces, "Groups", null, false);
    SummaryField2.saveGroup(sb, spaceCount, getCategoryGroup(), true);
    ChartPropertyIo.writeTag(sb, spaces, "Groups", null, true);
  }

  @Override
  /*package*/void loadFromNodes(NodeList childs) {
    super.loadFromNodes(childs);
    for (int i = 0; i < childs.getLength(); i++) {
      if (childs.item(i) instanceof Element) {
        Element child = (Element)childs.item(i);
        if (child.getNodeName().equals("Groups")) {
          SummaryField2.loadGroups(child, this, getChart());
          // Only the first Groups element is processed.
          break;
        }
      }
    }
  }

  @Override
  protected String getName() {
    return "StockOneGroupDataset";
  }

}
