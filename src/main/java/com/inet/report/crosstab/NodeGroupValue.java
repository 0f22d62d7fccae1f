package com.inet.report.crosstab;

import com.inet.report.chart.jfree.GroupNameWrapper;
import com.inet.report.renderer.CrossTabUtils;
import com.inet.report.renderer.crosstab.CrosstabModelLabel;
import com.inet.report.renderer.thread.SessionLocator;
import com.inet.report.rowsource.OriginalObject;
import com.inet.report.rowsource.RowSource;
import com.inet.report.rowsource.RowSourceComparator;
import com.inet.report.rowsource.RowSourceObject;
import com.inet.report.rowsource.SpecifiedObject;
import com.inet.report.rowsource.SummaryObject;
import com.inet.report.rowsource.WrappedGroupValueForDate;
import com.inet.report.rowsource.WrappedGroupValueForString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * A node of {@link IGroupValue}s mapped with a {@link GroupKey}.
 */
public class NodeGroupValue implements IGroupValue {

  /**
   * Insertion order is the display order. appendTotals with AsFirst or SuppressGroupLabel, and
   * sortKeys, rebuild the map to change it.
   */
  private LinkedHashMap<GroupKey, IGroupValue> children;

  public NodeGroupValue() {
    this.children = new LinkedHashMap<GroupKey, IGroupValue>();
  }

  /**
   * Returns the paramString of this map.
   * 
   * @see Object#toString()
   * @return this {@code NodeGroupValue} as String
   */
  public String paramString() {
    return "{" + GroupValuesTree.paramString(getChildren()) + "}";
  }

  /**
   * Returns the cell count of this map.
   * @return the number of cells this map represents.
   */
  public int getCellCount() {
    int cellCount = 0;
    for (IGroupValue map : getChildren().values()) {
      cellCount += map.getCellCount();
    }
    return cellCount;
  }

  /**
   * Add all rows of this map. These are the elements which hold this map value
   * but NOT a {@link GroupKey} representing a total.
   * @return this map records as {@link List}
   */
  public List<Integer> getRecords() {
    List<Integer> returnValue = new ArrayList<Integer>();
    for (Entry<GroupKey, IGroupValue> entry : children.entrySet()) {
      // Total entries are skipped so that a parent's total does not count their rows a second
      // time.
      if (!entry.getKey().isTotal()) {
        returnValue.addAll(entry.getValue().getRecords());
      }
    }
    return returnValue;
  }

  /**
   * This method returns the first row index of these records.
   * @return <code>-1</code> or the first row index
   */
  public int getFirstRow() {
    // call the first child value
    if (children.size() > 0) {
      // Uses the first child in map order. After sortKeys this is the first child shown, not
      // necessarily the one with the lowest row.
      return children.values().iterator().next().getFirstRow();
    }
    return -1;
  }

