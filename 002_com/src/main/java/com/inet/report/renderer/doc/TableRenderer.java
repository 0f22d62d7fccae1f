package com.inet.report.renderer.doc;

import com.inet.report.ReportException;

import java.awt.Insets;

/**
 * This is the interface to render a report on tabular capable renderer.
 */
public interface TableRenderer extends PageRenderer {

  /**
   * Called if a bunch of table cells grouped in row per row are painted col per column.
   *
   * @param totalWidht the total width for all cells
   * @param totalHeight the total width for all cells
   * @param columnPositions the positions of all columns
   * @param rowPositions the positions of all rows
   * @param borders the borders of all cells
   * @param plainTexts the text
   * @param hyperlinks the hyperlinks for all cells
   * @throws ReportException is thrown for all errors conditions during painting
   */
  void drawTableCells( final int totalWidht,
                       final int totalHeight,
                       final int[] columnPositions,
                       final int[] rowPositions,
                       final BorderStyle borders,
                       final String plainTexts,
                       final String hyperlinks ) throws ReportException;

  /**
   * Called before a table with spans is painted cell wise.
   *
   * @throws ReportException is thrown for all errors conditions during painting
   */
  void beginTable() throws ReportException;

  /**
   * Draw a table cell.
   *
   * @param x the x position
   * @param y the y position
   * @param width the width
   * @param height the height
   * @param formatOrRenderBase the format if not the REnderer handles this or the render object
   * @param border the border
   * @param margins the margins
   * @param colSpan the count of cells to span
   * @param rowSpan the count rows clls to span
   * @param hyperlink the hyperlink
   * @throws ReportException if that table cell can not be drawn
   */
  void drawTableCell( final int x,
                      final int y,
                      final int width,
                      final int height,
                      final RenderTarget formatOrRenderBase,
                      BorderStyle border,
                      Insets margins,
                      final int colSpan,
                      final int rowSpan,
                      final String hyperlink,
                      final String text) throws ReportException;

  /**
   * Begin a row.
   *
   * @throws ReportException if the current row can not be started here
   */
  void beginRow() throws ReportException;

  /**
   * Closes the row opened by the most recent beginRow. Each beginRow is expected to be matched by
   * one endRow.
   */
  void endRow() throws ReportException;

  /**
   * Called after the table is filled with the table cells.
   *
   * @throws ReportException if the current table can not be ended the beginned here
   */
  void endTable() throws ReportException;

  /**
   * Sets the widths of the columns.
   *
   * @param widths the column widths
   * @param shrinked true if the widths are shrinked
   */
  void setColumnWidths(int[] widths, boolean shrinked);

  /**
   * Opens the body section of the current table and pairs with endTableBody.
   */
  void beginTableBody();

  /**
   * Closes the body section opened by beginTableBody.
   */
  void endTableBody();
}
