package com.inet.report.crosstab;

import com.inet.report.CrossTabHeader;
import com.inet.report.ReportException;
import com.inet.report.RowSourceBase;
import com.inet.report.renderer.crosstab.CrosstabModelLabel;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A tree model of all groups (rows or columns).
 */
public class GroupValuesTree {

  /**
   * Type of the tree.
   */
  public enum Type {
    /**
     * A tree for group values on the row axis.
     */
    Row,

    /**
     * A tree for group values on the column axis.
     */
    Column
  }

  private final Type type;

  /**
   * Root of the tree. It is null until initData runs, and the other methods use it without a
   * check, so call initData first.
   */
  private IGroupValue groupValuesTree;

  /**
   * Cache for getLastLevelEntrySet. Only initData clears it, so if appendTotals or sortKeys run
   * after the first call, the cached set does not reflect them.
   */
  private Set<Map.Entry<GroupKey, IGroupValue>> lastLevelEntrySet;

  /**
   * Creates a tree for a given type.
   * @param type {@link Type#Row} OR {@link Type#Column}
   */
  public GroupValuesTree( Type type ) {
    if (type == null) {
      throw new IllegalArgumentException("Parameter 'type' is null");
    }
    this.type = type;
  }

  /**
   * Creates a tree from a given {@code RowSourceBase} and group range.
   * @param rowSourceBase the data {@link RowSourceBase}
   * @param dataProperties the data {@link ICrosstabDataProperties}
   * @param start the first group index
   * @param end the end group index (exclusive)
   * @throws ReportException on Error occurring during parsing the {@link com.inet.report.rowsource.RowSource}
   */
  public void initData( RowSourceBase rowSourceBase, ICrosstabDataProperties dataProperties, int start, int end )
      throws ReportException {
    groupValuesTree = dataToMap(rowSourceBase, dataProperties, start, end);
    // Drop the entries cached from the previous tree.
    lastLevelEntrySet = null;
  }

  /**
   * Builds one tree level for each group index in [start, end). Each row walks down from the root,
   * creating missing nodes, and its index is stored in the leaf it reaches. With start == end no
   * leaf exists and no row is recorded.
   */
  private IGroupValue dataToMap( RowSourceBase rowSourceBase, ICrosstabDataProperties dataProperties, int start,
      int end ) throws ReportException {
    IGroupValue mapRoot = new NodeGroupValue();
    for (int row = 0; row < rowSourceBase.getRowCount(); row++) {
      rowSourceBase.getRowSource().setRowPosition(row);
      IGroupValue cursor = mapRoot;
      for (int i = start; i < end; i++) {
        Object groupValue0 = rowSourceBase.getGroupValue(false, i);
        Comparable groupValue;
        if (groupValue0 instanceof Comparable) {
          groupValue = (Comparable)groupValue0;
        } else if (groupValue0 != null && rowSourceBase.getGroup(i).getField().getValueType() == 14) { // value type 14 holds binary data
          byte[] bytes = (byte[])groupValue0;
          if (bytes.length > 100) {
            bytes = Arrays.copyOf(bytes, 100);
          }
          groupValue = Arrays.toString(bytes);
        } else if (groupValue0 != null) {
          groupValue = groupValue0.toString();
        } else {
          groupValue = null;
        }
        // Headers are numbered from 1 within the range: with start 2 and i 3, header 2 is used.
        CrossTabHeader crossTabHeader = dataProperties.getElements(type).getHeader(i - start + 1);
        GroupKey key = new GroupKey(groupValue, false, crossTabHeader, i - start + 1);
        // Rows whose keys are equal share one child, so each distinct path of values ends in one
        // leaf.
        if (!cursor.getChildren().containsKey(key)) {
          // Only the deepest group level gets leaves that hold row indexes.
          IGroupValue child = i == end - 1 ? new LastGroupValue() : new NodeGroupValue();
          cursor.getChildren().put(key, child);
        }
        cursor = cursor.getChildren().get(key);
      }
      // Rows are visited in ascending order, so each leaf's list stays sorted.
      if (cursor.isLast()) {
        ((LastGroupValue)cursor).getRowIndexes().add(row);
      }
    }
    return mapRoot;
  }

  /**
   * Appends the {@code Totals} and calculates the cell indexes.
   * @param dataProperties the data {@link ICrosstabDataProperties}
   */
  public void appendTotals( ICrosstabDataProperties dataProperties ) {
    groupValuesTree.appendTotals(dataProperties, 0, type);
    // Cell indexes are numbered after the totals are added, so total entries get cells too.
    groupValuesTree.setCellIndex(0, 0);
  }

  /**
   * Sort the keys by compare of values.
   */
  public void sortKeys() {
    groupValuesTree.sortKeys();
  }

  /**
   * Returns the paramString of this tree.
   * 
   * @see Object#toString()
   * @return this tree as String
   */
  public String paramString() {
    return "Tree: " + groupValuesTree.paramString();
  }

  static String paramString( Map<GroupKey, IGroupValue> map ) {
    StringBuilder sb = new StringBuilder();
    for (GroupKey key : map.keySet()) {
      sb.append(key.paramString()).append(" = ").append(map.get(key).paramString()).append(" ");
    }
    return sb.toString();

  }

  /**
   * @return the number of cells this tree represents.
   */
  public int getCellCount() {
    return groupValuesTree.getCellCount();
  }

  /**
   * Converts this map to a list of {@link CrosstabModelLabel}s.
   * @return this tree in label format
   */
  public List<CrosstabModelLabel> getLabels() {
    return groupValuesTree.getLabels(null);
  }

  /**
   * Get the last cell index for a given row.
   * @param row the row
   * @param total if {@code true} the row represents a total cell
   * @return the cell index for the row
   */
  public int getCellIndexForRow( int row, boolean total ) {
    Set<Map.Entry<GroupKey, IGroupValue>> lastLevelEntrySet = getLastLevelEntrySet();
    int index = -1;
    // Finds the first last-level entry that has the matching total flag and contains the row. If
    // no entry matches, the index of the final entry is returned; -1 comes back only for an empty
    // set.
    for (Map.Entry<GroupKey, IGroupValue> entry : lastLevelEntrySet) {
      index++;
      LastGroupValue lastGroupValue = (LastGroupValue) entry.getValue();
      if (total == entry.getKey().isTotal() && lastGroupValue.getRowIndexes().contains(row)) {
        break;
      }
    }
    return index;
  }

  /**
   * Gets the {@code entrySet()} of the last level map.
   * @return the last level map's {@code entrySet()}
   */
  public Set<Map.Entry<GroupKey, IGroupValue>> getLastLevelEntrySet() {
    if (lastLevelEntrySet == null) {
      lastLevelEntrySet = groupValuesTree.getLastLevelEntries();
    }
    return lastLevelEntrySet;
  }
}
