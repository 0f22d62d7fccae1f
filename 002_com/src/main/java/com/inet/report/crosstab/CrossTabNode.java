package com.inet.report.crosstab;

import com.inet.report.renderer.crosstab.CrossTabSpanCell;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The row or column header node.
 */
public interface CrossTabNode
{

  /**
   * Retrieves the cell count for this node and children.
   * 
   * @return The number of cells this node occupies.
   */
  int getCellCount();

  /**
   * Gets the row indexes for this node.
   * 
   * @return The list of row indices.
   */
  List<Integer> getRowIndices();

  /**
   * Retrieves the first row ID.
   * 
   * @return The first row ID.
   */
  int getFirstRow();

  /**
   * Layouts this node.
   * 
   * @param crossTabSource The crosstab used to perform the layouting.
   * @param depth The depth of the tree.
   * @param axis The tree axis.
   */
  void layout( CrossTabSource crossTabSource, int depth, CrossTabHeaderTree.Axis axis );

  /**
   * Gets the node children.
   * 
   * @return the children nodes
   */
  Map<CrossTabHeaderValue, CrossTabNode> getChildren();

  /**
   * Whether this node is a last node before the row indices.
   * 
   * @return <code>true</code> if this node is a last node.
   */
  boolean isLast();

  /**
   * Gets the labels of this node.
   * 
   * @param parent parent label of the given node (if any)
   * @return The labels of this node.
   */
  @Nonnull
  List<CrossTabSpanCell> getLabels( @Nullable CrossTabSpanCell parent );

  /**
   * Retrieves the cells from this row. This goes recursively, not just retrieving this row.
   * 
   * @return The set of a map entries in form <header value, header leaf node>
   */
  Set<Map.Entry<CrossTabHeaderValue, CrossTabNode>> getEntries();

  /**
   * Assigns the cell indices to header values.
   * 
   * @param currentIndex The current index.
   * @param depth The current depth.
   * @return The next cell index to assign to a header value.
   */
  int assignCellIndices( int currentIndex, int depth );

  /**
   * Adds the totals to this tree body row.
   */
  void addTotals();
}
