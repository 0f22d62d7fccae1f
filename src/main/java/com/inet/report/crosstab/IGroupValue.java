package com.inet.report.crosstab;

import com.inet.report.renderer.crosstab.CrosstabModelLabel;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A group value for a built {@link GroupValuesTree}.
 */
public interface IGroupValue {

  /**
   * Returns the paramString of this group value.
   * 
   * @return the string with parameters
   * @see Object#toString()
   */
  public String paramString();

  /**
   * Returns the cell count of this group value.
   * @return the number of cells this map represents.
   */
  public int getCellCount();

  /**
   * @return the list of row which has this group value
   */
  public List<Integer> getRecords();

  /**
   * This method returns the first row index of these records.
   * @return <code>-1</code> or the first index of {@link #getRecords()}
   */
  public int getFirstRow();

  /**
   * Appends the totals to this {@code IGroupValue}.
   * @param dataProperties {@link ICrosstabDataProperties}
   * @param depth the current depth {@code 0} for first children 
   * @param type {@link GroupValuesTree.Type}
   */
  public void appendTotals( ICrosstabDataProperties dataProperties, int depth, GroupValuesTree.Type type );

  /**
   * Gets the children.
   * @return a map or an empty map if it is a last value.
   */
  public Map<GroupKey, IGroupValue> getChildren();

  /**
   * Is this a last {@link IGroupValue}.
   * @return {@code true} if it contains no children {@link IGroupValue}s
   */
  public boolean isLast();

  /**
   * Converts this map to a list of {@link CrosstabModelLabel}s.
   * @param parent the total parent {@link CrosstabModelLabel} to obtain created total {@link CrosstabModelLabel} spans
   * 
   * @return this group value map as {@link CrosstabModelLabel} list
   */
  @Nonnull
  public List<CrosstabModelLabel> getLabels( @Nullable CrosstabModelLabel parent );

  /**
   * Gets the {@code entrySet()} of the last level value.
   * @return the last level value's {@code entrySet()}
   */
  public Set<Map.Entry<GroupKey, IGroupValue>> getLastLevelEntries();

  /**
   * Sets the cell of this map and all of his children.
   * @param index the zero based index of the cell within the matrix
   * @param depth the current depth {@code 0} for first children 
   * @return the next cell start index
   */
  public int setCellIndex( int index, int depth );

  /**
   * Sort all keys with our RowSourceObject properties.<br>Every {@link #getChildren()} will be sorted by {@link GroupKey#getGroupValue()} with 
   * {@link com.inet.report.rowsource.RowSourceComparator#compareObjects(Object, Object, int)}
   */
  public void sortKeys();
}
