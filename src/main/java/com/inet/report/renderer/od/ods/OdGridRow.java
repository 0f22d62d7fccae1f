package com.inet.report.renderer.od.ods;

import java.util.ArrayList;

/**
 * <p>
 * A <code>GridRow</code> contains a ArrayList of <code>GridCell</code>.
 * </p>
 */
class OdGridRow
{

  /**
   * Holds one cell per column in left-to-right order, so a cell's list index equals its column
   * index.
   */
  private final ArrayList<OdGridCell> cells = new ArrayList<OdGridCell>();

  private final int fromY;
  private final int toY;
  private final int height;
  private final int rowIndex;
  // how many groups start and end in this row
  private int startGroupCount;
  private int endGroupCount;

  /**
   * <p>
   * Creates a new row and its cells.
   * </p>
   *
   * @param startValue the start position of the row within the grid
   * @param endValue the end position of the row within the grid
   * @param columnValues the x positions of the column borders
   * @param rowIndex the index of the row
   */
  OdGridRow( int startValue, int endValue, int[] columnValues, int rowIndex )
  {
    this.fromY = startValue;
    this.toY = endValue;
    this.height = endValue - startValue;

    // Needs columnValues to have at least one entry. With n + 1 borders, n cells are created.
    for( int i = 0; i < columnValues.length - 1; i++ )
    {
      OdGridCell node = new OdGridCell( this, columnValues[i], columnValues[i + 1], i );
      this.cells.add( node );
    }
    // Assigned after the cells are built; the cells read it only later through getRowIndex.
    this.rowIndex = rowIndex;
  }

  /**
   * <p>
   * Returns the start position of the row within the grid.
   * </p>
   *
   * @return the fromY to get
   */
  int getFromY()
  {
    return this.fromY;
  }

  /**
   * <p>
   * Returns the end position of the row within the grid.
   * </p>
   *
   * @return the toY to get
   */
  int getToY()
  {
    return this.toY;
  }

  /**
   * @return the cells
   */
  ArrayList<OdGridCell> getCells()
  {
    return this.cells;
  }

  /**
   * @return the cell at the given column index
   */
  OdGridCell getCell( int position )
  {
    return this.cells.get( position );
  }

  /**
   * <p>
   * Returns the row height.
   * </p>
   *
   * @return the row height.
   */
  int getHeight()
  {
    return this.height;
  }

  /**
   * <p>
   * Returns the row index of the row.
   * </p>
   *
   * @return the row index of the row.
   */
  int getRowIndex()
  {
    return this.rowIndex;
  }

  /**
   * <p>
   * Increases the counter for groups the starts in this row.
   * </p>
   */
  void incStartGroup()
  {
    this.startGroupCount++;
  }

  int getStartGroupCount()
  {
    return this.startGroupCount;
  }

  void incEndGroup()
  {
    this.endGroupCount++;
  }

  int getEndGroupCount()
  {
    return this.endGroupCount;
  }
}