  /**
   * Append all totals of this value. This map is not sorted nor its 
   * {@link #getChildren()}.
   * @param dataProperties {@link ICrosstabDataProperties}
   * @param depth current depth
   * @param type {@link GroupValuesTree.Type}
   */
  public void appendTotals( ICrosstabDataProperties dataProperties, int depth, GroupValuesTree.Type type ) {
    int childDepth = depth + 1;
    if (!children.isEmpty()) {
      ICrosstabDataProperties.ShowTotal showTotal = dataProperties.getElements(type).showTotals(childDepth);
      // SuppressGroupLabel drops the child level: every grandchild moves up, keyed by a
      // CombinedGroupKey of its parent's key and its own key.
      if (showTotal == ICrosstabDataProperties.ShowTotal.SuppressGroupLabel) {
        LinkedHashMap<GroupKey, IGroupValue> oldChildren = children;
        LinkedHashMap<GroupKey, IGroupValue> newChildren = new LinkedHashMap<GroupKey, IGroupValue>();
        for (Entry<GroupKey, IGroupValue> parentEntry : oldChildren.entrySet()) {
          IGroupValue parentValue = parentEntry.getValue();
          for (Entry<GroupKey, IGroupValue> childEntry : parentValue.getChildren().entrySet()) {
            newChildren.put(new CombinedGroupKey(parentEntry.getKey(), childEntry.getKey()),
                childEntry.getValue());
          }
        }
        children = newChildren;
        // Skip the dropped level so that the recursion below and the headers it looks up use the
        // matching depth.
        childDepth++;
      }
    }

    // Children get their totals first, and this node's own total is added afterwards.
    for (IGroupValue value : children.values()) {
      if (!value.isLast()) {
        value.appendTotals(dataProperties, childDepth, type);
      }
    }
    
    // Depth 0 is the root, so the total added there covers the whole tree.
    switch (dataProperties.getElements(type).showTotals(depth)) {
      case AsLast:
        putTotal(children, dataProperties, depth, type);
        break;
      case AsFirst:
        // LinkedHashMap keeps insertion order, so putting the total in before the other entries
        // makes it the first child.
        LinkedHashMap<GroupKey, IGroupValue> newChildren = new LinkedHashMap<GroupKey, IGroupValue>();
        putTotal(newChildren, dataProperties, depth, type);
        newChildren.putAll(children);
        children = newChildren;
        break;
      default:   // ShowTotal.Suppress can be ignored
        break;
    }

  }

  private void putTotal( Map<GroupKey, IGroupValue> totals, ICrosstabDataProperties dataProperties, int depth, GroupValuesTree.Type type ) {
    LastGroupValue totalValue = new LastGroupValue();
    // A node without children takes every row of the data handler as its total rows.
    if (children.isEmpty()) {
      totalValue.setRowIndexes(getAllRows(dataProperties.getDataHandler().getRowCount()));
    } else {
      totalValue.setRowIndexes(getRecords());
    }
    totals.put(new GroupKey("Total_Key", true, dataProperties.getElements(type).getHeader(depth), depth),
        totalValue);
  }

  private List<Integer> getAllRows( int rowCount ) {
    List<Integer> rows = new ArrayList<Integer>();
    for (int row = 0; row < rowCount; row++) {
      rows.add(row);
    }
    return rows;
  }

  /**
   * Gets the children of this node.
   * @return a {@link Map} of the child values mapped with their {@link GroupKey}
   */
  public Map<GroupKey, IGroupValue> getChildren() {
    return this.children;
  }

  /**
   * Is this a last {@link IGroupValue}.
   * @return {@code false} always, as it must contain the last {@link IGroupValue} {@link LastGroupValue}
   */
  public boolean isLast() {
    return false;
  }

  /**
   * Get the total or group value from this map's {@link #children}.
   * @param parent the total parent {@link CrosstabModelLabel} to obtain created total {@link CrosstabModelLabel} spans
   * @return this map as {@link CrosstabModelLabel} with total and grouped label information
   */
  public List<CrosstabModelLabel> getLabels( CrosstabModelLabel parent ) {
    RowSource rowSource = SessionLocator.getCurrent().getDataProvider(null).getRowSource();
    List<CrosstabModelLabel> labels = new ArrayList<CrosstabModelLabel>();
    for (Entry<GroupKey, IGroupValue> entry : children.entrySet()) {
      GroupKey key = entry.getKey();
      IGroupValue labelValue = entry.getValue();
      int firstRow = labelValue.getFirstRow();
      CrosstabModelLabel groupLabel = new CrosstabModelLabel(toJavaClass(key.getGroupValue()),
          key.getFieldElement(), firstRow);
      groupLabel.setTotal(key.isTotal());
      int backColor;
      // A total reuses its parent label's color. Other labels evaluate the header color with the
      // row source positioned on the group's first row.
      if (key.isTotal() && parent != null) {
        backColor = parent.getBackColor();
      } else {
        rowSource.setRowPosition(labelValue.getFirstRow());
        backColor = CrossTabUtils.evalBackColor(key.getHeader());
      }
      groupLabel.setBackColor(backColor);
      groupLabel.setTotalColor(backColor);
      groupLabel.getChildren().addAll(labelValue.getLabels(groupLabel));
      labels.add(groupLabel);
    }
    return labels;
  }

