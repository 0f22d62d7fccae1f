package com.inet.report.renderer.doc;

/**
 * Styled layout formatting API.
 */
public interface StyledLayout extends FixedLayout, TableLayout {

  /**
   * Starts a multi column region.
   * @param columns the column widths for each column
   * @param coordinatesRelativeToRegion <code>true</code> if the coordinates after the region start call are relative
   *                                   to the region or <code>false</code> if they are relative to the page.
   */
  void startMulticolumnRegion(int[] columns, boolean coordinatesRelativeToRegion);
  /**
   * Ends a multi column region.
   */
  void endMulticolumnRegion();

  /**
   * No contract is documented here. Implementations decide when the group headers are repeated.
   */
  void repeatGroupHeaders();

}
