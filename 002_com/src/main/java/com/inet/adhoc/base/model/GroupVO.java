package com.inet.adhoc.base.model;

import com.inet.adhoc.base.model.diff.IDiffConsumer;
import com.inet.adhoc.base.model.diff.IMatchable;
import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Represents a group of a container.
 */
public class GroupVO extends VO implements IDiffConsumer, IMatchable {
  
  /**
   * Possible sort orders.
   */
  public enum SortOrder {
    Ascending, Descending, Original;
    
    /**
     * Returns the Msg key for this object.
     * @return the Msg key.
     */
    public final String getI18nKey() {
      return "SortOrder." + name();
    }
  };

  /**
   * Possible time periods.
   */
  public enum TimePeriod {
    Day, Week, TwoWeeks, HalfMonth, Month, Quarter, HalfYear, Year,
    Second, Minute, Hour, AmPm;
    
    /**
     * Returns the Msg key for this object.
     * @return the Msg key.
     */
    public final String getI18nKey() {
      return "TimePeriod." + name();
    }
  };

  /**
   * Possible interval types.
   */
  public enum IntervalType {
    Continuous, Periodic;
    
    /**
     * Returns the Msg key for this object.
     * @return the Msg key.
     */
    public final String getI18nKey() {
      return "IntervalType." + name();
    }
  }

  private FieldVO field;
  private SortOrder sortOrder = SortOrder.Ascending;
  private TimePeriod timePeriod = TimePeriod.Day;
  private IntervalType intervalType = IntervalType.Continuous;

  /**
   * Creates a new group field with the field <code>field</code>.
   * @param field the grouped field.
   */
  public GroupVO(FieldVO field) {
    setField(field);
  }
  
  GroupVO() {
    // XML
  }
  
  /**
   * Returns the grouped field.
   * @return the grouped field.
   */
  public FieldVO getField() {
    return field;
  }
  
  /**
   * Sets the grouped field.
   * @param field the grouped field.
   */
  public void setField(FieldVO field) {
    if (field == null) {
      throw new IllegalArgumentException("Parameter 'field' is null.");
    }
    this.field = field;
    // a time field cannot be grouped by a date period, so fall back to grouping by hour
    if (field.getValueType() == FieldVO.TIME && timePeriod.ordinal() < TimePeriod.Second.ordinal()) {
      timePeriod = TimePeriod.Hour;
    }
  }
  
  /**
   * Returns the sort order.
   * @return the sort order.
   */
  public SortOrder getSortOrder() {
    return sortOrder;
  }
  
  /**
   * Sets the sort order.
   * @param sortOrder the sort order.
   */
  public void setSortOrder(SortOrder sortOrder) {
    if (sortOrder == null) {
      throw new IllegalArgumentException("Parameter 'sortOrder' is null");
    }
    this.sortOrder = sortOrder;
  }
  
  /**
   * Returns the grouping by time period.
   * @return the grouping by time period.
   */
  public TimePeriod getGroupingByTimePeriod() {
    return timePeriod;
  }
  
  /**
   * Sets the grouping by time period.
   * @param groupingByTimePeriod the grouping by time period.
   */
  public void setGroupingByTimePeriod(TimePeriod groupingByTimePeriod) {
    if (groupingByTimePeriod == null) {
      throw new IllegalArgumentException("Parameter 'groupingByTimePeriod' is null");
    }
    // a time field cannot be grouped by a date period, so fall back to grouping by hour
    if (field.getValueType() == FieldVO.TIME && groupingByTimePeriod.ordinal() < TimePeriod.Second.ordinal()) {
      this.timePeriod = TimePeriod.Hour;
    } else {
      this.timePeriod = groupingByTimePeriod;
    }
  }

  /**
   * Returns the interval type.
   * @return the interval type.
   */
  public IntervalType getIntervalType() {
    return intervalType;
  }
  
  /**
   * Sets the interval type.
   * @param intervalType the interval type.
   */
  public void setIntervalType(IntervalType intervalType) {
    if (intervalType == null) {
      new IllegalArgumentException("Parameter 'intervalType' is null");
    }
    this.intervalType = intervalType;
  }
  
  /**
   * Returns true if the grouped field contains either a date only, time only, or date and time.
   * @return true if the grouped field contains either a date only, time only, or date and time.
   */
  public boolean containsDateTimeField() {
    return FormattedFieldVO.isDateTimeFieldType(field.getValueType());
  }

  @Override
  public GroupVO copy() {
    GroupVO copy = new GroupVO(field.copy());
    copy.timePeriod = timePeriod;
    copy.sortOrder = sortOrder;
    copy.intervalType = intervalType;
    return copy;
  }

  @Override
  public Element getXMLElement(Document document, Locale locale) {
    Element element = document.createElement(AdHocXmlTag.Group.name());
    AdHocXmlAttribute.setAttribute(element, AdHocXmlAttribute.sortOrder, sortOrder.name());
    AdHocXmlAttribute.setAttribute(element, AdHocXmlAttribute.groupingByTime, timePeriod.name());
    AdHocXmlAttribute.setAttribute(element, AdHocXmlAttribute.intervalType, intervalType.name());
    element.appendChild(field.getXMLElement(document, locale));
    return element;
  }

  @Override
  public void readXMLElement(Element element) {    
    sortOrder = SortOrder.valueOf(AdHocXmlAttribute.getAttribute(element, AdHocXmlAttribute.sortOrder));
    timePeriod = TimePeriod.valueOf(AdHocXmlAttribute.getAttribute(element, AdHocXmlAttribute.groupingByTime));
    intervalType = IntervalType.valueOf(AdHocXmlAttribute.getAttribute(element, AdHocXmlAttribute.intervalType));

    NodeList nodeList = element.getChildNodes();
    field = new FieldVO();
    field.readXMLElement((Element)nodeList.item(0));
  }
  
  /**
   * Implements the equals contract. Compares all member variables of this object.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof GroupVO)) {
      return false;
    }
    GroupVO other = (GroupVO)o;
    return field.equals(other.field)
        && sortOrder == other.sortOrder
        && timePeriod == other.timePeriod
        && intervalType == other.intervalType;
  }

  @Override
  public List<VO> getReferencedVOs() {
    ArrayList<VO> list = new ArrayList<VO>();
    list.add(field);
    return list;
  }

  @Override
  public boolean matches(VO vo) {
    if (!(vo instanceof GroupVO)) {
      return false;
    }
    GroupVO other = (GroupVO)vo;
    return field.matches(other.field);
  }

  @Override
  public List<VO> notifyRemoval(List<? extends VO> list) {
    for (VO fieldVO : list) {
      if(field.matches(fieldVO)) {
        ArrayList<VO> removals = new ArrayList<VO>();
        removals.add(this);
        return removals;
      }
    }
    return null;
  }
  
  @Override
  public boolean isEmpty() {
    if(field == null){
      return true;
    }
    return false;
  }

}
