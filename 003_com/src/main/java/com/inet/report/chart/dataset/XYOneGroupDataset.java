/*
 * XY dataset whose X, Y and size fields are summarized per category group. Setting the group
 * stores it and applies it with state 2 to each assigned slot; removing it clears the group and
 * switches the fields to state 1. Because getCategoryGroup is overridden, fields assigned later
 * also receive the current group. Saving adds a Groups element with that group, and loading reads
 * the sums through the superclass before the first Groups element.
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

public class XYOneGroupDataset extends XYForEachRecordDataset {

  private static final int SUM_STATE = 2;

  private Group categoryGroup;

  public XYOneGroupDataset(Chart2 chart) {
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

  /**
   * Empty slots are skipped; fields assigned afterwards get the group through the overridden
   * getCategoryGroup instead.
   */
  private void applyGroupToFields(Group group, int sumState) {
    for (int i = 0; i < FIELDS_COUNT; i++) {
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
    // Adds to the X and Y checks of the superclass, which include the size check for bubble
    // charts.
    if (categoryGroup == null) {
      sb.append("Category group is null. ");
    }
    return sb.toString();
  }

  @Override
  public java.util.List getReferencedObject() {
    // The inherited list is a fresh ArrayList of the non-null fields, so appending the group here
    // is allowed.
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
          break;
        }
      }
    }
  }

  @Override
  protected String getName() {
    return "XYOneGroupDataset";
  }

}
