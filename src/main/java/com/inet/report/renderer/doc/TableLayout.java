package com.inet.report.renderer.doc;

import com.inet.report.ReportException;

import java.awt.Insets;

/**
 * Table layout formatting API.
 */
public interface TableLayout {

  /**
   * Writes the beginning of the table with the table attributes.
   * @param nrows the number of the rows in the table
   * @param ncols the number of columns in the table
   * @param colWidths the column widths, may be <code>null</code>
   * @param rowHeights the row heights, may be <code>null</code>
   * @param adornment the adornment of the table
   * @param tableId defines a name for the table. Can be passed by <code>null</code> if no name is set.
   * @param description the description of the table. Can be passed by <code>null</code> if no description is set.
   * @throws ReportException throws a ReportException if the table could not be initialized.
   */
  void startTable( int nrows, int ncols, int[] colWidths, int[] rowHeights, Adornment adornment, String tableId,
                   String description ) throws ReportException;

  /**
   * Starts a table row.
   * @throws ReportException throws a ReportException if the row could not be initialized.
   */
  void startRow() throws ReportException;

  /**
   * Starts a table cell.
   * @throws ReportException throws a ReportException if the cell could not be initialized.
   */
  void startCell( int width, int height, int colSpan, int rowSpan, CellAdornment cellAdornment, Adornment adornment,
                  Insets insets, int horizontalAlignment, int verticalAlignment, String name, String description )
    throws ReportException;

  /**
   * Finishes a cell in a writing document.
   * @throws ReportException throws a ReportException if the cell could not be finished.
   */
  void endCell() throws ReportException;

  /**
   * Finishes a rowset row in the table.
   * @throws ReportException throws a ReportException if the row could not be finished.
   */
  void endRow() throws ReportException;

  /**
   * Finishes a rowset in the table.
   * @throws ReportException throws a ReportException if the table could not be finished.
   */
  void endTable() throws ReportException;
}
