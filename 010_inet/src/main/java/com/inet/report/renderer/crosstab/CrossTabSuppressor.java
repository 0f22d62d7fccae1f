/*
 * Removes all-empty rows and columns from a cross tab cell grid by walking label trees from the
 * last node to the first while counting a row or column index down in step. Row pruning walks the
 * list given as xNodes and column pruning the one given as yNodes. Each leaf label uses one index;
 * a leaf whose cells are all empty is deleted together with its row or column, a parent left with
 * no children is dropped, and a level reduced to one last-in-group node loses that node too.
 * Deletions replace the arrays, so getCells must be read after pruning.
 */
package com.inet.report.renderer.crosstab;

import java.util.List;

/**
 * This class wraps rows and columns and removes suppressed content.
 */
class CrossTabSuppressor {

  private List<CrossTabLabel> columnHeaders;

  private List<CrossTabLabel> rowHeaders;

  /**
   * Indexed as cells[row][column]; each entry holds the CrossTabCell2 values tested for emptiness.
   */
  private CrossTabCellArray[][] cells;

  /**
   * @param xNodes the nodes used for row suppression
   * @param yNodes the nodes used for column suppression
   * @param cells the cells of the cross tab
   */
  CrossTabSuppressor( List<CrossTabLabel> xNodes, List<CrossTabLabel> yNodes, CrossTabCellArray[][] cells ) {
    this.columnHeaders = xNodes;
    this.rowHeaders = yNodes;
    this.cells = cells;
  }

  /**
   * Check for row suppression.
   */
  void pruneHeaderRows() {
    pruneRows( columnHeaders, cells.length - 1 );
  }

  /**
   * Returns the index just before the rows this subtree used, so the caller's next sibling
   * continues from there.
   */
  private int pruneRows( List<CrossTabLabel> nodes, int rowIndex ) {
    boolean changed = false;
    for( int i = nodes.size() - 1; i >= 0; i-- ) {
      CrossTabLabel ytn = nodes.get( i );
      final List<CrossTabLabel> children = ytn.getChildren();
      if( children != null && children.size() > 0 ) {
        rowIndex = pruneRows( children, rowIndex );
        if( ytn.getChildren().size() == 0 ) {
          nodes.remove( i );
          changed = true;
        }
      } else {
        // Last-in-group leaves are never tested here but still use up one row.
        if( !ytn.isLastInGroup() ) {
          CrossTabCellArray[] row = cells[rowIndex];
          boolean rowSuppress = true;
          for( int k = 0; k < row.length; k++ ) {
            CrossTabCell2[] cols = row[k].getCells();
            if( !isEmptyRow( cols ) ) {
              rowSuppress = false;
              break;
            }
          }
          if( rowSuppress ) {
            // Walking backward means deleting this row shifts only rows already visited, so the
            // lower indices still to come stay valid.
            deleteRow( rowIndex );
            nodes.remove( i );
            changed = true;
          }
        }
        rowIndex--;
      }
    }
    // Example: leaves A, B, T at rows 3, 4, 5 with T last in group; A and B are deleted and
    // rowIndex ends at 2, so T, now the only node, sits at row 3 = rowIndex + 1.
    if( changed && nodes.size() == 1 && nodes.get( 0 ).isLastInGroup() ) {
      deleteRow( rowIndex + 1 );
      nodes.remove( 0 );
    }
    return rowIndex;
  }

  /**
   * Delete a row
   * 
   * @param index row index to delete
   */
  private void deleteRow( int index ) {
    // The new array keeps the same row references minus the one at index.
    CrossTabCellArray[][] dest = new CrossTabCellArray[cells.length - 1][];
    System.arraycopy( cells, 0, dest, 0, index );
    System.arraycopy( cells, index + 1, dest, index, dest.length - index );
    cells = dest;
  }

  /**
   * Check if the row is only an empty row
   * 
   * @param cols the cells to check
   * @return <code>true</code> if the row is empty
   */
  private boolean isEmptyRow( CrossTabCell2[] cols ) {
    // A row with no cells counts as empty.
    for( int i = 0; i < cols.length; i++ ) {
      CrossTabCell2 cell = cols[i];
      Object value = cell.getValue();
      if( !isEmptyValue( value ) ) {
        return false;
      }
    }
    return true;
  }

  private boolean isEmptyValue( Object value ) {
    if( value == null ) {
      return true;
    }
    // Zero and negative zero count as empty; NaN does not, and types other than Number and String
    // are never empty.
    if( value instanceof Number && ( (Number)value ).doubleValue() == 0.0 ) {
      return true;
    }
    if( value instanceof String && ( (String)value ).trim().isEmpty() ) {
      return true;
    }
    return false;
  }

  /**
   * Check for column suppression
   */
  void pruneColumns() {
    if( cells.length > 0 ) {
      // Column count is taken from the first row, so every row must have the same length.
      int columnIndex = cells[0].length - 1;
      pruneColumnNodes( rowHeaders, columnIndex );
    }
  }

  private int pruneColumnNodes( List<CrossTabLabel> nodes, int columnIndex ) {
    boolean changed = false;
    for( int i = nodes.size() - 1; i >= 0; i-- ) {
      CrossTabLabel ytn = nodes.get( i );
      final List<CrossTabLabel> children = ytn.getChildren();
      if( children != null && children.size() > 0 ) {
        columnIndex = pruneColumnNodes( children, columnIndex );
        if( ytn.getChildren().size() == 0 ) {
          nodes.remove( i );
          changed = true;
        }
      } else {
        if( !ytn.isLastInGroup() ) {
          boolean columnSuppress = true;
          // A column is suppressed only if the cell array at this index is empty in every row.
          for( int j = 0; j < cells.length; j++ ) {
            CrossTabCellArray[] row = cells[j];
            CrossTabCellArray col = row[columnIndex];
            CrossTabCell2[] columnCells = col.getCells();
            if( !isEmptyRow( columnCells ) ) {
              columnSuppress = false;
              break;
            }
          }
          if( columnSuppress ) {
            deleteColumn( columnIndex );
            nodes.remove( i );
            changed = true;
          }
        }
        columnIndex--;
      }
    }
    // Same rule as for rows: the single remaining last-in-group node sits at columnIndex + 1.
    if( changed && nodes.size() == 1 && nodes.get( 0 ).isLastInGroup() ) {
      deleteColumn( columnIndex + 1 );
      nodes.remove( 0 );
    }
    return columnIndex;
  }

  private void deleteColumn( int columnIndex ) {
    for( int j = 0; j < cells.length; j++ ) {
      CrossTabCellArray[] row = cells[j];
      // Each row gets its own shortened copy.
      CrossTabCellArray[] dest = new CrossTabCellArray[row.length - 1];
      System.arraycopy( row, 0, dest, 0, columnIndex );
      System.arraycopy( row, columnIndex + 1, dest, columnIndex, dest.length - columnIndex );
      cells[j] = dest;
    }
  }

  /**
   * @return the columnHeaders
   */
  List<CrossTabLabel> getColumnHeaders() {
    // The list passed to the constructor, with pruned nodes removed in place.
    return columnHeaders;
  }

  /**
   * @return the rowHeaders
   */
  List<CrossTabLabel> getRowHeaders() {
    return rowHeaders;
  }

  /**
   * @return the cells
   */
  CrossTabCellArray[][] getCells() {
    return cells;
  }

}
