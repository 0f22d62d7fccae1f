package com.inet.report.crosstab;

import com.inet.report.renderer.crosstab.CrosstabModelLabel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The last map of the {@link IGroupValue} tree. It holds the lowest level group.
 */
public class LastGroupValue implements IGroupValue {

  /**
   * Kept in insertion order, and getFirstRow reads element 0.
   */
  private List<Integer> rowIndexes = new ArrayList<Integer>();

  /**
   * Returns the paramString of this map.
   * @see Object#toString()
   * @return this {@code LastGroupValue} as String
   */
  public String paramString() {
    return Arrays.deepToString(getRowIndexes().toArray());
  }

  /**
   * Returns the cell count of this map.
   * @return <code>1</code> as it contains no children.
   */
  public int getCellCount() {
    // we are a leaf (a map with values)
    return 1;
  }

  /**
   * Add all rows of this map. These are the elements which hold this map value.
   * @return {@code this.}{@link #getRowIndexes()}
   */
  public List<Integer> getRecords() {
    return getRowIndexes();
  }

  /**
   * This method returns the first row index of these records.
   * @return first row index or <code>-1</code> if rowindices has zero length
   */
  public int getFirstRow() {
    if (rowIndexes.size() > 0) {
      return rowIndexes.get(0);
    }
    return -1;
  }

  /**
   * Appending totals nothing with a last level group value.
   * @param dataProperties {@link ICrosstabDataProperties} (empty)
   * @param depth current depth <i>(empty)</i>
   * @param type {@link GroupValuesTree.Type} <i>(empty)</i>
   */
  public void appendTotals( ICrosstabDataProperties dataProperties, int depth, GroupValuesTree.Type type ) {
  }

  /**
   * Gets the children of this map.
   * @return new empty {@link LinkedHashMap} always
   */
  public Map<GroupKey, IGroupValue> getChildren() {
    // A new map is returned on every call, so entries put into it are not kept.
    return new LinkedHashMap<GroupKey, IGroupValue>();
  }

  /**
   * Is this a last map? true as this map is the last.
   * @return {@code true}
   */
  public boolean isLast() {
    return true;
  }

  /**
   * Sets the row indexes for this map value. <i>Merges some crosstab value cells.</i>
   * @param rowIndexes all row indexes holding this value
   */
  public void setRowIndexes( List<Integer> rowIndexes ) {
    if (rowIndexes == null) {
      throw new IllegalArgumentException("Parameter 'rowIndexes' is null.");
    }
    // The list is stored as given, not copied, so later changes made by the caller show up here.
    this.rowIndexes = rowIndexes;
  }

  /**
   * The row indexes of this map value.
   * @return all row indexes holding this value
   */
  public List<Integer> getRowIndexes() {
    return this.rowIndexes;
  }

  /**
   * Returns an empty list. As this group value has no children, the last {@link CrosstabModelLabel} can not be 
   * retrieved here.
   * @param parent the total parent {@link CrosstabModelLabel} to obtain created total {@link CrosstabModelLabel} spans
   * @return an empty {@link List}
   */
  @Override
  public List<CrosstabModelLabel> getLabels( CrosstabModelLabel parent ) {
    // this method can not be used here
    return new ArrayList<CrosstabModelLabel>();
  }

  @Override
  public Set<Map.Entry<GroupKey, IGroupValue>> getLastLevelEntries() {
    // A leaf has nothing below it. NodeGroupValue checks isLast before calling this, and the tree
    // root is always a node.
    return null;
  }

  @Override
  public int setCellIndex( int index, int depth ) {
    // A leaf occupies exactly one cell, which matches getCellCount.
    return index + 1;
  }

  @Override
  public void sortKeys() {
  }

}
