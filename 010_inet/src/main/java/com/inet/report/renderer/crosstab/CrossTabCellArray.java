package com.inet.report.renderer.crosstab;

/**
 * Holds an array of crosstab cells.
 */
public class CrossTabCellArray {
  private final CrossTabCell2[] cells;

  /**
   * The array is kept by reference, and getCells returns that same array.
   */
  public CrossTabCellArray( CrossTabCell2[] cells ) {
    this.cells = cells;
  }

  public CrossTabCell2[] getCells() {
    return cells;
  }

}