  /**
   * Extracts the JavaSE object for a RowSourceObject.
   * @param groupValue a RowSourceObject
   * @return the Java object
   */
  private Object toJavaClass( Object groupValue ) {
    // Wrappers are unwrapped to a plain value. SummaryObject and OriginalObject recurse, so a
    // wrapped inner value is unwrapped too. An "other" summary yields its other name instead.
    if (groupValue instanceof RowSourceObject) {
      if (groupValue instanceof WrappedGroupValueForDate) {
        return ((WrappedGroupValueForDate)groupValue).getSortValue();
      }
      if (groupValue instanceof WrappedGroupValueForString) {
        return ((WrappedGroupValueForString)groupValue).getGroupValue();
      }
      if (groupValue instanceof SpecifiedObject) {
        return groupValue.toString();
      }
      if (groupValue instanceof GroupNameWrapper) {
        return groupValue.toString();
      }
      if (groupValue instanceof SummaryObject) {
        SummaryObject summaryObject = (SummaryObject)groupValue;
        if (summaryObject.getIsOther()) {
          return summaryObject.getOtherName();
        }
        return toJavaClass(summaryObject.getGroupValue());
      }
      if (groupValue instanceof OriginalObject) {
        return toJavaClass(((OriginalObject)groupValue).getGroupValue());
      }
    }
    return groupValue;
  }

  @Override
  public Set<Entry<GroupKey, IGroupValue>> getLastLevelEntries() {
    // Collected depth-first in map order. LinkedHashSet keeps that order, which matches the
    // numbering done by setCellIndex.
    Set<Entry<GroupKey, IGroupValue>> entrySet = new LinkedHashSet<Entry<GroupKey, IGroupValue>>();
    for (Entry<GroupKey, IGroupValue> entry : children.entrySet()) {
      if (entry.getValue().isLast()) {
        entrySet.add(entry);
      } else {
        entrySet.addAll(entry.getValue().getLastLevelEntries());
      }
    }
    return entrySet;
  }

  @Override
  public int setCellIndex( int index, int depth ) {
    // Each key gets the index of its first cell, and the next sibling starts after all cells below
    // it. Starting at 0, a first child with two leaves gets 0, its leaves get 0 and 1, and the
    // next sibling gets 2.
    for (Entry<GroupKey, IGroupValue> entry : children.entrySet()) {
      entry.getKey().setDepth( depth );
      entry.getKey().setCellIndex( index );
      index = entry.getValue().setCellIndex( index, depth + 1 );
    }
    return index;
  }
  
  @Override
  public void sortKeys() {
    LinkedHashMap<GroupKey, IGroupValue> sortedChildren = new LinkedHashMap<GroupKey, IGroupValue>();
    GroupKey[] keys = children.keySet().toArray(new GroupKey[0]);
    if (keys.length == 0) {
      return;
    }

    // All siblings are sorted with the sort setting taken from the first key's header group.
    final int sort = keys[0].getHeader().getGroup().getSort();
    Arrays.sort(keys, new Comparator<GroupKey>() {
      @Override
      public int compare( GroupKey key1, GroupKey key2 ) {
        return RowSourceComparator.compareObjects(key1.getGroupValue(), key2.getGroupValue(), sort);
      }
    });

    // Each subtree is sorted as well before the rebuilt map replaces the old one.
    for (GroupKey key : keys) {
      IGroupValue value = children.get(key);
      value.sortKeys();
      sortedChildren.put(key, value);
    }
    children = sortedChildren;
  }

}
